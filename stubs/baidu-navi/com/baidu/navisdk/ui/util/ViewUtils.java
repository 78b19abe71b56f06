/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.ui.util.ViewUtils (not served): view helpers over the SDK's resources (day style only). */
package com.baidu.navisdk.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.baidu.navisdk.util.jar.JarUtils;

public class ViewUtils {
    private ViewUtils() {}

    public static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /** The stand-in draws the day style only. */
    public static boolean isDayStyle() {
        return true;
    }

    public static void setBackgroundResource(View v, int resId) {
        if (v != null) v.setBackgroundResource(resId);
    }

    public static void setBackground(View v, int resId) {
        if (v != null) v.setBackground(JarUtils.getResources().getDrawable(resId, null));
    }

    public static void clearBackground(View v) {
        if (v != null) v.setBackground(null);
    }

    public static void setTextColor(TextView v, int colorId) {
        if (v != null) v.setTextColor(JarUtils.getResources().getColor(colorId, null));
    }

    public static Animation loadAnimation(Context context, int animId) {
        return AnimationUtils.loadAnimation(context, animId);
    }
}
