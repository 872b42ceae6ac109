/*
 * Variant of AppList4 with no window title that reports having no tab, changing only those two
 * hooks.
 */
package com.dalsanor.gotoapp.child;

import android.view.View;
import android.view.Window;

import com.dalsanor.gotoapp.AppList4;

public class ChildAppList4 extends AppList4 implements View.OnClickListener {

	@Override
	public void initFeature() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public boolean hasTab() {
		return false;
	}
}
