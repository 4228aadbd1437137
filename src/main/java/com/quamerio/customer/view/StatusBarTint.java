package com.quamerio.customer.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 状态栏、导航栏着色：在窗口的DecorView上盖一条和系统栏一样高的View，
 * 配合透明状态栏使用。
 */
public class StatusBarTint {

    private View mStatusBarView;
    private View mNavBarView;

    public StatusBarTint(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        Resources res = activity.getResources();

        mStatusBarView = addBar(activity, decorView, getSystemHeight(res, "status_bar_height"), Gravity.TOP);
        mNavBarView = addBar(activity, decorView, getSystemHeight(res, "navigation_bar_height"), Gravity.BOTTOM);
    }

    // 在DecorView的上边或下边加一条隐藏的、系统栏高的View
    private static View addBar(Activity activity, ViewGroup decorView, int height, int gravity) {
        View bar = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = gravity;
        bar.setVisibility(View.GONE);
        decorView.addView(bar, params);
        return bar;
    }

    // 系统栏高度（系统dimen），取不到时为0
    private static int getSystemHeight(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** 状态栏和导航栏一起着色 */
    public void setTintColor(int color) {
        mStatusBarView.setBackgroundColor(color);
        mNavBarView.setBackgroundColor(color);
    }
}
