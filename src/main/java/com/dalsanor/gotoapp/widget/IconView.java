/*
 * Common contract that lets callers bind an app item to either icon widget and refresh its image
 * uniformly.
 */
package com.dalsanor.gotoapp.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.dalsanor.gotoapp.AppItem;

public interface IconView {
    public AppItem getAppItem();
    public void setup(AppItem appItem, TextView txtView);
    public void resetImageBitmap();
    public View getView();
    void setImageBitmap(Bitmap bm);
}
