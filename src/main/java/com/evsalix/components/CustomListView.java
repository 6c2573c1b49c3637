package com.evsalix.components;

import android.app.ActionBar;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * A ListView that shows or hides the given ActionBar depending on the
 * direction the user drags the list.
 */
public class CustomListView extends ListView implements
		ViewTreeObserver.OnScrollChangedListener {
	Context context;
    private ActionBar actionBar;
	/**
	 * actionBar must be set before the list gets move events or scroll changes, since both use it.
	 */
	public void setContext(Context c){
		context=c;
	}
	
	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private float mLastY;

	private boolean actionBarIsAnimating;

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		Log.d("onTouchEvent", "y = " + ev.getY() + "LastY " + mLastY);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mLastY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// If the list is at the top then we should pass any over scroll
			// on to the base class
			if (listIsAtTop()) {
				// Tracking the finger while at the top makes a drag that leaves the top measure
				// from that point rather than from the initial down.
				mLastY = ev.getY();
				return super.onTouchEvent(ev);
			} else {
				// A drag of more than 50 px since the last down shows the bar (finger moving down)
				// or hides it (finger moving up). mLastY is not reset after the switch, so further
				// movement in the same direction finds the bar already in that state.
				if (mLastY - ev.getY() < -50) {
					if (!actionBar.isShowing()) {
						actionBarIsAnimating = true;
						Log.v("teste", " actionBar.show()");
						actionBar.show();
					}
				} else if (mLastY - ev.getY() > 50) {
					if (actionBar.isShowing()) {
						actionBarIsAnimating = true;
						Log.v("teste", " actionBar.hide()");
						actionBar.hide();
					}
				}
				break;
			}
		}
		}

		return super.onTouchEvent(ev);
	}

	private boolean listIsAtTop() {
		View c = getChildAt(0); // this is the first visible row

		// The offset assumes every row has the first visible row's height. Within 20 px of the
		// top, or an empty list, counts as at the top.
		return c == null ? true : (getChildCount() == 0)
				|| ((-c.getTop() + (getFirstVisiblePosition() * c.getHeight())) <= 20.0f);

	}

	@Override
	public void onScrollChanged() {
		if (listIsAtTop()){
		    actionBar.hide();	
		}
		    
		
		View c = getChildAt(0); // this is the first visible row

		float scrollY = c == null ? 0 : -c.getTop()
				+ (getFirstVisiblePosition() * c.getHeight());

	}

	public ActionBar getActionBar() {
		return actionBar;
	}

	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

}
