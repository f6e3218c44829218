/*
 * Provides a ScrollView that stops intercepting a touch gesture once the gesture turns out to be
 * mostly horizontal, leaving it to child views. canScroll latches false for the rest of the
 * gesture and is reset only when ACTION_UP arrives.
 */
package com.zensatra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollView1 extends ScrollView {

	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	private boolean canScroll = true;

	public ScrollView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(new YScrollDetector());
	}

	// Return false if we're scrolling in the x direction
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if(canScroll){
				// A step with distanceX 10 and distanceY 4 counts as horizontal and latches
				// canScroll to false until the finger lifts.
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {
					canScroll = true;
				} else {
					canScroll = false;
				}
			}
			return canScroll;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_UP){
			canScroll = true;
		}
		// It intercepts only when both ScrollView and the detector agree; the && short-circuits,
		// so the detector is fed only events for which super returned true.
		return super.onInterceptTouchEvent(ev)
				&& mGestureDetector.onTouchEvent(ev);
	}
}
