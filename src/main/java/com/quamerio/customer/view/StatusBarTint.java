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

        mStatusBarView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getSystemHeight(res, "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        mStatusBarView.setVisibility(View.GONE);
        decorView.addView(mStatusBarView, statusParams);

        mNavBarView = new View(activity);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getSystemHeight(res, "navigation_bar_height"));
        navParams.gravity = Gravity.BOTTOM;
        mNavBarView.setVisibility(View.GONE);
        decorView.addView(mNavBarView, navParams);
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
