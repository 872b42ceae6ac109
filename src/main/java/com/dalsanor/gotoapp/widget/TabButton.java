/*
 * A tab made from an inflated layout holding an image, a label and a container. The image setters
 * forward to the inner image view, the label text goes to the inner text view, and the background
 * goes to the container. setup only stores the item. resetImageBitmap later pulls that item's
 * icon. loadBitmap reports whether a real icon exists without displaying it. Null bitmaps are
 * ignored, so the previous image stays.
 */
package com.dalsanor.gotoapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;

public class TabButton extends LinearLayout implements IconView{
	ImageView tabImage;
	TextView tabLabel;
	LinearLayout tabView;
	AppItem appItem;
	
	public TabButton(Context context) {
		super(context);

	    LayoutInflater factory = (LayoutInflater) 
	    	    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // attachToRoot is true, so the inflated children become children of this view and the
	    // findViewById calls below can locate them.
	    factory.inflate(R.layout.tab_view, this, true);
		tabImage = (ImageView)findViewById(R.id.tabButton);
		tabLabel = (TextView)findViewById(R.id.tabLabel);
		tabView = (LinearLayout)findViewById(R.id.tabView);
	}

	/**
	 * txtView is ignored; the label is set through setText instead.
	 */
	public void setup(AppItem favItem, TextView txtView) {
		this.appItem = favItem;
	}
	
	public View getView() {
		return this;
	}

	public AppItem getAppItem() {
		return appItem;
	}
	
	public boolean loadBitmap() {
		Bitmap bitmap = GoToApp.getAppIcon(appItem);
	    // True only for a non-null icon that is not the default bitmap (reference comparison);
	    // nothing is shown.
	    return (bitmap != null && bitmap != GoToApp.getDefaultIcon(getContext()));
    }
	
	public void setText(String text) {
		if (tabLabel != null) {
			tabLabel.setText(text);
		}
	}
	public void setImageBitmap(Bitmap bm) {
		setImageBitmap(tabImage, bm);
	}
	
	/**
	 * A null bitmap leaves the current image unchanged.
	 */
	private void setImageBitmap(ImageView tabImage, Bitmap bm) {
		if (tabImage != null && bm != null) {
			tabImage.setImageBitmap(bm);
		}
	}
	
	/**
	 * Does nothing until setup has supplied an item.
	 */
	public void resetImageBitmap() {
		if (appItem != null) {
			setImageBitmap(tabImage, GoToApp.getAppIcon(appItem));
		}
	}
	
	public void setImageDrawable(Drawable drawable) {
		if (tabImage != null) {
			tabImage.setImageDrawable(drawable);
		}
	}

	public void setImageResource(int resId) {
		if (tabImage != null) {
			tabImage.setImageResource(resId);
		}
	}

	/**
	 * Applies to the inner container rather than to this layout itself.
	 */
	public void setBackgroundResource(int resid) {
		tabView.setBackgroundResource(resid);
	}

}
