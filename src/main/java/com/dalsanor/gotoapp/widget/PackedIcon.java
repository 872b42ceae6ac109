/*
 * Shows an icon bitmap taken from the resources of another installed package, named by a package
 * name and a drawable id. Loaded bitmaps go into a static table shared by all instances and keyed
 * by getCode. loadBitmap reads that table first, loads from the package on a miss, and falls back
 * to GoToApp's default icon. onDraw swaps the default for a cached bitmap once one appears, then
 * scales it into the view with drawBitmap. setup copies the identity of another PackedIcon and
 * attaches a TextView that setText writes to.
 */
package com.dalsanor.gotoapp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanor.gotoapp.main.GoToApp;

import java.util.Hashtable;

public class PackedIcon extends ImageView {
	/**
	 * Hashtable is synchronized, so loaders on other threads can fill it while views read it
	 * during drawing.
	 */
	public static Hashtable<String, Bitmap> packedIconHash = new Hashtable<String, Bitmap>();

	public String packageName;
	public int drawableId;
	private Bitmap bitmap = null;
	int position = 0;
	private TextView txtView;

	public PackedIcon(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public PackedIcon(Context ctx, String packageName, int resId) {
		super(ctx);
		this.packageName = packageName;
		this.drawableId = resId;
	}
	
	public boolean hasIcon() {
		return true;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPosition(int num) {
		this.position = num;
	}

	/**
	 * The key is the package name with the id appended, for example "com.example.app" and
	 * 2130837504 give "com.example.app2130837504".
	 */
	public String getCode() {
		return packageName + drawableId ; 
	}
	
	public View getView() {
		return this;
	}
	
	/**
	 * Returns true only when the bitmap it ends up with is not the same reference that
	 * getDefaultIcon returns. A failed load is not cached, so the next call tries the package
	 * again.
	 */
	public boolean loadBitmap() {
		bitmap = packedIconHash.get(getCode());
		if (bitmap == null) {
			try {
				Resources res = getContext().getPackageManager().getResourcesForApplication(packageName);
				// A drawable that is not a BitmapDrawable throws here and is caught below, which
				// leaves bitmap null so the default icon is used.
				BitmapDrawable bd = (BitmapDrawable) res.getDrawable(drawableId);
				bitmap = bd.getBitmap();			
				packedIconHash.put(getCode(), bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap == null) {
			bitmap = GoToApp.getDefaultIcon(getContext());
		}
		return (bitmap != GoToApp.getDefaultIcon(getContext()));
    }
	
	public void setup(PackedIcon packedIcon, TextView txtView) {
		this.txtView = txtView;
		this.packageName = packedIcon.packageName;
		this.drawableId = packedIcon.drawableId;
	}
	
	public TextView getTextView() {
		return txtView;
	}

	public void setText(String txt) {
		if (txtView != null) {
			txtView.setText(txt);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	/**
	 * postInvalidate queues a redraw, so this can be called from a thread other than the UI
	 * thread.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	    postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A bitmap cached after this view fell back to the default, for example by another
		// instance's loadBitmap, is picked up on the next draw.
		if (bitmap == GoToApp.getDefaultIcon(getContext())) {
			Bitmap bitmapNew = packedIconHash.get(getCode());
			if (bitmapNew != null) {
				bitmap = bitmapNew;
			}
		}
		int w = this.getWidth();
		int h = this.getHeight();
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The image is drawn 1 px in from the top-left corner.
		drawBitmap(canvas, bitmap, 1, 1, w, h);
		
		super.onDraw(canvas);		
	}
	
    // Scales the bitmap to fit the box, keeping its aspect ratio, centred horizontally
    private void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int boxWidth, int boxHeight) {
    	// Fits to the box width first, then shrinks to the height if the image is too tall. For
    	// example, a 48x96 bitmap in a 100x100 box gives h=200, then h=100 and w=50.
    	if (bitmap != null) {
    		float bw = bitmap.getWidth();
    		float bh = bitmap.getHeight();
    		float w = boxWidth;
    		float h = bh * (w / bw); 
    		if (boxHeight < h) {
    			h = boxHeight;
    			w = bw * (h / bh); 
    		}
    		if (w < boxWidth) {
    			// When the image is narrower than the box, this replaces the x passed in, so 50
    			// wide in 100 gives x=25. y is kept as given.
    			x = (int) ((boxWidth - w) / 2.0);
    		}
    		
    		Rect bRect = new Rect(0,0, (int) bw,(int) bh); 
    		Rect tRect = new Rect(x,y, (int) w+x,(int) h+y); 

    		canvas.drawBitmap(bitmap, bRect, tRect, new Paint());
    	}
    }

	/**
	 * Only redraws. It does not reload the bitmap.
	 */
	public void resetImageBitmap() {
		invalidate();
	}
}
