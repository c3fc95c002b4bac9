/*
 * Checks how the app's custom backgrounds and status bar handling actually draw, by rendering into
 * bitmaps and reading single pixels. draw and center paint a background in a given state set on a
 * 40 x 20 bitmap; firstRed lays out a DrawableMidTextView at 200 x 100 and scans it for RED; tint
 * finds the coloured bar in the decor view.
 */
package yusi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yusi.R;
import yusi.ui.widget.DrawableMidTextView;
import yusi.ui.widget.MaskTextView;
import yusi.util.MaskUtil;
import yusi.util.StatusBarUtils;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private static final int[] PRESSED = {android.R.attr.state_pressed, android.R.attr.state_enabled};
	private static final int[] ENABLED = {android.R.attr.state_enabled};
	private static final int[] DISABLED = {};
	/**
	 * Opaque ARGB values as getPixel returns them: the attribute "#ff0000" parses to 0xFFFF0000,
	 * which equals RED.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, GRAY = 0xFF888888;

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** The background as drawn, 40 x 20 px, in the given state. */
	private static Bitmap draw(Drawable background, int[] state) {
		// A new bitmap is fully transparent, so pixels the drawable leaves undrawn read 0.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		background.setState(state);
		background.setBounds(0, 0, 40, 20);
		background.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static int center(Drawable background, int[] state) {
		// The middle of the 40 x 20 area, clear of the stroke and the corners, so it shows the
		// fill alone.
		return draw(background, state).getPixel(20, 10);
	}

	@Test
	public void maskTextViewTakesItsBackgroundFromAttributes() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.maskBackgroundColor, "#ff0000")
				.addAttribute(R.attr.maskColor, "#0000ff")
				.addAttribute(R.attr.maskDisabledColor, "#888888")
				.addAttribute(R.attr.maskRadius, "8px")
				.addAttribute(R.attr.maskTopLeftRadius, "0px")
				.addAttribute(R.attr.maskStrokeWidth, "2px")
				.addAttribute(R.attr.maskStrokeColor, "#00ff00")
				.addAttribute(R.attr.maskDashWidth, "4px")
				.addAttribute(R.attr.maskDashGap, "4px")
				.addAttribute(android.R.attr.padding, "5px")
				.build();
		MaskTextView view = new MaskTextView(activity, attrs);
		Drawable background = view.getBackground();

		assertEquals(5, view.getPaddingLeft());
		// Enabled shows maskBackgroundColor, pressed shows maskColor, and a state set without
		// state_enabled shows maskDisabledColor.
		assertEquals(RED, center(background, ENABLED));
		assertEquals(BLUE, center(background, PRESSED));
		assertEquals(GRAY, center(background, DISABLED));
		// The top-left corner is square, its own radius over maskRadius; the top-right is round.
		Bitmap enabled = draw(background, ENABLED);
		// (1, 1) lies inside the 2 px stroke, and the 0 px top-left radius keeps that corner
		// covered.
		assertEquals(GREEN, enabled.getPixel(1, 1));
		assertEquals(0, enabled.getPixel(39, 0));
		// Dashes: the top edge is stroke and gap in turn.
		int dashes = 0;
		// Twenty pixels of the top row; with 4 px dashes and 4 px gaps about ten are green, and
		// the range 6 to 14 allows for where the pattern starts.
		for (int x = 10; x < 30; x++) {
			dashes += enabled.getPixel(x, 0) == GREEN ? 1 : 0;
		}
		assertTrue(dashes > 5 && dashes < 15);
		// With no colour of its own, the disabled stroke is the stroke colour.
		assertEquals(GREEN, draw(background, DISABLED).getPixel(1, 1));
	}

	@Test
	public void missingMaskColoursFallBack() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.maskStrokeWidth, "2px").build();
		Drawable background = new MaskTextView(activity, attrs).getBackground();

		// With only a stroke width, the enabled and disabled fills are transparent and the pressed
		// fill is the fixed 0x30000000.
		assertEquals(0, center(background, ENABLED));
		assertEquals(0x30000000, center(background, PRESSED));
		assertEquals(0, center(background, DISABLED));
		// The left edge lies in the stroke, which is black when no stroke colour is given.
		assertEquals(Color.BLACK, draw(background, ENABLED).getPixel(0, 10));
	}

	@Test
	public void maskUtilCallsGiveTheSameStates() {
		TextView view = new TextView(activity);
		view.setPadding(7, 7, 7, 7);
		// The arguments are the normal, disabled and pressed colours, then the radius; the padding
		// set before this call is kept.
		MaskUtil.setBackground(view, ColorStateList.valueOf(RED), ColorStateList.valueOf(GRAY), ColorStateList.valueOf(BLUE), 4);
		assertEquals(RED, center(view.getBackground(), ENABLED));
		assertEquals(BLUE, center(view.getBackground(), PRESSED));
		assertEquals(GRAY, center(view.getBackground(), DISABLED));
		assertEquals(7, view.getPaddingTop());

		// Without a pressed colour, the builder's pressed state draws 0xFFAAAAAA, and padding(3)
		// replaces the earlier 7.
		new MaskUtil.Builder().background(ColorStateList.valueOf(RED)).disabledColor(ColorStateList.valueOf(GRAY))
				.padding(3).into(view);
		assertEquals(RED, center(view.getBackground(), ENABLED));
		assertEquals(0xFFAAAAAA, center(view.getBackground(), PRESSED));
		assertEquals(GRAY, center(view.getBackground(), DISABLED));
		assertEquals(3, view.getPaddingTop());
	}

	/** The view drawn, with the x or y of the first red pixel along its middle. */
	private static int firstRed(DrawableMidTextView view, boolean alongX) {
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The scan runs along row 50 for x and down column 100 for y, and gives -1 when no pixel
		// is RED.
		for (int i = 0; i < (alongX ? 200 : 100); i++) {
			if (bitmap.getPixel(alongX ? i : 100, alongX ? 50 : i) == RED) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void drawableMidTextViewCentresDrawableAndText() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(RED);
		drawable.setSize(20, 20);
		// setCompoundDrawables draws with the bounds a drawable already has, so the bounds are set
		// here.
		drawable.setBounds(0, 0, 20, 20);
		DrawableMidTextView view = new DrawableMidTextView(activity);
		view.setCompoundDrawables(drawable, null, null, null);
		view.setText("Go");
		view.setCompoundDrawablePadding(4);
		// Drawable, gap and text are centred as one block. For example, text 16 px wide makes a 40
		// px block that starts at x 80; the delta of 1 absorbs rounding.
		float body = 20 + 4 + view.getPaint().measureText("Go");
		assertEquals((int) ((200 - body) / 2), firstRed(view, true), 1);

		// This call replaces all four drawables, so the square moves from the left to the top.
		view.setCompoundDrawables(null, drawable, null, null);
		view.setPadding(10, 10, 10, 10);
		// The height is the text size plus the drawable plus the gap; a 16 px text size gives 40
		// px, starting at y 30.
		float height = view.getPaint().getTextSize() + 20 + 4;
		assertEquals((int) ((100 - height) / 2), firstRed(view, false), 1);
	}

	private View tint() {
		// Only direct decor children are searched, for a ColorDrawable of exactly the colour set
		// below; the result is null when there is none, as after hideStatusBar.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			Drawable background = decor.getChildAt(i).getBackground();
			if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0xFF336699) {
				return decor.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void statusBarIsTintedAndHidden() {
		activity.setContentView(new FrameLayout(activity));
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		int barHeight = activity.getResources().getDimensionPixelSize(
				activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		// A zero height would make the padding checks pass without anything having been done.
		assertNotEquals(0, barHeight);
		StatusBarUtils statusBar = new StatusBarUtils(activity);

		statusBar.setStatusBarColor(0xFF336699);
		// Colouring makes the status bar translucent, adds a tinted view as high as the bar, and
		// pads the content down by the same height.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		assertEquals(barHeight, tint().getLayoutParams().height);
		assertEquals(View.VISIBLE, tint().getVisibility());
		assertEquals(barHeight, content.getPaddingTop());

		statusBar.hideStatusBar();
		// Hiding undoes all three: the flag, the tinted view and the padding.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		assertNull(tint());
		assertEquals(0, content.getPaddingTop());

		statusBar.setStatusBarColor(0xFF336699);
		assertEquals(View.VISIBLE, tint().getVisibility());
		assertEquals(barHeight, content.getPaddingTop());
	}
}
