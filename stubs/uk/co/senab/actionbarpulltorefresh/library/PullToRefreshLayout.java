// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a pull down on its children at their top starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Once set up, a pull of more than 64dp down, started while every child is scrolled to its top,
 * calls the listener when released and shows an indeterminate bar at the top until
 * setRefreshComplete().
 */
public class PullToRefreshLayout extends FrameLayout {

	private static final int PULL_DISTANCE_DP = 64;

	private final int mTouchSlop;
	private final float mPullDistance;
	private ProgressBar mProgress;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after the inflated children, so it is drawn above them.
		mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.GONE);
		addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshComplete() {
		mRefreshing = false;
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mListener == null || mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = childrenAtTop();
			return false;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture over from the list once it is a pull down.
			return mPulling && ev.getY() - mDownY > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mListener == null || mRefreshing) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = childrenAtTop();
			return mPulling;
		case MotionEvent.ACTION_UP:
			// Nothing is shown while pulling, whereas the library's header shows progress as the
			// pull goes on.
			if (mPulling && ev.getY() - mDownY > mPullDistance) {
				mRefreshing = true;
				mProgress.setVisibility(View.VISIBLE);
				mListener.onRefreshStarted(this);
			}
			mPulling = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			return true;
		default:
			return mPulling;
		}
	}

	private boolean childrenAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mProgress && child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
