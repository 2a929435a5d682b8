package si.valrinia.POS_local.kiosk;

/** Short texts about what went wrong, for guests and staff on the kiosk screens. */
final class KioskPrinting {

	private KioskPrinting() {
	}

	/** The exception's message, else its class name. */
	static String reason(Exception e) {
		if (e == null)
			return "Neznana napaka";
		return e.getMessage() == null || e.getMessage().trim().isEmpty()
			? e.getClass().getSimpleName() : e.getMessage();
	}
}
