/*
 * Tracks each drag in onTouchEvent and moves through four states: done, pull, release and
 * refreshing. setState gives each state its header padding and text. onRefreshComplete is the only
 * way back to done once a refresh has started. The list's own scrolling still receives every touch
 * event after the drag is tracked.
 */
package com.daltalia.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.activity.R;

/**
 * A list with a pull-to-refresh header row at position 0. Pulling the header down past its
 * height and letting go calls the refresh listener; onRefreshComplete resets the header.
 */
public class PullListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * While REFRESHING, drags are ignored until onRefreshComplete sets DONE.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private View mHeader;
	private TextView mTvHeader;
	private OnRefreshListener mRefreshListener;
	private int mState = STATE_DONE;
	/**
	 * Y of the touch-down that may start a pull, or -1 when the list was not at its first row, so
	 * that no pull is tracked.
	 */
	private float mStartY = -1;

	public PullListView(Context context) {
		super(context);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.listview_pull_header, this, false);
		mTvHeader = (TextView) mHeader.findViewById(R.id.tv_header);
		// The header is not a list item, so a tap on it does not reach the item listener.
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(STATE_DONE, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull counts only if the header row is the first visible position when the finger
			// goes down.
			mStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStartY >= 0 && mState != STATE_REFRESHING) {
				// Halves the drag so the header moves slower than the finger; e.g. a 200 px drag
				// with a 60 px header gives pull 100, above 60, so RELEASE. An upward drag gives
				// pull <= 0 and leaves the state unchanged.
				int pull = (int) (event.getY() - mStartY) / 2;
				if (pull > 0) {
					setState(pull > mHeader.getHeight() ? STATE_RELEASE : STATE_PULL, pull);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// Letting go past the header's height sets REFRESHING before the listener runs;
			// letting go short of it collapses the header.
			if (mState == STATE_RELEASE) {
				setState(STATE_REFRESHING, 0);
				if (mRefreshListener != null) mRefreshListener.onRefresh();
			} else if (mState == STATE_PULL) {
				setState(STATE_DONE, 0);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setState(int state, int pull) {
		mState = state;
		// The pull becomes the header's top padding, so 0 returns it to its natural height.
		mHeader.setPadding(mHeader.getPaddingLeft(), pull, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
		switch (state) {
		case STATE_RELEASE:
			mTvHeader.setText(R.string.pulllist_release);
			break;
		case STATE_REFRESHING:
			mTvHeader.setText(R.string.pulllist_refresh);
			break;
		default:
			mTvHeader.setText(R.string.pulllist_to_pull);
			break;
		}
	}
}
