/*
 * Draws an app's icon bitmap directly onto the canvas, scaled to fit and centered, instead of
 * using the ImageView's own drawable. setup binds an item, and loadBitmap fetches its icon or
 * falls back to the default. While the default is shown, onDraw asks for the real icon again on
 * each redraw, so an icon that becomes available later replaces the placeholder. All instances
 * share one filtering Paint.
 */
package com.dalsanor.gotoapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.main.GoToApp;

public class AppIcon extends ImageView implements IconView {
    private AppItem appItem;
	private Bitmap bitmap = null;

	public AppIcon(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void setup(AppItem appItem, TextView txtView) {
		// When a different item (by code) replaces a bound one, the old app's image is swapped for
		// the default and a redraw is requested; the first setup skips this because appItem is
		// still null.
		if (this.appItem != null && this.appItem.getCode() != appItem.getCode()) {
			bitmap = GoToApp.getDefaultIcon(getContext());
			invalidate();
		}
		this.appItem = appItem;
	}
	
	public boolean loadBitmap() {
		bitmap = GoToApp.getAppIcon(appItem);
		if (bitmap == null) {
			bitmap = GoToApp.getDefaultIcon(getContext());
		}
		// Returns true only when a real icon was obtained, judged by reference against the default
		// bitmap.
		return (bitmap != GoToApp.getDefaultIcon(getContext()));
    }

	@Override
	protected void onDraw(Canvas canvas) {
		// A null result here keeps the placeholder until a later draw.
		if (bitmap == GoToApp.getDefaultIcon(getContext())) {
			Bitmap bitmapNew = GoToApp.getAppIcon(appItem);
			if (bitmapNew != null) {
				bitmap = bitmapNew;
			}
		}
		drawBitmap(canvas, bitmap);
		
		super.onDraw(canvas);		
	}
	
    private void drawBitmap(Canvas canvas, Bitmap bitmap) {
    	if (bitmap != null) {
            final Matrix m = new Matrix();
            // CENTER keeps the aspect ratio: a 48x48 icon in a 96x64 view scales by min(2, 1.33)
            // to 64x64 and sits 16px in from each side.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(bitmap, m, getPaint());
    	}
    }
    
	// =========== 미리 widget하나에 paint를 만들어 놓고 global로 사용한다. ========>
	private static Paint paint = null;

	/**
	 * Created lazily once and shared by every AppIcon; FILTER_BITMAP_FLAG smooths the scaled
	 * bitmap.
	 */
	private static Paint getPaint() {
		if (paint == null) {
		    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		return paint;
	}
	
	// =========== implements IconView =======================================>
	
	public AppItem getAppItem() {
		return appItem;
	}

	public View getView() {
		return this;
	}
	
	/**
	 * Only schedules a redraw; onDraw then retries the real icon if the placeholder is showing.
	 */
	public void resetImageBitmap() {
		invalidate();
	}
}
