package si.valrinia.POS_local.kiosk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.order_finishing.FinishingProcedureFactory;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_formatting_serialization.RacunFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.printing.BackgroundPrint;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * The card part of a kiosk order: payment, sending the order to the kitchen, and printing the
 * receipt and the order confirmation.
 */
final class KioskCardPayment
{
	interface Listener
	{
		void onPaid();

		void onDone(int number, String receiptProblem, String kitchenProblem);
	}

	private final Activity activity;

	private final Listener listener;

	private final Handler main= new Handler(Looper.getMainLooper());

	private final AtomicBoolean done= new AtomicBoolean(false);

	/**
	 * Card payment needs a terminal (or the setting to pay by card without one) and FURS data
	 * for issuing the invoice.
	 */
	static boolean isAvailable()
	{
		if (!KioskSettings.cardWithoutTerminal()
				&& !EllyPaySettings.startsTerminal(EllyPaySettings.triggerMethod()))
			return false;

		try
		{
			return GPersistentFursData.Get("createInvoice") != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Read at {@code start()}. */
	private FursFiscalData fursFiscalData;

	private volatile int number;

	private volatile String kitchenProblem;

	/** How often the kitchen upload is tried, two seconds apart. */
	private static final int KITCHEN_ATTEMPTS= 3;

	/**
	 * After payment, how long until the guest is shown an explanation. It does not stop the
	 * steps that are still running.
	 */
	private static final long GIVE_UP_MS= 120_000;

	KioskCardPayment(Activity activity, Listener listener)
	{
		this.activity= activity;
		this.listener= listener;
	}

	void start() throws Exception
	{
		fursFiscalData= GPersistentFursData.Get("createInvoice");

		IFinishingOperation operation= new FinishingProcedureFactory().kioskCardFlow(
				activity,
				KioskCart.cursor(),
				fursFiscalData,
				KioskSettings.cardWithoutTerminal(),
				(params, model) -> onPaid(),
				(params, model) -> sendToKitchen(),
				(params, model) -> printRacun(model),
				KioskCart::clear,
				e -> end(KioskPrinting.reason(e),
						"Račun ni bil izdan: " + KioskPrinting.reason(e)));

		HashMap<String, String> params= new HashMap<>();
		params.put("paymentMethod", EllyPaySettings.triggerMethod());
		operation.Execute(params, null);
	}

	private void onPaid()
	{
		listener.onPaid();
		main.postDelayed(() ->
				end("Račun ni bil natisnjen.", "Račun ni bil izdan do konca."), GIVE_UP_MS);
	}

	private void sendToKitchen()
	{
		number= KioskNarocilo.next(KioskSettings.numberRange(), "kioskcfg_last_number");
		KioskNarocilo.commit("kioskcfg_last_number", number);

		Exception last= null;
		for (int attempt= 0; attempt < KITCHEN_ATTEMPTS; attempt++)
		{
			try
			{
				KioskNarocilo.upload(number, true, EllyPaySettings.triggerMethod());
				return;
			}
			catch (Exception e)
			{
				last= e;

				try { Thread.sleep(2_000); } catch (InterruptedException ignored)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		kitchenProblem= "Naročilo ni bilo poslano v kuhinjo: " + KioskPrinting.reason(last);
	}

	/**
	 * Prints the receipt, records the original as printed, then prints the order
	 * confirmation. Runs on the UI thread.
	 */
	private void printRacun(OrderViewModel model)
	{
		activity.runOnUiThread(() ->
		{
			if (!PrinterAvailability.isReady())
			{
				end("Tiskalnik ni izbran (Nastavitve > Tiskalniki).", kitchenProblem);
				return;
			}

			ArrayList<String> racun;
			try
			{
				racun= new RacunFormatter(fursFiscalData, 32).Format(model);

				if (model.getEllySlip() != null && !model.getEllySlip().isEmpty())
					racun.add(model.getEllySlip());
			}
			catch (Exception e)
			{
				end(KioskPrinting.reason(e), kitchenProblem);
				return;
			}

			BackgroundPrint.go(activity, racun, () ->
			{
				recordOriginalPrinted(model);
				printNarocilo(model);
			},
					e -> end(KioskPrinting.reason(e), kitchenProblem));
		});
	}

	/** Prints the order confirmation; it says so when the order did not reach the kitchen. */
	private void printNarocilo(OrderViewModel model)
	{
		ArrayList<String> narocilo;
		try
		{
			narocilo= KioskConfirmation.forOrder(number, model, true, kitchenProblem == null);
		}
		catch (Exception e)
		{
			end(slipFailed(e), kitchenProblem);
			return;
		}

		BackgroundPrint.go(activity, narocilo,
				() -> end(null, kitchenProblem),
				e -> end(slipFailed(e), kitchenProblem));
	}

	private static String slipFailed(Exception e)
	{
		return "Potrdila naročila ni bilo mogoče natisniti: " + KioskPrinting.reason(e);
	}

	private void recordOriginalPrinted(OrderViewModel model)
	{
		try
		{
			OrderStore store= OrderStore.Factory.getStore(activity.getApplicationContext());
			if (model.getId() != null)
				store.recordPrint(model.getId(),
						model.getStevilkaKopije() == null ? 0 : model.getStevilkaKopije());

			model.increaseStevilkaKopije();
			store.updateOrder(model);
		}
		catch (Exception ignored) { }
	}

	private void end(String receiptProblem, String kitchenProblem)
	{
		if (!done.compareAndSet(false, true)) return;
		main.removeCallbacksAndMessages(null);

		activity.runOnUiThread(() -> listener.onDone(number, receiptProblem, kitchenProblem));
	}
}
