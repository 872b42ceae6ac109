/*
 * Watches every touch before its children get it and turns horizontal drags into page flips.
 * handleTouchEvent stores the down position. On each move it flips once horizontal travel passes
 * 160 px while vertical drift stays under 100 px. It then resets the x anchor so that a long drag
 * can flip again. swipeAllowed limits flips to one per 500 ms. Flips go to the SwipeHandler if one
 * is set, otherwise to GoToApp.mainApp.showNext with a direction flag.
 */
package com.dalsanor.gotoapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dalsanor.gotoapp.main.GoToApp;

public class SwipeLayout extends LinearLayout {
    private static final long DOUBLE_PRESS_INTERVAL = 500;

	private long lastPressTime;

	public interface SwipeHandler {
        public void showNext();

        public void showPrevious();
    }

    private SwipeHandler swipeHandler;
    private MotionEvent mPreviousUpEvent;
    
    public SwipeLayout(Context context, AttributeSet attr) {
    	super(context, attr);
    }

    @Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ===== Swipe to flip pages
        return (handleTouchEvent(ev) ? true : super.dispatchTouchEvent(ev));
    }

    float mLastMotionX;
    float mLastMotionY;

    /**
     * handled stays false on every path, so super.dispatchTouchEvent always runs and children
     * still receive each touch.
     */
    private boolean handleTouchEvent(MotionEvent ev) {
        
        final int action = ev.getAction();

        final float y = ev.getY();
        final float x = ev.getX();

        boolean handled = false;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The value is positive when the finger moves left. For example, down at x=400 and
                // a move to x=220 gives 180, which is over 160, so showNext runs and the anchor
                // becomes 220.
                float scrollX = mLastMotionX - x;
                float scrollY = mLastMotionY - y;
                // Vertical drift is measured from the down point, because the y anchor is never
                // reset during a move.
                if (Math.abs(scrollY) < 100) {
                	if (scrollX < -160) {
                		showPrevious();
                		mLastMotionX = x;
                	}
                	if (scrollX > 160) {
                		showNext();
                		mLastMotionX = x;
                	}
                }
                break;

            case MotionEvent.ACTION_UP:
                // obtain makes a copy, because the event passed in may be reused by the system
                // once dispatch ends. The previous copy is recycled so that only one is held.
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                if (mPreviousUpEvent != null) {
                    mPreviousUpEvent.recycle();
                }
                // Hold a copy of the latest up event.
                mPreviousUpEvent = currentUpEvent;
                break;
        }
        return handled;
    }
    
    /**
     * A blocked call does not update lastPressTime. With flips at 1000 ms and 1400 ms, the second
     * is refused (400 ≤ 500), and a third at 1600 ms is allowed.
     */
    private boolean swipeAllowed() {
        long pressTime = System.currentTimeMillis();
        if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
        	return false;
        }
        lastPressTime = pressTime;
        return true;
    }

    /**
     * Without a handler, a swipe back becomes mainApp.showNext(false).
     */
    private void showPrevious() {
    	if (swipeAllowed()) {
            if (swipeHandler == null) {
            	GoToApp.mainApp.showNext(false);
            } else {
            	swipeHandler.showPrevious();
            }
    	}
    }

    private void showNext() {
    	if (swipeAllowed()) {
            if (swipeHandler == null) {
            	GoToApp.mainApp.showNext(true);
            } else {
            	swipeHandler.showNext();
            }
    	}
    }

    
    /**
     * Passing null restores the default routing to GoToApp.mainApp.
     */
    public void setSwipeHandler(SwipeHandler swipeHandler) {
        this.swipeHandler = swipeHandler;
    }
}
