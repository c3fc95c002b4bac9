/*
 * A TextView that applies MaskUtil's setup using its XML attributes and makes itself clickable.
 * The shorter constructors chain into the three-argument one, so the setup runs however the view
 * is created.
 */
package yusi.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import yusi.util.MaskUtil;

public class MaskTextView extends TextView {

    public MaskTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MaskUtil.setup(this, attrs);
        setClickable(true);
    }

    public MaskTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskTextView(Context context) {
        this(context, null);
    }
}
