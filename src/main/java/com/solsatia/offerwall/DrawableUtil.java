package com.solsatia.offerwall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtil {

    /**
     * A rounded shape filled with the colour, its edge of strokeWidth px in the same colour.
     */
    public static Drawable createBackground(int strokeWidth, int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, color);
        return drawable;
    }

    /**
     * A button of width by height px: blue, and dark blue while pressed; white text reads on both.
     */
    public static Drawable createButtonBackground(int width, int height) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, roundRect(width, height, Color.rgb(0, 96, 140)));
        states.addState(new int[0], roundRect(width, height, Color.rgb(0, 150, 210)));
        return states;
    }

    private static Drawable roundRect(int width, int height, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        drawable.setCornerRadius(height / 2f);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * The close mark: close.png beside this class.
     */
    public static Bitmap getCloseBitmap() {
        return BitmapFactory.decodeStream(DrawableUtil.class.getResourceAsStream("close.png"));
    }
}
