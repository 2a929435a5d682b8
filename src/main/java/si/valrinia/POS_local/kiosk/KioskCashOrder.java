package si.valrinia.POS_local.kiosk;

import android.app.Activity;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;

/**
 * A cash kiosk order: take the next order number, upload the order with payment
 * {@code "Gotovina"}, and print nothing here. The number is committed only after the upload
 * succeeded.
 */
final class KioskCashOrder
{
	interface Listener
	{
		void onSent(int number, OrderViewModel model);

		void onFailed(Exception e);
	}

	private KioskCashOrder() {}

	static void send(Activity activity, Listener listener)
	{
		ApplicationStatusDisplayer.prosimoPocakajte(activity, "Pošiljam naročilo");

		new Thread(() ->
		{
			int number;
			OrderViewModel model;
			try
			{
				number= KioskNarocilo.next(KioskSettings.numberRange(), "kioskcfg_last_number");
				model= KioskNarocilo.upload(number, false, "Gotovina");
				KioskNarocilo.commit("kioskcfg_last_number", number);
			}
			catch (Exception e)
			{
				activity.runOnUiThread(() ->
				{
					ApplicationStatusDisplayer.progressClose();
					listener.onFailed(e);
				});
				return;
			}

			activity.runOnUiThread(() ->
			{
				ApplicationStatusDisplayer.progressClose();
				listener.onSent(number, model);
			});
		}).start();
	}
}
