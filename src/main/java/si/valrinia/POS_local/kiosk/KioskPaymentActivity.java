/*
 * Builds the payment-choice screen in code: the cart total, a card button only when
 * KioskCardPayment reports it is available, and a cash button that is always shown. Card goes
 * through payByCard, whose listener hides the choices once the guest has paid, then clears the
 * cart and opens KioskDoneActivity. Cash goes through sendCash to KioskCashOrder, then
 * printThenFinish tries to print a confirmation and finishWithCash opens the done screen with any
 * print problem as a note. The issuing and sending flags, together with EllyPos.activeInstance,
 * gate Back, system back, the idle timeout and any second payment attempt.
 */
package si.valrinia.POS_local.kiosk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.printing.BackgroundPrint;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * How will the guest pay?
 *
 * Paying by card starts the terminal ({@link KioskCardPayment}); paying in cash
 * sends the order to the counter and prints its confirmation here.
 */
public class KioskPaymentActivity extends KioskScreen {

	private TextView status;
	private View buttons;
	private boolean issuing; // a card payment is being recorded - the guest must not leave yet
	private boolean sending; // a cash order is being sent to the counter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is already finishing after super.onCreate, for example after the session
		// check in KioskScreen, no layout is built.
		if (isFinishing()) {
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(KioskUi.BACKGROUND);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		int inset = KioskUi.dp(this, 40);
		root.setPadding(inset, KioskUi.dp(this, 96), inset, inset);

		TextView question = KioskUi.text(this, "Kako boste plačali?", 40, KioskUi.TEXT, true);
		question.setGravity(Gravity.CENTER);
		root.addView(question, wide());

		TextView amount = KioskUi.text(this, KioskUi.money(KioskCart.total()), 64, KioskUi.ACCENT, true);
		amount.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams amountLp = wide();
		amountLp.topMargin = KioskUi.dp(this, 16);
		root.addView(amount, amountLp);

		LinearLayout options = new LinearLayout(this);
		options.setOrientation(LinearLayout.VERTICAL);
		// The whole options column is kept so that onPaid can hide both payment choices with one
		// call.
		buttons = options;

		// When card is unavailable, only the cash button is shown, still with its own 32 dp top
		// margin.
		if (KioskCardPayment.isAvailable()) {
			TextView card = KioskUi.primaryButton(this, "Kartica\nplačilo tukaj");
			card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			card.setOnClickListener((V) -> payByCard());
			options.addView(card, tall(64));
		}

		TextView cash = KioskUi.primaryButton(this, "Gotovina\nplačilo na blagajni");
		cash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		cash.setOnClickListener((V) -> sendCash());
		options.addView(cash, tall(32));

		root.addView(options, wide());

		status = KioskUi.text(this, "", 30, KioskUi.TEXT, true);
		status.setGravity(Gravity.CENTER);
		status.setVisibility(View.GONE);
		LinearLayout.LayoutParams statusLp = wide();
		statusLp.topMargin = KioskUi.dp(this, 48);
		root.addView(status, statusLp);

		// A zero-sized child with weight 1 takes up all spare height, which pushes Back to the
		// bottom of the screen.
		View spacer = new LinearLayout(this);
		root.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1));

		TextView back = KioskUi.secondaryButton(this, "Nazaj");
		back.setOnClickListener((V) -> {
			// Leaving is blocked while a card payment is running or being recorded, or while a
			// cash order is being sent.
			if (!issuing && !sending && EllyPos.activeInstance == null) {
				finish();
			}
		});
		root.addView(back, wide());

		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Let a running card payment know that this screen is back in front. */
		if (EllyPos.activeInstance != null) {
			EllyPos.activeInstance.onActivityResume();
		}
	}

	@Override
	protected boolean timesOut() {
		/* Never time out while a card payment or a cash order is under way. */
		return !issuing && !sending && EllyPos.activeInstance == null;
	}

	@Override
	public void onBackPressed() {
		// This uses the same gate as the on-screen Back button, so the system back key cannot
		// abandon a payment either.
		if (!issuing && !sending && EllyPos.activeInstance == null) {
			super.onBackPressed();
		}
	}

	private void payByCard() {
		// Repeated taps are ignored while any payment is running, being recorded or being sent.
		if (issuing || sending || EllyPos.activeInstance != null) {
			return;
		}

		try {
			new KioskCardPayment(this, new KioskCardPayment.Listener() {

				@Override
				public void onPaid() {
					/* The guest has paid; the receipt is being issued and leaving is blocked. */
					issuing = true;
					buttons.setVisibility(View.GONE);
					status.setText("Plačilo uspešno.\nIzdajam račun ...");
					status.setVisibility(View.VISIBLE);
				}

				@Override
				public void onDone(int orderNo, String receiptProblem, String kitchenProblem) {
					// The cart is emptied before the done screen opens, so the next guest starts
					// with nothing in it.
					KioskCart.clear();

					startActivity(KioskDoneActivity.forCard(KioskPaymentActivity.this, orderNo, receiptProblem, kitchenProblem));
					finish();
				}
			}).start();

		} catch (Exception e) {
			// If the terminal cannot be created or started, no flag has been set yet, so the guest
			// can still pick cash or go back.
			new AlertDialog.Builder(this)
					.setTitle("Plačilo s kartico ni mogoče")
					.setMessage("Prosimo, izberite gotovino ali se obrnite na osebje.\n\n" + KioskPrinting.reason(e))
					.setPositiveButton("V redu", null)
					.show();
		}
	}

	private void sendCash() {
		if (sending || issuing || EllyPos.activeInstance != null) {
			return;
		}
		// The flag is set before the asynchronous send, so a second tap, Back and the timeout stay
		// blocked until onSent or onFailed runs.
		sending = true;

		KioskCashOrder.send(this, new KioskCashOrder.Listener() {

			@Override
			public void onSent(int orderNo, OrderViewModel order) {
				printThenFinish(orderNo, order);
			}

			@Override
			public void onFailed(Exception e) {
				// Clearing the flag lets the guest retry or leave after the error.
				sending = false;

				new AlertDialog.Builder(KioskPaymentActivity.this)
						.setTitle("Naročila ni bilo mogoče poslati")
						.setMessage("Prosimo, poskusite znova ali se obrnite na osebje.\n\n" + KioskPrinting.reason(e))
						.setPositiveButton("V redu", null)
						.show();
			}
		});
	}

	private void printThenFinish(int orderNo, OrderViewModel order) {
		// The order has already reached the counter, so the cart is cleared before printing; a
		// print failure then cannot leave a sent order in the cart.
		KioskCart.clear();

		// With no printer ready, the screen goes straight to the done screen, and the note tells
		// staff where to pick one.
		if (!PrinterAvailability.isReady()) {
			finishWithCash(orderNo, "Tiskalnik ni izbran (Nastavitve > Tiskalniki).");
			return;
		}

		ArrayList jobs;
		try {
			jobs = KioskConfirmation.forOrder(orderNo, order, false, true);
		} catch (Exception e) {
			finishWithCash(orderNo, KioskPrinting.reason(e));
			return;
		}

		// Both outcomes end in finishWithCash: success passes a null note and failure passes the
		// reason, so the done screen always follows.
		BackgroundPrint.go(this, jobs,
			() -> finishWithCash(orderNo, null),
			(e) -> finishWithCash(orderNo, KioskPrinting.reason(e)));
	}

	private void finishWithCash(int orderNo, String printNote) {
		startActivity(KioskDoneActivity.forCash(this, orderNo, printNote));
		finish();
	}

	/**
	 * Produces a full-width, 180 dp tall payment choice with the given top margin.
	 */
	private LinearLayout.LayoutParams tall(int topMarginDp) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, KioskUi.dp(this, 180));
		lp.topMargin = KioskUi.dp(this, topMarginDp);
		return lp;
	}

	private LinearLayout.LayoutParams wide() {
		return new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
