/*
 * Draws a tab as a rectangle filled in one of two colours, chosen by an on/off flag, with a text
 * label on top that is white when on and black when off. The constructor sets up both text paints
 * at size 20 and starts the tab off. setup stores the label that onDraw draws. setTabOn and
 * setTabOff only flip the flag and do not invalidate the view, so the change appears at the next
 * redraw.
 */
package com.dalsanor.gotoapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdminTabIcon extends ImageView {
	private Paint textPaintOn = new Paint();
	private Paint textPaintOff = new Paint();
	private RectF rect = null;
	private boolean tabOn = false;
	private String txt;
	private int textSize = 20;

	public AdminTabIcon(Context context, AttributeSet attr) {
		super(context, attr);
		textPaintOn.setStyle(Paint.Style.FILL);
		textPaintOn.setAntiAlias(true);

		textPaintOff.setStyle(Paint.Style.FILL);
		textPaintOff.setAntiAlias(true);

		textPaintOn.setColor(Color.WHITE); 
		textPaintOn.setTextSize(textSize);

		textPaintOff.setColor(Color.BLACK); 
		textPaintOff.setTextSize(textSize);
		setTabOff();
	}

	public void setTabOn() {
		tabOn = true;
	}

	public void setTabOff() {
		tabOn = false;
	}
	
	public void setup(String txt, boolean selfLoadIcon, boolean dayMode) {
		this.txt = txt;
		
	}
 
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();
		// The rectangle is rebuilt only when the view size changes, so repeated draws at the same
		// size reuse it.
		if (rect == null || rect.right != w || rect.bottom != h) {
			rect = new RectF(0, 0, w, h);
		}
		canvas.drawRect(rect, getPaint(tabOn));
		// The text starts 15 px from the left, and its baseline sits half a text size below the
		// vertical middle, using integer division. For example, h=60 gives 30+10=40.
		canvas.drawText(txt, rect.left + 15, rect.top + h/2 + textSize/2, tabOn ? textPaintOn : textPaintOff);
		super.onDraw(canvas);		
	}

	// =========== 미리 widget하나에 paint를 만들어 놓고 global로 사용한다. ========>
	private static Paint paint = null;

	/**
	 * One static Paint is shared by every tab, and its colour is reset on each call, so the paint
	 * must be used right after the call and before another tab asks for it.
	 */
	private static Paint getPaint(boolean tabOn) {
		if (paint == null) {
		    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
		}
		paint.setColor(tabOn ? 0xCC6495ED : 0xCC9ACD32);
		return paint;
	}
}
