/*
 * A ListView whose first row is a pull-down header and whose last row is a load-more footer. The
 * constructor hides the header by giving it a negative top padding equal to its own height.
 * onTouchEvent drags the header into view as the finger moves down from the top, and on release
 * either calls startRefresh or hides it again. onScroll calls the load-more listener once when the
 * last row comes into view. mRefreshing and mLoadingMore block new pulls and loads until the owner
 * calls complete.
 */
package com.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrefen.reporter.R;

/**
 * 下拉刷新、滑到底部加载更多的ListView。下拉头是列表的第一行。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnRemoreListener {
		public void onRemore();
	}

	private View mHeadView;
	private TextView mHeadTips;
	private View mHeadProgress;
	private View mFooterView;
	private int mHeadHeight;

	private OnRefreshListener mRefreshListener;
	private OnRemoreListener mRemoreListener;
	private boolean mRemoreable;
	private boolean mRefreshing;
	private boolean mLoadingMore;

	private float mStartY = -1;
	private boolean mReadyToRelease;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mHeadView = inflate(context, R.layout.pullto_head, null);
		mHeadTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mHeadProgress = mHeadView.findViewById(R.id.head_progressBar);
		// Measuring with unspecified specs gives the header's natural height before layout; that
		// height sets both the hiding padding and the release threshold.
		mHeadView.measure(0, 0);
		mHeadHeight = mHeadView.getMeasuredHeight();
		setHeadPadding(-mHeadHeight);
		// Added with isSelectable false and before any adapter is set, so it counts in
		// getHeaderViewsCount and shifts item positions by one.
		addHeaderView(mHeadView, null, false);

		mFooterView = inflate(context, R.layout.pullto_footer, null);
		// The footer stays GONE until setRemoreable(true) shows it.
		mFooterView.setVisibility(View.GONE);
		addFooterView(mFooterView, null, false);

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnRemoreListener(OnRemoreListener listener) {
		mRemoreListener = listener;
	}

	public void setRemoreable(boolean remoreable) {
		mRemoreable = remoreable;
		mFooterView.setVisibility(remoreable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 显示刷新状态并回调onRefresh
	 */
	public void startRefresh() {
		// Padding 0 shows the whole header; mRefreshing makes onTouchEvent ignore further pulls
		// and onScroll skip load-more until complete.
		mRefreshing = true;
		setHeadPadding(0);
		mHeadProgress.setVisibility(View.VISIBLE);
		mHeadTips.setText(R.string.pull_to_refresh_refreshing_labels);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	/**
	 * 刷新或加载更多结束
	 */
	public void complete() {
		// Clears all three flags, so one call ends either a refresh or a load-more, and the next
		// pull or scroll to the end can trigger again.
		mRefreshing = false;
		mLoadingMore = false;
		mReadyToRelease = false;
		mHeadProgress.setVisibility(View.GONE);
		setHeadPadding(-mHeadHeight);
	}

	/**
	 * Only the top padding changes; a negative value slides the header up, so at -mHeadHeight it
	 * takes no visible space.
	 */
	private void setHeadPadding(int top) {
		mHeadView.setPadding(mHeadView.getPaddingLeft(), top, mHeadView.getPaddingRight(), mHeadView.getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull only counts if it starts while the header row is at the top; -1 marks no
				// pull in progress.
				mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// If the list was scrolled when the finger went down, the pull starts from the
				// point where the top row first becomes visible.
				if (mStartY < 0 && getFirstVisiblePosition() == 0) {
					mStartY = ev.getY();
				}
				// The drag is halved: with a 120 px header, a 300 px drag gives offset 150,
				// padding 30 and the release label, while a 200 px drag gives offset 100, padding
				// -20 and the pull label.
				float offset = (ev.getY() - mStartY) / 2;
				if (mStartY >= 0 && offset > 0) {
					setHeadPadding((int) offset - mHeadHeight);
					mReadyToRelease = offset >= mHeadHeight;
					mHeadTips.setText(mReadyToRelease ? R.string.pull_to_refresh_release_labels
							: R.string.pull_to_refresh_pull_labels);
				}
				break;
			// A cancel is handled like a lift, so an interrupted gesture still either hides the
			// header or starts a refresh.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mStartY = -1;
				if (mReadyToRelease) {
					startRefresh();
				} else {
					setHeadPadding(-mHeadHeight);
				}
				break;
			}
		}
		// Every event also reaches ListView, so normal scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 有数据且滑到最后一行时加载一次，complete之前不再加载
		boolean hasData = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		// totalItemCount includes the header and footer, so with one of each a count of 2 means no
		// data; first plus visible reaching the total means the footer row is on screen.
		if (mRemoreable && !mLoadingMore && !mRefreshing && hasData
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before the callback so that further onScroll calls in the same fling do not load
			// again.
			mLoadingMore = true;
			if (mRemoreListener != null) {
				mRemoreListener.onRemore();
			}
		}
	}
}
