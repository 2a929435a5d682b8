/*
 * Builds the whole kiosk menu screen in code: a category rail and an article grid side by side,
 * then the cart list, then a bar with cancel, the summary and the pay button. onCreate only lays
 * out empty containers and sizes them from the screen width. redraw fills rail and grid from
 * KioskMenu on each resume, on each category tap and on each image change. refreshCart rebuilds
 * the cart rows, summary and pay state from the static KioskCart after each add, step change or
 * upsell. The chosen field keeps the selected category by name between redraws.
 */
package si.valrinia.POS_local.kiosk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import si.valrinia.POS_local.till.TillCatalogue;

/**
 * The guest's menu: the categories on a rail at the left, the articles of the chosen one in a
 * grid, and the ticket with its total and the way on to payment below.
 */
public class KioskMenuActivity extends KioskScreen {

	private LinearLayout rail;
	private GridLayout grid;
	private LinearLayout cartList;
	private KioskUi.CappedScrollView cartScroll;
	private TextView summary;
	private TextView pay;
	/**
	 * Name of the selected category; null before the first redraw and when there are no
	 * categories.
	 */
	private String chosen;
	/**
	 * Width of one grid card in pixels, fixed in onCreate and used for each card's frame and for
	 * the image size requested.
	 */
	private int cardWidthPx;

	/**
	 * Kept in a field because each evaluation of a method reference makes a new object, and
	 * removeListener must get the same instance addListener got.
	 */
	private final Runnable imagesChanged = this::redraw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base screen may already have finished this activity in its own onCreate; building
		// the layout then would be wasted.
		if (isFinishing()) return;

		int screenWidthDp = Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
		int columns = KioskLayout.columns(KioskLayout.gridWidthDp(screenWidthDp));
		int railPx = Math.round(getResources().getDisplayMetrics().widthPixels * KioskLayout.RAIL_SHARE);
		int pad = KioskUi.dp(this, 12);
		// Screen width minus the rail and the grid's own padding, split into columns, minus each
		// card's margins on both sides. Example: 1200 px wide, a 300 px rail, 24 px pad and 3
		// columns give (1200 - 300 - 48) / 3 - 48 = 236 px.
		cardWidthPx = (getResources().getDisplayMetrics().widthPixels - railPx - 2 * pad) / columns - 2 * pad;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(KioskUi.BACKGROUND);

		LinearLayout top = new LinearLayout(this);
		// Weight 1 with zero height lets the rail and grid take whatever height the cart and the
		// bottom bar leave.
		root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		ScrollView railScroll = new ScrollView(this);
		rail = new LinearLayout(this);
		rail.setOrientation(LinearLayout.VERTICAL);
		railScroll.addView(rail);
		top.addView(railScroll, new LinearLayout.LayoutParams(railPx, ViewGroup.LayoutParams.MATCH_PARENT));

		ScrollView gridScroll = new ScrollView(this);
		grid = new GridLayout(this);
		grid.setColumnCount(columns);
		grid.setPadding(pad, pad, pad, pad);
		gridScroll.addView(grid);
		top.addView(gridScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		root.addView(KioskUi.rule(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KioskUi.dp(this, 1)));

		cartScroll = new KioskUi.CappedScrollView(this);
		// The cart list grows with its rows until it reaches this share of the screen height, then
		// scrolls.
		cartScroll.setMaxHeight(Math.round(getResources().getDisplayMetrics().heightPixels * KioskLayout.CART_LIST_SHARE));
		cartList = new LinearLayout(this);
		cartList.setOrientation(LinearLayout.VERTICAL);
		cartList.setPadding(pad, pad, pad, pad);
		cartScroll.addView(cartList);
		root.addView(cartScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout bottom = new LinearLayout(this);
		bottom.setGravity(Gravity.CENTER_VERTICAL);
		bottom.setPadding(pad, pad, pad, pad);
		TextView cancel = KioskUi.secondaryButton(this, "Prekliči");
		cancel.setOnClickListener(v -> KioskActivity.backToStart(this));
		bottom.addView(cancel);
		summary = KioskUi.text(this, "", KioskUi.HEADING_SP, KioskUi.TEXT, true);
		summary.setGravity(Gravity.CENTER);
		bottom.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		pay = KioskUi.finishButton(this, "Na plačilo");
		pay.setOnClickListener(v -> startActivity(new Intent(this, KioskPaymentActivity.class)));
		bottom.addView(pay);
		root.addView(bottom);

		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while visible, paired with the removal in onPause, so image loads do not
		// redraw a paused screen.
		KioskImages.addListener(imagesChanged);
		// The menu and the cart live in static state that may have changed while the screen was
		// away, so both are rebuilt on each resume.
		redraw();
	}

	@Override
	protected void onPause() {
		KioskImages.removeListener(imagesChanged);
		super.onPause();
	}

	private void redraw() {
		List<KioskMenu.Category> categories = KioskMenu.categories();
		KioskMenu.Category current = null;
		// Keeps the earlier choice only if a category of that name still exists.
		for (KioskMenu.Category c : categories)
			if (c.name.equals(chosen)) current = c;
		// Falls back to the first category when the old choice is gone or none was made; with no
		// categories current stays null and the grid stays empty.
		if (current == null && !categories.isEmpty()) current = categories.get(0);
		chosen = current == null ? null : current.name;

		rail.removeAllViews();
		for (KioskMenu.Category category : categories)
			rail.addView(categoryButton(category, category == current), spaced());

		grid.removeAllViews();
		if (current != null)
			for (KioskMenu.Tile tile : current.tiles)
				grid.addView(card(tile));
		refreshCart();
	}

	private View categoryButton(KioskMenu.Category category, boolean selected) {
		int colour = KioskUi.categoryColor(category.color);
		LinearLayout button = new LinearLayout(this);
		button.setOrientation(LinearLayout.VERTICAL);
		int pad = KioskUi.dp(this, 12);
		button.setPadding(pad, pad, pad, pad);
		// The selected category is filled with its full colour, the others with a tint of it; the
		// text colour below follows the same choice.
		button.setBackground(KioskUi.rounded(this, selected ? colour : KioskUi.tint(colour), KioskUi.LINE));
		KioskImages images = KioskImages.get(this);
		// A picture is added only when an image exists for the category key; otherwise the button
		// shows just the name.
		if (images.category(category.key) != null) {
			ImageView picture = new ImageView(this);
			picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			int side = KioskUi.dp(this, 96);
			images.into(picture, images.category(category.key), side, side);
			button.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
		}
		button.addView(KioskUi.text(this, category.name, KioskUi.BODY_SP,
			selected ? KioskUi.textOn(colour) : KioskUi.textOnTint(colour), true));
		button.setOnClickListener(v -> {
			chosen = category.name;
			// Rebuilds rail and grid so the new selection is highlighted and its articles are
			// shown.
			redraw();
		});
		return button;
	}

	private View card(KioskMenu.Tile tile) {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(KioskUi.rounded(this, KioskUi.SURFACE, KioskUi.LINE));
		// The frame keeps its height at 0.75 of its width, matching the image size requested
		// below.
		KioskUi.AspectFrame frame = new KioskUi.AspectFrame(this, 0.75f);
		frame.setBackgroundColor(KioskUi.BAR);
		ImageView picture = new ImageView(this);
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		frame.addView(picture);
		KioskImages.get(this).into(picture, KioskImages.get(this).article(TillCatalogue.sifraOf(tile.code)),
			cardWidthPx, Math.round(cardWidthPx * 0.75f));
		card.addView(frame, new LinearLayout.LayoutParams(cardWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
		int pad = KioskUi.dp(this, 12);
		TextView name = KioskUi.text(this, tile.name, KioskUi.BODY_SP, KioskUi.TEXT, true);
		name.setPadding(pad, pad, pad, 0);
		card.addView(name);
		TextView price = KioskUi.text(this, KioskUi.money(tile.price), KioskUi.BODY_SP, KioskUi.ACCENT, true);
		price.setPadding(pad, 0, pad, pad);
		card.addView(price);
		card.setOnClickListener(v -> add(tile));
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		lp.setMargins(pad, pad, pad, pad);
		card.setLayoutParams(lp);
		return card;
	}

	/**
	 * Adds one unit of the tile's article, then may offer an upsell for it.
	 */
	private void add(KioskMenu.Tile tile) {
		try {
			KioskCart.add(tile.code);
		} catch (Exception e) {
			Toast.makeText(this, "Artikla ni mogoče dodati", Toast.LENGTH_LONG).show();
			// On a failed add neither the cart view nor the upsell is touched.
			return;
		}
		refreshCart();
		List<String> offer = KioskSettings.upsellRule().suggestionsAfter(
			tile.category, KioskCart.categories(), KioskCart.wasUpsellOffered());
		if (!offer.isEmpty()) {
			// Marked before the dialog opens, so later adds pass true to suggestionsAfter.
			KioskCart.markUpsellOffered();
			// The dialog gets refreshCart to run, so items it adds show up in the cart.
			KioskUpsellDialog.show(this, KioskMenu.named(offer), this::refreshCart);
		}
	}

	private void refreshCart() {
		cartList.removeAllViews();
		for (KioskCart.Item item : KioskCart.items()) {
			LinearLayout line = new LinearLayout(this);
			line.setGravity(Gravity.CENTER_VERTICAL);
			line.addView(KioskUi.text(this, item.name, KioskUi.BODY_SP, KioskUi.TEXT, false),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// Each row's buttons carry the target quantity, one below and one above the current
			// count.
			line.addView(stepButton("−", item.code, item.quantity - 1));
			TextView count = KioskUi.text(this, String.valueOf(item.quantity), KioskUi.BODY_SP, KioskUi.TEXT, true);
			count.setGravity(Gravity.CENTER);
			line.addView(count, new LinearLayout.LayoutParams(KioskUi.dp(this, 64), ViewGroup.LayoutParams.WRAP_CONTENT));
			line.addView(stepButton("+", item.code, item.quantity + 1));
			TextView total = KioskUi.text(this, KioskUi.money(item.total), KioskUi.BODY_SP, KioskUi.TEXT, true);
			total.setGravity(Gravity.END);
			line.addView(total, new LinearLayout.LayoutParams(KioskUi.dp(this, 160), ViewGroup.LayoutParams.WRAP_CONTENT));
			cartList.addView(line, spaced());
		}
		// An empty cart hides its list, shows the empty text and disables payment.
		cartScroll.setVisibility(KioskCart.isEmpty() ? View.GONE : View.VISIBLE);
		summary.setText(KioskCart.isEmpty() ? "Košarica je prazna"
			: KioskCart.unitCount() + " kos · " + KioskUi.money(KioskCart.total()));
		pay.setEnabled(!KioskCart.isEmpty());
	}

	/** A ± button; the cart item's code is the article code, which setQuantity matches. */
	private View stepButton(String label, String code, int quantity) {
		TextView button = KioskUi.secondaryButton(this, label);
		button.setOnClickListener(v -> {
			try {
				KioskCart.setQuantity(code, quantity);
			} catch (Exception e) {
				// KioskPrinting.reason gives the exception's message, or its class name when the
				// message is blank.
				Toast.makeText(this, KioskPrinting.reason(e), Toast.LENGTH_LONG).show();
			}
			// Runs after a failure too, so the row shows whatever quantity the cart really holds.
			refreshCart();
		});
		return button;
	}

	/**
	 * A new instance per row, giving an 8 dp gap above each row on the rail and in the cart.
	 */
	private LinearLayout.LayoutParams spaced() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = KioskUi.dp(this, 8);
		return lp;
	}
}
