/*
 * Centres a compound drawable and its text inside the padded area by shifting the canvas before
 * the normal TextView drawing. Only one horizontal drawable is handled, with left taking priority
 * over right. Only one vertical drawable is handled, with top taking priority over bottom. The
 * horizontal and vertical shifts add up when drawables exist on both axes.
 */
package yusi.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class DrawableMidTextView
        extends MaskTextView {

    public DrawableMidTextView(Context context) {
        super(context);
    }

    public DrawableMidTextView(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableMidTextView(Context context,
                               AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] compoundDrawables = this.getCompoundDrawables();
        Drawable drawable = null;
        if (compoundDrawables[0] != null) {
            drawable = compoundDrawables[0];
        } else {
            drawable = compoundDrawables[2];
        }
        // 左对齐或者右对齐
        if (drawable != null) {
            String text = getText().toString();
            // When the text is empty, the hint's width is measured instead, so a view showing only
            // its hint is centred too.
            if (text.length() == 0 && getHint() != null) {
                text = getHint().toString();
            }
            float textWidth = getPaint().measureText(text);
            int drawablePadding = getCompoundDrawablePadding();
            int drawableWidth = drawable.getIntrinsicWidth();
            // The drawable, the gap and the text are treated as one block that is moved as a
            // whole.
            float bodyWidth = textWidth + drawableWidth + drawablePadding;
            if (compoundDrawables[0] != null) {
                // Moves a block that starts at the left padding into the middle. With a width of
                // 300, padding of 10 each side, text 100, drawable 24 and gap 8, the body is 132
                // and the shift is (280-132)/2 = 74.
                canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2, 0);
            } else {
                // A right drawable is mirrored: the same amount is shifted to the left instead.
                canvas.translate(-(getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2, 0);
            }
        }
        // 顶对齐或者底对齐
        drawable = compoundDrawables[1];
        if (drawable == null) {
            drawable = compoundDrawables[3];
        }
        if (drawable != null) {
            float textHeight = getPaint().getTextSize();
            int drawablePadding = getCompoundDrawablePadding();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Text height is estimated as the text size times the line count, not as the real line
            // height.
            float bodyHeight = textHeight * getLineCount() + drawableHeight + drawablePadding;
            if (compoundDrawables[1] != null) {
                canvas.translate(0, (getHeight() - getPaddingTop() - getPaddingBottom() - bodyHeight) / 2);
            } else {
                canvas.translate(0, -(getHeight() - getPaddingTop() - getPaddingBottom() - bodyHeight) / 2);
            }
        }
        // Drawing happens after the translations, so the whole TextView content lands in the
        // shifted position.
        super.onDraw(canvas);
    }
}
