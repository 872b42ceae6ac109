/*
 * Variant of AppList3 with no window title that reports having no tab.
 */
package com.dalsanor.gotoapp.child;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dalsanor.gotoapp.AppList3;

public class ChildAppList3 extends AppList3 implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);		
	}
	
	@Override
	public void initFeature() {
		// Android honours this request only before content is set, so keep it ahead of any
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public boolean hasTab() {
		return false;
	}
}
