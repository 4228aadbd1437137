/*
 * ListView that grows a header row while the user drags down at the top, and reports refresh and
 * load-more requests through one listener. Dragging sets the header's LayoutParams height
 * directly; on release, resetHeaderHeight starts a Scroller whose heights computeScroll applies
 * frame by frame. mPullRefreshing and mPullLoading are busy flags that startRefresh and
 * startLoadMore set before notifying the listener. The owner must call stopRefresh or stopLoadMore
 * when its work ends, or the matching trigger stays blocked.
 */
package com.quamerio.customer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.quamerio.customer.R;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 列表最前面固定有一个头部行（下拉刷新），所以点击位置比数据下标大1；
 * 底部行（加载更多）在第一次setAdapter时加入。
 * 下拉刷新默认打开，加载更多要调用setPullLoadEnable(true)才打开。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    private final static int STATE_NORMAL = 0;// 下拉刷新 / 查看更多
    private final static int STATE_READY = 1;// 松开刷新数据
    private final static int STATE_LOADING = 2;// 正在刷新 / 正在加载

    private final static int SCROLL_DURATION = 400;// 头部回弹时间
    private final static float OFFSET_RADIO = 1.8f;// 下拉阻尼

    /**
     * -1 means no gesture is being tracked; it is reset at the end of each gesture so the next one
     * never measures its first delta from a stale position.
     */
    private float mLastY = -1;
    private boolean mMovedUp;// 本次触摸是否向上滑过（滑向底部）
    /**
     * Animates only the header height: its Y values are pixel heights, not scroll offsets.
     */
    private Scroller mScroller;
    private IXListViewListener mListViewListener;

    // 头部
    private LinearLayout mHeaderContainer;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private ProgressBar mHeaderProgress;
    private View mHeaderContent;
    private int mHeaderHeight;// 触发刷新的高度
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    // 底部
    private LinearLayout mFooterView;
    private View mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    /**
     * Set by the first setAdapter so that later calls do not add the footer again.
     */
    private boolean mIsFooterReady = false;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mScroller = new Scroller(context);
        // The list listens to its own scrolling; a setOnScrollListener call from outside replaces
        // this listener, and scroll-triggered load-more then stops.
        super.setOnScrollListener(this);
        LayoutInflater inflater = LayoutInflater.from(context);

        // 头部：外层高度随下拉变化，内容贴底显示
        LinearLayout headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        mHeaderContainer = (LinearLayout) inflater.inflate(R.layout.item_xlistview_header, headerView, false);
        // The inner container starts at height 0, so the header row takes no space until a drag;
        // getVisibleHeight reads this same LayoutParams height.
        headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        mHeaderContent = mHeaderContainer.findViewById(R.id.rl_xlv_header);
        mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.tv_xlv_hint);
        mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.tv_xlv_time);
        mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.pb_xlv_header);
        // 60dp in pixels, e.g. 180 at density 3.
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        // Added before any adapter is set and marked not selectable, so the header takes no clicks
        // or selection.
        addHeaderView(headerView, null, false);

        // 底部：默认隐藏
        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        mFooterContent = inflater.inflate(R.layout.item_xlistview_footer, mFooterView, false);
        mFooterView.addView(mFooterContent);
        mFooterHint = (TextView) mFooterContent.findViewById(R.id.tv_xlv_more);
        mFooterProgress = (ProgressBar) mFooterContent.findViewById(R.id.pb_xlv_footer);
        // Only the content is hidden; the empty container still becomes the list's last row once
        // setAdapter adds it.
        mFooterContent.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 底部只加一次，放在数据之后
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!mEnablePullLoad) {
            mFooterContent.setVisibility(View.GONE);
            mFooterContent.setOnClickListener(null);
        } else {
            // Enabling clears any unfinished load, so the footer shows its idle hint and accepts
            // taps again.
            mPullLoading = false;
            mFooterContent.setVisibility(View.VISIBLE);
            setFooterState(STATE_NORMAL);
            // 点击“查看更多”加载下一页
            mFooterContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mPullLoading) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    /** 结束刷新，没有在刷新时什么也不做 */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            // The flag is cleared first, so the reset animates the header fully closed instead of
            // parking it at mHeaderHeight.
            resetHeaderHeight();
        }
    }

    /** 结束加载更多，没有在加载时什么也不做 */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    /** 头部“上次更新时间” */
    public void setRefreshTime(String time) {
        mHeaderTime.setText("上次更新时间：" + time);
        mHeaderTime.setVisibility(View.VISIBLE);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    private void setHeaderState(int state) {
        switch (state) {
            case STATE_READY:
                mHeaderProgress.setVisibility(View.INVISIBLE);
                mHeaderHint.setText("松开刷新数据");
                break;
            case STATE_LOADING:
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeaderHint.setText("正在刷新...");
                break;
            default:
                mHeaderProgress.setVisibility(View.INVISIBLE);
                mHeaderHint.setText("下拉刷新");
                break;
        }
    }

    private void setFooterState(int state) {
        if (state == STATE_LOADING) {
            mFooterProgress.setVisibility(View.VISIBLE);
            mFooterHint.setText("正在加载...");
        } else {
            mFooterProgress.setVisibility(View.GONE);
            mFooterHint.setText("查看更多");
        }
    }

    private int getVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    /**
     * Upward drags can make the sum negative; it is clamped at 0, and setting the params again
     * requests a new layout.
     */
    private void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        setVisibleHeight((int) delta + getVisibleHeight());
        // During a refresh a drag changes the height but leaves the refreshing hint showing.
        if (mEnablePullRefresh && !mPullRefreshing) {
            setHeaderState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at its first row, the header, while the header grows.
        setSelection(0);
    }

    /** 头部回弹：刷新中停在刷新高度，否则收起 */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        if (height == 0) {
            return;
        }
        // While refreshing, a header at or below the trigger height is left where it is; only
        // overshoot is animated back.
        if (mPullRefreshing && height <= mHeaderHeight) {
            return;
        }
        int finalHeight = 0;
        if (mPullRefreshing) {
            finalHeight = mHeaderHeight;
        }
        // Y doubles as height: e.g. refreshing at 250px with a 180px trigger scrolls by -70 over
        // 400 ms; invalidate leads to computeScroll, which applies each step.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void startRefresh() {
        mPullRefreshing = true;
        setHeaderState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds the position when a gesture's first event seen here is not a DOWN.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mMovedUp = false;
                // 头部还在回弹时直接停到终点，再开始这次下拉
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    // Jumps to the animation's end height so the new drag starts from a settled
                    // value.
                    setVisibleHeight(mScroller.getFinalY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // A positive delta means the finger moved down; any upward move in this gesture
                // arms the load-more check in onScrollStateChanged.
                if (deltaY < 0) {
                    mMovedUp = true;
                }
                // 在顶部下拉时拉出头部
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // Applies damping: a 90px finger move changes the height by 50px. Upward moves
                    // shrink the header only while it is open, so ordinary scrolling is untouched
                    // once the header is closed.
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // UP, CANCEL and any other action end the gesture.
                mLastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // 拉过刷新高度后松手，开始刷新
                    if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
                        // Refresh starts before the reset below, so the reset sees mPullRefreshing
                        // and settles at mHeaderHeight rather than 0.
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                break;
        }
        // The event always reaches ListView, so normal scrolling and clicks still work during a
        // pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Returns false once the animation ends, so no further frames are posted.
        if (mScroller.computeScrollOffset()) {
            setVisibleHeight(mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 手指滑到底部、停下时底部可见，就加载更多
        if (scrollState == SCROLL_STATE_IDLE && mMovedUp && mEnablePullLoad && !mPullLoading
                && !mPullRefreshing && getLastVisiblePosition() == getCount() - 1) {
            // Requires an upward swipe in the current touch, scrolling stopped and the last
            // position visible; getCount includes the header and footer rows, so that last
            // position is the footer. Clearing mMovedUp stops the next idle state from loading
            // again without a new swipe.
            mMovedUp = false;
            startLoadMore();
        }
    }

    /**
     * Required by OnScrollListener; nothing is done per scroll frame.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * 刷新和加载更多的回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
