/*
 * Builds a modal that lists each suggested category as a heading followed by one row per tile,
 * showing the name, the price and an add button. The list sits in a scroll view above a fixed
 * Nadaljuj button that only dismisses the modal. Tapping add puts the tile's code into KioskCart,
 * relabels the button with the quantity now in the cart, and runs the caller's callback.
 */
package si.valrinia.POS_local.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * An upsell prompt: large touch targets, a single primary action, and no other way
 * to close the modal.
 */
final class KioskUpsellDialog {

	private KioskUpsellDialog() {
	}

	/**
	 * Shows the dialog; {@code onContinue} runs after each item that is added.
	 */
	static void show(Activity activity, List<KioskMenu.Category> suggestedCategories,
			Runnable onContinue) {

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = KioskUi.dp(activity, 32);
		content.setPadding(pad, pad, pad, pad);
		content.setBackgroundColor(KioskUi.SURFACE);

		TextView question = KioskUi.text(activity, "Želite še kaj zraven?",
			KioskUi.TITLE_SP, KioskUi.TEXT, true);
		content.addView(question);

		// With an empty list, only the question and the Nadaljuj button are shown.
		for (KioskMenu.Category category : suggestedCategories) {

			TextView heading = KioskUi.text(activity, category.name,
				KioskUi.BODY_SP, KioskUi.TEXT_SECONDARY, true);
			LinearLayout.LayoutParams headingLp = wide();
			headingLp.topMargin = KioskUi.dp(activity, 20);
			content.addView(heading, headingLp);

			for (KioskMenu.Tile tile : category.tiles) {
				content.addView(row(activity, tile, onContinue), spaced(activity));
			}
		}

		ScrollView scroll = new ScrollView(activity);
		scroll.addView(content);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		// The scroll view takes the panel's remaining height with weight 1, and the primary action
		// sits outside it, so it stays reachable however long the list is.
		panel.addView(scroll, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		TextView primaryAction = KioskUi.primaryButton(activity, "Nadaljuj");
		LinearLayout.LayoutParams primaryLp = wide();
		// The top margin is halved because the scrolled content above already ends in its own
		// padding.
		primaryLp.setMargins(pad, pad / 2, pad, pad);
		panel.addView(primaryAction, primaryLp);

		// Because the dialog cannot be cancelled, back and outside taps do nothing, and Nadaljuj
		// is the only way out.
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setView(panel)
			.setCancelable(false)
			.create();
		// Dismissing does not run onContinue; that callback belongs only to the add buttons.
		primaryAction.setOnClickListener((view) -> dialog.dismiss());
		dialog.show();

		// The width is set after show(), when the window exists, to 85% of the screen width.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setLayout(
				Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.85f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private static LinearLayout row(Activity activity, KioskMenu.Tile tile, Runnable onAdded) {

		LinearLayout line = new LinearLayout(activity);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		int pad = KioskUi.dp(activity, 14);
		// The right padding is halved because the add button fills that edge of the row.
		line.setPadding(pad, pad / 2, pad / 2, pad / 2);
		line.setBackground(KioskUi.rounded(activity, KioskUi.BAR, KioskUi.LINE));

		LinearLayout labels = new LinearLayout(activity);
		labels.setOrientation(LinearLayout.VERTICAL);
		labels.addView(KioskUi.text(activity, tile.name, KioskUi.BODY_SP, KioskUi.TEXT, true));
		labels.addView(KioskUi.text(activity, KioskUi.money(tile.price),
			KioskUi.BODY_SP, KioskUi.ACCENT, true));
		line.addView(labels, new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView add = KioskUi.primaryButton(activity, "Dodaj");
		add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		add.setMinHeight(KioskUi.dp(activity, 76));
		add.setMinWidth(KioskUi.dp(activity, 180));
		// If the cart refuses the code, a toast is shown and the handler returns, so neither the
		// label nor the callback changes.
		add.setOnClickListener((view) -> {
			try {
				KioskCart.add(tile.code);
			} catch (Exception e) {
				Toast.makeText(activity, "Artikla ni mogoče dodati", Toast.LENGTH_LONG).show();
				return;
			}
			/* Show how many of this item are now in the cart. */
			add.setText("Dodano \u00b7 " + KioskCart.quantityOf(tile.code));
			// This runs once per successful add, so tapping the same row three times runs it three
			// times.
			onAdded.run();
		});
		line.addView(add);

		return line;
	}

	private static LinearLayout.LayoutParams wide() {
		return new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Each row gets an 8 dp gap above it so the touch targets do not touch.
	 */
	private static LinearLayout.LayoutParams spaced(Activity activity) {
		LinearLayout.LayoutParams lp = wide();
		lp.topMargin = KioskUi.dp(activity, 8);
		return lp;
	}
}
