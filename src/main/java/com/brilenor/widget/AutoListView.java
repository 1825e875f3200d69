/*
 * Header and footer are list items, so the scroll callbacks count them. onScroll notes whether the
 * footer is on screen, and onScrollStateChanged starts a load when scrolling stops there.
 * isRefreshing and isLoading allow one request of each kind at a time and block a load during a
 * refresh. The owner clears them through onRefreshComplete and onLoadComplete, and must pass each
 * page's size to setResultSize so that hasMore and the footer text are right.
 */
package com.brilenor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header and one footer. Pulling down at the top calls onRefresh; reaching
 * the footer by a scroll calls onLoad while the last page came full.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    // 每页的数据行数
    private static final int PAGE_SIZE = 10;
    // 下拉多少像素才刷新
    private static final int PULL_DISTANCE = 80;

    private TextView header;
    private TextView footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadListener onLoadListener;
    private boolean isRefreshing = false;
    private boolean isLoading = false;
    private boolean hasMore = false;
    private boolean footerShown = false;
    private float downY = -1;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = newBar(context, "下拉刷新");
        footer = newBar(context, "没有更多数据了");
        addHeaderView(header);
        addFooterView(footer);
        // Registers itself, so a scroll listener set later by other code would replace these
        // callbacks.
        setOnScrollListener(this);
    }

    private TextView newBar(Context context, String text) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(0, 20, 0, 20);
        bar.setText(text);
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void onRefreshComplete() {
        isRefreshing = false;
        header.setText("下拉刷新");
    }

    public void onLoadComplete() {
        // Leaves the footer text alone; setResultSize sets it again.
        isLoading = false;
    }

    // 一页满了才可以加载更多
    public void setResultSize(int resultSize) {
        // Example: 10 rows means more may follow; 7, 0 or even 12 mean none.
        hasMore = resultSize == PAGE_SIZE;
        footer.setText(hasMore ? "加载更多" : "没有更多数据了");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // -1 marks a touch that did not start with the top of the list in view, and such a
                // touch never refreshes.
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at 100 and up at 190 is a 90-pixel pull and refreshes; up at 170
                // is only 70 and does nothing.
                if (downY >= 0 && ev.getY() - downY > PULL_DISTANCE && !isRefreshing
                        && getFirstVisiblePosition() == 0 && onRefreshListener != null) {
                    isRefreshing = true;
                    header.setText("正在刷新...");
                    onRefreshListener.onRefresh();
                }
                downY = -1;
                break;
        }
        // The event still goes to ListView, so scrolling works as usual.
        return super.onTouchEvent(ev);
    }

    // 用户的滚动停在了底部的footer
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && footerShown && hasMore && !isLoading && !isRefreshing
                && onLoadListener != null) {
            isLoading = true;
            footer.setText("正在加载...");
            onLoadListener.onLoad();
        }
    }

    // Called on every layout pass too, so it only notes whether the footer is in view.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: a header, 10 rows and a footer make 12 items. First visible 4 with 8 visible
        // reaches 12, so the footer counts as shown.
        footerShown = firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
