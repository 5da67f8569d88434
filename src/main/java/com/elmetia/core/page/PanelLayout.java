/*
 * Computes a centred panel rectangle from the display size and orientation, then splits it into
 * side bar, toolbar and content rectangles. scale, margin and showExtra are static inputs that
 * must be set before layout runs. The four Rect fields are shared outputs updated in place on each
 * call, so layout has to run again after a rotation. In landscape the side bar runs down the left
 * edge of the panel; in portrait it runs along the bottom.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.elmetia.res.R;

/**
 * 针对竖屏和横屏界面的区域做的处理，竖屏和横屏的界面都居中显示，
 * 针对显示的区域分割都写在这里。
 * 
 */
public class PanelLayout {

    /**
     * kt界面的横竖屏占整个屏幕的比例
     */
    public static float scale;
    /**
     * kt界面横竖屏距离屏幕的间隔
     */
    public static int margin;
    /**
     * 是否显示侧边栏
     */
    public static boolean showExtra;

    public static Rect panelRect = new Rect();

    public static Rect toolbarRect = new Rect();

    public static Rect contentRect = new Rect();

    public static Rect sideRect = new Rect();

    /**
     * The short screen side minus both margins gives the panel's short edge. That edge times
     * scale, capped at the long side minus both margins, gives the long edge. For example, a 1080
     * by 1920 portrait screen with margin 0 and scale 1.5 gives a 1080 by 1620 panel at top 150,
     * left 0. With scale left at 0 the long edge is 0.
     */
    public static void layout(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // 计算panelRect全屏的宽高
        int hScreenHeight = Math.min(screenWidth, screenHeight) - margin * 2;
        int hScreenWidth = (int) (hScreenHeight * scale);
        int vScreenWidth = Math.max(screenWidth, screenHeight) - margin * 2;
        if (hScreenWidth > vScreenWidth) {
            hScreenWidth = vScreenWidth;
        }
        // Landscape lays the long edge out horizontally; portrait lays it out vertically.
        boolean isHorizontal = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 按照横竖屏的要求设置panelRect宽高
        int defaultWidth = isHorizontal ? hScreenWidth : hScreenHeight;
        int defaultHeight = isHorizontal ? hScreenHeight : hScreenWidth;
        // 居中显示
        panelRect.top = (screenHeight - defaultHeight) / 2;
        panelRect.bottom = panelRect.top + defaultHeight;
        panelRect.left = (screenWidth - defaultWidth) / 2;
        panelRect.right = panelRect.left + defaultWidth;

        // 获取侧边栏和头部工具条的宽高
        int sideWidth = resources.getDimensionPixelSize(R.dimen.side_bar_width);
        // When showExtra is false the side bar collapses to zero width, so the toolbar and content
        // start at the panel's left or bottom edge.
        if(!showExtra) {
            sideWidth = 0;
        }
        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);

        // Layout
        if (isHorizontal) {
            // 左侧边栏
            sideRect.left = panelRect.left;
            sideRect.right = sideRect.left + sideWidth;
            sideRect.top = panelRect.top;
            sideRect.bottom = panelRect.bottom;
            // 右侧头和自定义内容
            toolbarRect.top = panelRect.top;
            toolbarRect.bottom = toolbarRect.top + toolbarHeight;
            toolbarRect.left = sideRect.right;
            toolbarRect.right = panelRect.right;
            // 右侧内容区域
            contentRect.top = toolbarRect.bottom;
            contentRect.bottom = panelRect.bottom;
            contentRect.left = toolbarRect.left;
            contentRect.right = panelRect.right;
        } else {
            // 下侧边栏
            sideRect.bottom = panelRect.bottom;
            sideRect.top = sideRect.bottom - sideWidth;
            sideRect.left = panelRect.left;
            sideRect.right = panelRect.right;
            // 头部和自定义内容
            toolbarRect.top = panelRect.top;
            toolbarRect.bottom = toolbarRect.top + toolbarHeight;
            // The portrait toolbar spans the full panel width.
            toolbarRect.left = panelRect.left;
            toolbarRect.right = panelRect.right;
            // 内容区域
            contentRect.top = toolbarRect.bottom;
            // In portrait the content fills the space between the toolbar and the bottom side bar.
            contentRect.bottom = sideRect.top;
            contentRect.left = panelRect.left;
            contentRect.right = panelRect.right;
        }

    }

}
