package yusi.util;

import android.content.res.ColorStateList;

/**
 * A framework GradientDrawable that takes its fill and stroke from colour state lists, for devices
 * below API 21 whose framework has no such calls: each list gives its colour for the drawable's
 * current state.
 */
public class GradientDrawable extends android.graphics.drawable.GradientDrawable {
	private ColorStateList mColor;
	private ColorStateList mStrokeColor;
	private int mStrokeWidth;
	private float mDashWidth;
	private float mDashGap;

	public void setColor(ColorStateList color) {
		mColor = color;
		applyColors();
	}

	public void setStroke(int width, ColorStateList color, float dashWidth, float dashGap) {
		mStrokeWidth = width;
		mStrokeColor = color;
		mDashWidth = dashWidth;
		mDashGap = dashGap;
		applyColors();
	}

	@Override
	public boolean isStateful() {
		return (mColor != null && mColor.isStateful()) || (mStrokeColor != null && mStrokeColor.isStateful());
	}

	@Override
	protected boolean onStateChange(int[] state) {
		applyColors();
		return true;
	}

	private void applyColors() {
		int[] state = getState();
		if (mColor != null) {
			super.setColor(mColor.getColorForState(state, mColor.getDefaultColor()));
		}
		if (mStrokeColor != null) {
			super.setStroke(mStrokeWidth, mStrokeColor.getColorForState(state, mStrokeColor.getDefaultColor()), mDashWidth, mDashGap);
		}
	}
}
