package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Shared sizes, colours and widgets of the kiosk screens. */
final class KioskUi {

	static final int BUTTON_MIN_DP = 88;
	static final int CHOICE_DP     = 180;
	static final int SCREEN_PAD_DP = 40;
	static final int CORNER_DP     = 4;

	static final float TITLE_SP   = 40f;
	static final float HEADING_SP = 30f;
	static final float BUTTON_SP  = 26f;
	static final float BODY_SP    = 24f;
	static final float STAFF_SP   = 18f;

	/* Navy accent for primary actions, green for the finishing action. */
	static final int ACCENT         = Color.parseColor("#10279E");
	static final int ACCENT_PRESSED = Color.parseColor("#0C1F80");
	static final int ACCENT_STROKE  = Color.parseColor("#0A1A6A");
	static final int FINISH         = Color.parseColor("#33AA33");
	static final int FINISH_PRESSED = Color.parseColor("#2B912B");
	static final int FINISH_STROKE  = Color.parseColor("#003300");

	/* Neutrals. */
	static final int BAR              = Color.parseColor("#E8EBFD"); // secondary action pressed fill
	static final int RULE             = Color.parseColor("#C2CAE8"); // divider
	static final int BACKGROUND       = Color.parseColor("#F7F8FC"); // page background
	static final int SURFACE          = Color.parseColor("#FFFFFF"); // cards / dialogs
	static final int TEXT             = Color.parseColor("#13182F"); // primary text
	static final int TEXT_SECONDARY   = Color.parseColor("#6E7280"); // secondary text
	static final int LINE             = Color.parseColor("#D1D7FA"); // borders / secondary-action stroke
	static final int NOTICE_TEXT      = Color.parseColor("#B3261E");
	static final int NOTICE_FILL      = Color.parseColor("#FCE3E3");
	/** Text on the navy primary action. */
	static final int ON_DARK          = Color.parseColor("#FFFFFF");

	private KioskUi() {
	}

	/**
	 * The result is rounded to whole pixels: 40 dp at density 2.0 is 80 px, and 1 dp at density
	 * 1.5 rounds to 2 px.
	 */
	static int dp(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	static TextView text(Context context, String value, float sizeSp, int colour, boolean bold) {
		TextView view = new TextView(context);
		view.setText(value);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		view.setTextColor(colour);
		if (bold) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return view;
	}

	/** The navy primary action. */
	static TextView primaryButton(Context context, String value) {
		return KioskUi.button(context, value, KioskUi.ACCENT, KioskUi.ACCENT_PRESSED,
			KioskUi.ON_DARK, KioskUi.ACCENT_STROKE);
	}

	/** The green finishing action. */
	static TextView finishButton(Context context, String value) {
		return KioskUi.button(context, value, KioskUi.FINISH, KioskUi.FINISH_PRESSED,
			KioskUi.ON_DARK, KioskUi.FINISH_STROKE);
	}

	static TextView secondaryButton(Context context, String value) {
		return KioskUi.button(context, value, KioskUi.SURFACE, KioskUi.BAR,
			KioskUi.ACCENT, KioskUi.LINE);
	}

	/** Large, touch-safe, with a clear pressed and disabled state. */
	static TextView button(Context context, String value, int normal, int pressed, int textColour, int edge) {
		TextView view = KioskUi.text(context, value, KioskUi.BUTTON_SP, textColour, true);
		view.setGravity(Gravity.CENTER);
		view.setMinHeight(KioskUi.dp(context, KioskUi.BUTTON_MIN_DP));
		int pad = KioskUi.dp(context, 20);
		view.setPadding(pad, pad, pad, pad);
		view.setClickable(true);
		view.setFocusable(true);

		StateListDrawable background = new StateListDrawable();
		// A StateListDrawable uses the first state that matches. Pressed comes first, and the
		// empty set matches everything, so it must stay last.
		background.addState(new int[] { android.R.attr.state_pressed },
				KioskUi.rounded(context, pressed, edge));
		// The negated attribute means "not enabled". A disabled button gets the LINE fill with no
		// border.
		background.addState(new int[] { -android.R.attr.state_enabled },
				KioskUi.rounded(context, KioskUi.LINE, Color.TRANSPARENT));
		background.addState(new int[] {},
				KioskUi.rounded(context, normal, edge));
		view.setBackground(background);
		return view;
	}

	static GradientDrawable rounded(Context context, int fill, int stroke) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		shape.setCornerRadius(KioskUi.dp(context, KioskUi.CORNER_DP));
		// Passing TRANSPARENT means no border at all, not an invisible one.
		if (stroke != Color.TRANSPARENT) {
			shape.setStroke(KioskUi.dp(context, 1), stroke);
		}
		return shape;
	}

	static View rule(Context context) {
		View view = new View(context);
		view.setBackgroundColor(KioskUi.RULE);
		return view;
	}

	static String money(BigDecimal net) {
		// Null shows as "0,00 €". Rounding is half up to two places, so 3.455 gives "3,46 €".
		// toPlainString avoids exponent forms such as 1E+3.
		BigDecimal safe = (net == null ? BigDecimal.ZERO : net).setScale(2, RoundingMode.HALF_UP);
		return safe.toPlainString().replace('.', ',') + " €";
	}

	/** Solid category fill; a missing/unparseable colour falls back to the navy accent. */
	static int categoryColor(String raw) {
		if (raw == null || raw.trim().isEmpty())
			return KioskUi.ACCENT;
		try {
			// parseColor rejects unknown names and malformed hex with IllegalArgumentException,
			// which lands on the accent.
			return Color.parseColor(raw.trim());
		} catch (IllegalArgumentException e) {
			return KioskUi.ACCENT;
		}
	}

	/** A light tint of a colour, blended toward white. */
	static int tint(int colour) {
		// 82 % of the way to white: black becomes about (209, 209, 209).
		return ColorUtils.blendARGB(colour, Color.WHITE, 0.82f);
	}

	/** Readable text over a colour fill — near-black on light fills, white on dark. */
	static int textOn(int colour) {
		// Fills with luminance above 0.5 get near-black text; all others get white.
		return ColorUtils.calculateLuminance(colour) > 0.5 ? KioskUi.TEXT : KioskUi.ON_DARK;
	}

	/** Text on a tint of {@code colour}: near-black for light colours, otherwise the colour itself. */
	static int textOnTint(int colour) {
		// A dark colour is readable on its own light tint, so it is used as the text colour.
		return ColorUtils.calculateLuminance(colour) > 0.5 ? KioskUi.TEXT : colour;
	}

	/**
	 * A {@link ScrollView} that never exceeds a target height — when the content is
	 * shorter it shrinks to fit, and only scrolls once content is taller.
	 */
	static final class CappedScrollView extends ScrollView {
		private int maxHeight;

		CappedScrollView(Context context) {
			super(context);
		}

		void setMaxHeight(int maxPx) {
			maxHeight = maxPx;
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A maxHeight of 0, the initial value, means no cap.
			if (maxHeight > 0) {
				int mode = View.MeasureSpec.getMode(heightMeasureSpec);
				int size = View.MeasureSpec.getSize(heightMeasureSpec);
				// A parent that sets no limit gets the cap itself. Otherwise the smaller value
				// wins. AT_MOST lets shorter content shrink: a cap of 600 under an exact 800
				// measures at most 600.
				int capped = (mode == View.MeasureSpec.UNSPECIFIED)
					? maxHeight
					: Math.min(maxHeight, size);
				heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
					capped, View.MeasureSpec.AT_MOST);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** A frame that keeps its content laid out at a fixed width-to-height ratio. */
	static final class AspectFrame extends FrameLayout {
		private final float heightOverWidth;

		AspectFrame(Context context, float heightOverWidth) {
			super(context);
			this.heightOverWidth = heightOverWidth;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The parent's height is ignored. At a width of 400 and a ratio of 0.75, the frame is
			// 300 high and children are measured exactly to that.
			int height = Math.round(width * heightOverWidth);
			super.onMeasure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
}
