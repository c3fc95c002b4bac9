/*
 * Builds press-feedback backgrounds. Each entry point makes three rounded rectangles from the same
 * corner and stroke settings: a normal background, a disabled background and a mask. It puts them
 * in a StateListDrawable in which pressed-and-enabled shows the mask layered over the normal
 * background. setup reads the values from MaskView XML attributes, the setBackground methods take
 * colours and one radius with no stroke, and Builder sets every value in code. setup and
 * setBackground keep the view's existing padding, while Builder.into replaces it with the
 * builder's own padding.
 */
package yusi.util;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import yusi.R;

public class MaskUtil {

    /**
     * Padding is read before the background is replaced, because setting a background drawable can
     * reset a view's padding to the drawable's own.
     */
    public static void setup(View view, AttributeSet attrs) {
        int pl = view.getPaddingLeft();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pb = view.getPaddingBottom();
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.MaskView);

        // Missing colors fall back to transparent, a 0x30 alpha black mask and a black stroke.
        ColorStateList bgcolor = a.getColorStateList(R.styleable.MaskView_maskBackgroundColor);
        if (bgcolor == null) bgcolor = ColorStateList.valueOf(0x00000000);
        ColorStateList maskColor = a.getColorStateList(R.styleable.MaskView_maskColor);
        if (maskColor == null) maskColor = ColorStateList.valueOf(0x30000000);
        // Each corner falls back to maskRadius, which falls back to 0; with maskRadius 8px and
        // maskTopLeftRadius 0, every corner but the top left is rounded by 8px.
        int radius = a.getDimensionPixelSize(R.styleable.MaskView_maskRadius, 0);
        int topleft = a.getDimensionPixelSize(R.styleable.MaskView_maskTopLeftRadius, radius);
        int topright = a.getDimensionPixelSize(R.styleable.MaskView_maskTopRightRadius, radius);
        int bottomleft = a.getDimensionPixelSize(R.styleable.MaskView_maskBottomLeftRadius, radius);
        int bottomright = a.getDimensionPixelSize(R.styleable.MaskView_maskBottomRightRadius, radius);
        // A stroke width of 0 draws no outline, and a dash width of 0 keeps the stroke solid.
        int strokeWidth = a.getDimensionPixelSize(R.styleable.MaskView_maskStrokeWidth, 0);
        ColorStateList strokeColor = a.getColorStateList(R.styleable.MaskView_maskStrokeColor);
        if (strokeColor == null) strokeColor = ColorStateList.valueOf(0xFF000000);
        int dashWidth = a.getDimensionPixelSize(R.styleable.MaskView_maskDashWidth, 0);
        int dashGap = a.getDimensionPixelSize(R.styleable.MaskView_maskDashGap, 0);
        ColorStateList disabledColor = a.getColorStateList(R.styleable.MaskView_maskDisabledColor);
        if (disabledColor == null) disabledColor = ColorStateList.valueOf(0x00000000);
        // Without its own value, the disabled stroke matches the normal stroke.
        ColorStateList disableStrokeColor = a.getColorStateList(R.styleable.MaskView_maskDisabledStrokeColor);
        if (disableStrokeColor == null) disableStrokeColor = strokeColor;
        // Recycled only once every value is read; the TypedArray must not be used after this.
        a.recycle();

        Drawable bg = createGradient(bgcolor, topleft, topright, bottomright, bottomleft, strokeWidth, strokeColor, dashWidth, dashGap);
        Drawable disabledbg = createGradient(disabledColor, topleft, topright, bottomright, bottomleft, strokeWidth, disableStrokeColor, dashWidth, dashGap);
        // The mask shares the normal stroke, so a pressed view keeps its outline colour.
        Drawable mask = createGradient(maskColor, topleft, topright, bottomright, bottomleft, strokeWidth, strokeColor, dashWidth, dashGap);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bg, mask});
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Order matters: the first matching state set wins, so the empty set, which matches
        // anything, must come last; it catches disabled views, pressed or not.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, layerDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, bg);
        stateListDrawable.addState(new int[]{}, disabledbg);
        view.setBackgroundDrawable(stateListDrawable);
        // Restores the padding saved before the background was replaced.
        view.setPadding(pl,pt,pr,pb);
    }

    /**
     * Turns one fill colour, four corner radii and a stroke into a rounded rectangle. Radii arrive
     * clockwise from top left, and each is repeated as the x and y radius of its corner, the
     * eight-value order setCornerRadii expects.
     */
    private static Drawable createGradient(ColorStateList color,
                                           float topleft,
                                           float topright,
                                           float bottomright,
                                           float bottomleft,
                                           int strokeWidth,
                                           ColorStateList strokeColor,
                                           float dashWidth,
                                           float dashGap
    ) {
        // The platform GradientDrawable takes ColorStateList fill and stroke only from Lollipop
        // on; older versions use this package's GradientDrawable type with the same calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadii(new float[]{topleft, topleft, topright, topright, bottomright, bottomright, bottomleft, bottomleft});
            bg.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
            bg.setColor(color);
            return bg;
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadii(new float[]{topleft, topleft, topright, topright, bottomright, bottomright, bottomleft, bottomleft});
            bg.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
            bg.setColor(color);
            return bg;
        }
    }

    /**
     * Radius 0 gives square corners.
     */
    public static void setBackground(View view, ColorStateList bgcolor,
                                     ColorStateList disabledColor, ColorStateList maskColor) {
        setBackground(view, bgcolor, disabledColor, maskColor, 0);
    }

    /**
     * Each resource may be a plain colour or a selector; either is read as a ColorStateList.
     */
    public static void setBackgroundResource(View view, int bgcolorRes,
                                             int disabledColorRes, int maskColorRes) {
        setBackground(view,
                view.getResources().getColorStateList(bgcolorRes),
                view.getResources().getColorStateList(disabledColorRes),
                view.getResources().getColorStateList(maskColorRes));
    }

    /**
     * Same layering as setup, but one radius for every corner and no stroke: width 0 with a null
     * stroke colour.
     */
    public static void setBackground(View view, ColorStateList bgcolor,
                                     ColorStateList disabledColor, ColorStateList maskColor,
                                     int radius) {
        Drawable bg = createGradient(bgcolor, radius, radius, radius, radius, 0, null, 0, 0);
        Drawable disabledbg = createGradient(disabledColor, radius, radius, radius, radius, 0, null, 0, 0);
        Drawable mask = createGradient(maskColor, radius, radius, radius, radius, 0, null, 0, 0);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bg, mask});
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, layerDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, bg);
        stateListDrawable.addState(new int[]{}, disabledbg);
        // Saved so the padding survives setBackgroundDrawable below.
        int pl = view.getPaddingLeft();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pb = view.getPaddingBottom();
        view.setBackgroundDrawable(stateListDrawable);
        view.setPadding(pl,pt,pr,pb);
    }

    /**
     * radiusRes is a dimension resource, rounded to whole pixels.
     */
    public static void setBackgroundResource(View view, int bgcolorRes,
                                             int disabledColorRes, int maskColorRes,
                                             int radiusRes) {
        setBackground(view,
                view.getResources().getColorStateList(bgcolorRes),
                view.getResources().getColorStateList(disabledColorRes),
                view.getResources().getColorStateList(maskColorRes),
                view.getResources().getDimensionPixelSize(radiusRes));
    }

    /**
     * Unset int fields stay 0, so corners are square, there is no stroke and padding is 0 on each
     * side; disabledStrokeColor stays null until set.
     */
    public static class Builder {
        ColorStateList backgroundColor;
        ColorStateList maskColor;
        ColorStateList strokeColor;
        ColorStateList disabledColor;
        ColorStateList disabledStrokeColor;

        int cornerTopLeft;
        int cornerTopRight;
        int cornerBottomLeft;
        int cornerBottomRight;
        int strokeWidth;
        int dashWidth;
        int dashGap;
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;

        /**
         * The default mask is opaque grey 0xFFAAAAAA, which fully covers the background while
         * pressed; a translucent mask colour tints it instead.
         */
        public Builder() {
            backgroundColor = ColorStateList.valueOf(0x00000000);
            maskColor = ColorStateList.valueOf(0xFFAAAAAA);
            strokeColor = ColorStateList.valueOf(0xFF000000);
            disabledColor = ColorStateList.valueOf(0x00000000);
        }

        public Builder corner(int radius) {
            cornerBottomRight = radius;
            cornerTopRight = radius;
            cornerBottomLeft = radius;
            cornerTopLeft = radius;
            return this;
        }

        /**
         * Arguments go clockwise from top left, the same order createGradient takes.
         */
        public Builder corner(int topleft, int topright, int bottomright, int bottomleft) {
            cornerTopLeft = topleft;
            cornerTopRight = topright;
            cornerBottomRight = bottomright;
            cornerBottomLeft = bottomleft;
            return this;
        }

        public Builder padding(int padding) {
            paddingBottom = padding;
            paddingRight = padding;
            paddingTop = padding;
            paddingLeft = padding;
            return this;
        }

        public Builder padding(int left, int top, int right, int bottom) {
            paddingLeft = left;
            paddingTop = top;
            paddingRight = right;
            paddingBottom = bottom;
            return this;
        }

        public Builder background(ColorStateList color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder mask(ColorStateList colorStateList) {
            maskColor = colorStateList;
            return this;
        }

        public Builder strokeWidth(int size) {
            strokeWidth = size;
            return this;
        }

        public Builder strokeColor(ColorStateList colorStateList) {
            strokeColor = colorStateList;
            return this;
        }

        public Builder dashWidth(int size) {
            dashWidth = size;
            return this;
        }

        public Builder dashGap(int size) {
            dashGap = size;
            return this;
        }

        public Builder disabledColor(ColorStateList colorStateList) {
            disabledColor = colorStateList;
            return this;
        }

        public Builder disabledStrokeColor(ColorStateList colorStateList) {
            disabledStrokeColor = colorStateList;
            return this;
        }

        public void into(View view) {
            // Without its own value, the disabled stroke uses the current stroke color.
            ColorStateList disabledStroke = disabledStrokeColor;
            if (disabledStroke == null) {
                disabledStroke = strokeColor;
            }
            Drawable bg = createGradient(backgroundColor, cornerTopLeft, cornerTopRight, cornerBottomRight, cornerBottomLeft, strokeWidth, strokeColor, dashWidth, dashGap);
            Drawable disabledbg = createGradient(disabledColor, cornerTopLeft, cornerTopRight, cornerBottomRight, cornerBottomLeft, strokeWidth, disabledStroke, dashWidth, dashGap);
            Drawable mask = createGradient(maskColor, cornerTopLeft, cornerTopRight, cornerBottomRight, cornerBottomLeft, strokeWidth, strokeColor, dashWidth, dashGap);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bg, mask});
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, layerDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, bg);
            stateListDrawable.addState(new int[]{}, disabledbg);
            view.setBackgroundDrawable(stateListDrawable);
            // Unlike setup, this applies the builder's padding, 0 on each side unless padding()
            // was called, in place of the view's own.
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

}
