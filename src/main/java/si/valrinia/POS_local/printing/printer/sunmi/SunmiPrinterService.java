package si.valrinia.POS_local.printing.printer.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import si.valrinia.POS_local.GGlobals;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The bind and access to the Sunmi printer service.
 */
public final class SunmiPrinterService {
	private static final String TAG = "SunmiPrinter";

	private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
	private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

	/**
	 * How long a caller waits for the binding to come up before reporting the printer as not ready.
	 */
	private static final long BIND_TIMEOUT_MS = 5000;

	private static final SunmiPrinterService INSTANCE = new SunmiPrinterService();

	private IWoyouService service;
	private boolean binding;

	private SunmiPrinterService() {
	}

	public static SunmiPrinterService getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the device offers a Sunmi printer service to bind to.
	 */
	public static boolean isPresent() {
		Context context = GGlobals.APPLICATION_CONTEXT;
		if (context == null) {
			return false;
		}
		try {
			Intent intent = new Intent(SERVICE_ACTION);
			intent.setPackage(SERVICE_PACKAGE);
			return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
		} catch (Exception e) {
			Log.w(TAG, "Could not ask for the printer service: " + e.getMessage());
			return false;
		}
	}

	public synchronized boolean isReady() {
		return service != null;
	}

	/**
	 * Starts binding the printer service. Returns straight away; the binding comes up in the
	 * background and {@link #awaitService()} picks it up once it does.
	 */
	public void bind() {
		Context context = GGlobals.APPLICATION_CONTEXT;
		// Before the context is set this does nothing, and awaitService then waits out the full
		// timeout.
		if (context == null) {
			return;
		}
		synchronized (this) {
			// Only one bind runs at a time; connect, disconnect or failedToBind clears the flag.
			if (service != null || binding) {
				return;
			}
			binding = true;
		}
		// bindService runs outside the lock, so the connection callbacks, which take the same
		// lock, are not held up.
		try {
			Intent intent = new Intent(SERVICE_ACTION);
			intent.setPackage(SERVICE_PACKAGE);
			// The application context keeps the binding independent of any activity's lifetime.
			boolean started = context.getApplicationContext().bindService(
					intent, connection, Context.BIND_AUTO_CREATE);
			if (!started) {
				failedToBind("bindService was refused");
			}
		} catch (Exception e) {
			failedToBind(e.getMessage());
		}
	}

	/**
	 * Returns the bound service, binding it first if it is not bound, and waits for it up to
	 * {@link #BIND_TIMEOUT_MS}. If the service went away, this binds it again.
	 */
	public IWoyouService awaitService() throws Exception {
		synchronized (this) {
			if (service != null) {
				return service;
			}
		}
		bind();
		// The deadline is fixed once, so a waiter woken at 1200 ms waits at most 3800 ms more.
		long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS;
		synchronized (this) {
			// A wake from failedToBind or a disconnect leaves service null, so the waiter keeps
			// waiting until the deadline; a refused bind still costs the full 5000 ms.
			while (service == null) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					break;
				}
				wait(remaining);
			}
			if (service != null) {
				return service;
			}
		}
		// After a timeout, presence is checked again only to choose the message.
		throw new Exception(isPresent()
				? "Tiskalnik SUNMI se ne odziva. Poskusite znova ali ponovno zaženite napravo."
				: "Ta naprava nima tiskalnika SUNMI.");
	}

	/**
	 * Sends raw bytes to the printer.
	 */
	public void sendRaw(byte[] bytes) throws Exception {
		// Every command goes through awaitService, so any call can block for up to BIND_TIMEOUT_MS
		// after the service drops.
		awaitService().sendRAWData(bytes, null);
	}

	/**
	 * Prints text.
	 */
	public void printText(String text) throws Exception {
		awaitService().printText(text, null);
	}

	/**
	 * Aligns everything printed from here on.
	 *
	 * @param alignment 0 left, 1 centre, 2 right
	 */
	public void setAlignment(int alignment) throws Exception {
		awaitService().setAlignment(alignment, null);
	}

	/**
	 * Prints a picture.
	 */
	public void printBitmap(Bitmap bitmap) throws Exception {
		awaitService().printBitmap(bitmap, null);
	}

	/**
	 * Feeds a number of blank lines.
	 */
	public void lineWrap(int lines) throws Exception {
		awaitService().lineWrap(lines, null);
	}

	/**
	 * Resets the printer.
	 */
	public void initialise() throws Exception {
		awaitService().printerInit(null);
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (SunmiPrinterService.this) {
				service = IWoyouService.Stub.asInterface(binder);
				binding = false;
				// Wakes callers waiting in awaitService.
				SunmiPrinterService.this.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The next bind() call brings the service back.
			synchronized (SunmiPrinterService.this) {
				service = null;
				binding = false;
				SunmiPrinterService.this.notifyAll();
			}
		}
	};

	private void failedToBind(String reason) {
		Log.w(TAG, "Could not bind the printer service: " + reason);
		synchronized (this) {
			binding = false;
			notifyAll();
		}
	}
}
