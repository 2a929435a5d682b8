package si.valrinia.POS_local.printing.printer.sunmi;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.WriterException;

import java.util.ArrayList;

import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;
import si.valrinia.POS_local.printing.printer.FursQrCodeRenderer;
import si.valrinia.POS_local.printing.printer.UpnQrCode;
import si.valrinia.POS_local.printing.printer.UpnQrCodeRenderer;

/**
 * Prints to the Sunmi device's internal printer.
 *
 * <p>Takes the same pre-formatted text lines as the other printers and prints them with plain
 * commands: images, text, alignment, a tall text toggle and line feeds.</p>
 * <ul>
 *   <li>The signature line prints the signature image.</li>
 *   <li>The FURS and UPN codes are printed as QR code images.</li>
 *   <li>Lines wrapped in the tall or centre tags are enlarged or centred, the rest print normally.</li>
 * </ul>
 */
public final class SunmiPrinter {
	private static final String TAG = "SunmiPrinter";

	private static final int LEFT = 0;
	private static final int CENTRE = 1;
	private static final int RIGHT = 2;

	/**
	 * TALL_OFF must follow every TALL_ON, or every later line stays tall until the next reset.
	 */
	private static final byte[] TALL_ON = {0x1B, 0x21, 0x10};
	private static final byte[] TALL_OFF = {0x1B, 0x21, 0x00};

	/** Tags around a line that is printed in double height. */
	private static final String TALL_OPEN = "{!{!{";
	private static final String TALL_CLOSE = "}!}!}";

	private static final String CENTRE_OPEN = "{C{C{";
	private static final String CENTRE_CLOSE = "}C}C}";

	/**
	 * Blank feed lines left under each job.
	 */
	private static final int FEED_LINES = 3;

	private static final SunmiPrinter INSTANCE = new SunmiPrinter();

	private SunmiPrinter() {
	}

	public static SunmiPrinter getInstance() {
		return INSTANCE;
	}

	public void openConnection() throws Exception {
		available();
		SunmiPrinterService.getInstance().initialise();
	}

	public boolean isConnected() {
		return SunmiPrinterService.getInstance().isReady();
	}

	private static void available() throws Exception {
		if (!SunmiPrinterService.isPresent()) {
			throw new Exception(
					"Ta naprava nima tiskalnika SUNMI. Izberite drug tip tiskalnika v nastavitvah.");
		}
	}

	/**
	 * Resets before the first line so alignment or mode left by an earlier job does not carry
	 * over, including a tall mode left on when a print failed.
	 */
	public void printLines(ArrayList<String> sporocila) throws Exception {
		available();

		SunmiPrinterService service = SunmiPrinterService.getInstance();
		service.initialise();

		for (String sporocilo : sporocila) {
			print(service, sporocilo);
		}

		// Resets again so the alignment and mode of the last line are cleared before the feed.
		service.initialise();
		service.lineWrap(FEED_LINES);
	}

	private void print(SunmiPrinterService service, String sporocilo) throws Exception {
		// Checks run in a fixed order and the first match wins, so each line gets only one
		// treatment.
		if (SignatureLine.isIn(sporocilo)) {
			picture(service, SignatureLine.read(sporocilo), "podpis");
			return;
		}

		// The FURS code, printed as an image.
		String fursData = FursQrCodeRenderer.contentOf(sporocilo);
		if (fursData != null) {
			qrCode(service, fursData);
			return;
		}

		// The UPN code, printed as an image; a code that cannot be drawn is skipped.
		String upnData = UpnQrCode.contentOf(sporocilo);
		if (upnData != null) {
			try {
				picture(service, UpnQrCodeRenderer.render(upnData), "UPN QR");
			} catch (WriterException e) {
				Log.w(TAG, "UPN QR could not be drawn: " + e.getMessage());
			}
			return;
		}

		// Tall lines are always left-aligned, since alignment persists from the previous line.
		if (wrapped(sporocilo, TALL_OPEN, TALL_CLOSE)) {
			service.setAlignment(LEFT);
			service.sendRaw(TALL_ON);
			service.printText(unwrap(sporocilo, TALL_OPEN, TALL_CLOSE) + "\n");
			service.sendRaw(TALL_OFF);
			return;
		}

		if (wrapped(sporocilo, CENTRE_OPEN, CENTRE_CLOSE)) {
			service.setAlignment(CENTRE);
			service.printText(unwrap(sporocilo, CENTRE_OPEN, CENTRE_CLOSE) + "\n");
			return;
		}

		// A leading space means the line is aligned to the right margin.
		service.setAlignment(sporocilo.startsWith(" ") ? RIGHT : LEFT);
		service.printText(sporocilo + "\n");
	}

	private void qrCode(SunmiPrinterService service, String data) throws Exception {
		Bitmap qr;
		try {
			qr = FursQrCodeRenderer.render(data);
		} catch (WriterException e) {
			// A FURS code that cannot be drawn stops the whole job, unlike a UPN code, which is
			// skipped.
			throw new Exception("Napaka pri tiskanju QR kode.", e);
		}
		picture(service, qr, "QR koda");
	}

	private void picture(SunmiPrinterService service, Bitmap picture, String what) throws Exception {
		// A missing bitmap is logged and skipped, not thrown, so the rest of the job still prints.
		if (picture == null) {
			Log.w(TAG, "Nothing to print for " + what);
			return;
		}
		service.setAlignment(CENTRE);
		service.printBitmap(picture);
	}

	private static boolean wrapped(String sporocilo, String open, String close) {
		return sporocilo.startsWith(open) && sporocilo.endsWith(close);
	}

	private static String unwrap(String sporocilo, String open, String close) {
		// Strips five characters from each end: "{!{!{SUM}!}!}" becomes "SUM".
		return sporocilo.substring(open.length(), sporocilo.length() - close.length());
	}
}
