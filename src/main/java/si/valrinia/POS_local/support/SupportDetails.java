/*
 * Assembles a plain-text block of "label: value" lines for a support e-mail. It covers the app
 * build, usage mode, fiscal registration, signing certificate, operator, business premise and
 * licence. text() calls one helper per field in a fixed order. Each helper catches its own
 * exceptions and returns the UNKNOWN placeholder, so one unreadable source never stops the rest of
 * the report. line() is the single formatter and turns null or blank values into that same
 * placeholder. Dates from preferences, the certificate and the licence all pass through day(), so
 * they print in one day.month.year form.
 */
package si.valrinia.POS_local.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.LicenceFile;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.AndroidStoragePCKS12Certificate;

/**
 * The device/registration details for a support report, gathered in one place:
 * the licence, the fiscal data and the like.
 */
public final class SupportDetails {
    /**
     * Placeholder printed for any value that is missing, blank or failed to load; line()
     * substitutes it for null and whitespace-only values.
     */
    private static final String UNKNOWN = "Ni podatka";

    /**
     * Output form for every date in the report, whatever its source.
     */
    private static final String DAY_PATTERN = "dd.MM.yyyy";
    /**
     * Input form of the licence date string, which is parsed strictly and then reprinted with
     * DAY_PATTERN.
     */
    private static final String LICENCE_PATTERN = "yyyy-MM-dd";

    /** The location type is shown as a single letter (1 is "A"); zero means none set. */
    private static final String PREMISE_TYPE = "business_premise_type_spinner_position";

    /** Saved as a long (milliseconds). */
    private static final String VALIDITY_DATE = "validity_date";

    private SupportDetails() { }

    /**
     * Builds a fresh report on each call without changing any stored state. The premise section
     * adds either one line or seven, depending on whether a location type is stored.
     */
    public static String text(Context context) {
        StringBuilder builder = new StringBuilder();
        line(builder, "Verzija aplikacije", BuildConfig.VERSION_NAME);
        line(builder, "Način uporabe", usageMode());

        // Fetched once and reused for four lines. When it is null, each of those lines passes an
        // empty string, which line() turns into the placeholder.
        FursFiscalData fursData = furs();
        line(builder, "Oznaka prostora",
                fursData == null ? "" : fursData.getBusinessPremiseId());
        line(builder, "Oznaka naprave",
                fursData == null ? "" : fursData.getElectronicDeviceId());
        line(builder, "Davčna številka",
                fursData == null ? "" : fursData.getTaxnum());
        line(builder, "Potek certifikata", certificateExpiry(context));
        line(builder, "Operater", operator());
        premise(context, builder);
        line(builder, "Zavezanec",
                fursData == null ? "" : (fursData.isDavcniZavezanec() ? "DA" : "NE"));
        line(builder, "Datum registracije", registrationDate(context));
        line(builder, "Veljavnost licence", licenceValidity());
        line(builder, "Funkcije licence", licenceModules());
        line(builder, "Aktivna", licenceActive());
        return builder.toString();
    }

    /** Read straight from storage; never throws. */
    private static FursFiscalData furs() {
        try {
            return GPersistentFursData.GetOrNull();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The business-premise data: either the location type as a letter, or the
     * full real-estate address when no type is set.
     */
    private static void premise(Context context, StringBuilder builder) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE);
            // Zero is both "no type chosen" and the default for an absent key, so both cases fall
            // through to the address lines.
            int type = prefs.getInt(PREMISE_TYPE, 0);
            if (type != 0) {
                // Offsets from 'A', so 1 prints "A", 2 prints "B" and 3 prints "C".
                line(builder, "Tip poslovnega prostora", String.valueOf((char) (type + 'A' - 1)));
                // A stored location type skips the address lines entirely.
                return;
            }
            line(builder, "Katastrska številka", prefs.getString("cadastral_number", ""));
            line(builder, "Številka zgradbe", prefs.getString("building_number", ""));
            line(builder, "Številka sekcije zgradbe", prefs.getString("building_section_number", ""));
            line(builder, "Ulica", prefs.getString("street", ""));
            line(builder, "Hišna številka", prefs.getString("house_number", ""));
            line(builder, "Mesto", prefs.getString("city", ""));
            line(builder, "Poštna številka", prefs.getString("postal_code", ""));
        } catch (Exception e) {
            // no premise data
        }
    }

    /** The day (not time) stored as the device's validity date. */
    private static String registrationDate(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE);
            // Needed because getLong would otherwise return the default 0 and print the epoch day
            // instead of the placeholder.
            if (!prefs.contains(VALIDITY_DATE)) {
                return UNKNOWN;
            }
            return day(new Date(prefs.getLong(VALIDITY_DATE, 0)));
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String certificateExpiry(Context context) {
        try {
            // The certificate is opened with the password kept in persistent storage. Any
            // exception while loading or reading it reports the placeholder instead of breaking
            // the report.
            String password = GPersistentString.Get("CERTIFICATE_PASSWORD");
            AndroidStoragePCKS12Certificate certificate = new AndroidStoragePCKS12Certificate(
                    GGlobals.IS_PRODUCTION,
                    context,
                    "fiscallization_certificate.crt",
                    password);
            Date expiry = certificate.getCertificateExpirationDate();
            return expiry == null ? UNKNOWN : day(expiry);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String licenceValidity() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(LICENCE_PATTERN, Locale.ROOT);
            // Strict parsing makes out-of-range fields, such as month 13, throw instead of rolling
            // over into the next year; the catch then yields the placeholder.
            formatter.setLenient(false);
            return day(formatter.parse(Licence.current().date));
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String licenceModules() {
        try {
            LicenceFile licence = Licence.current();
            // A licence that allows everything is reported as one word instead of listing each
            // module.
            if (licence.allowsEverything()) {
                return "vse";
            }
            StringBuilder builder = new StringBuilder();
            // Allowed keys are joined in enum declaration order with ", " between them; for
            // example, allowed keys a and b give "a, b".
            for (LicensedModule module : LicensedModule.values()) {
                if (licence.allows(module.key)) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(module.key);
                }
            }
            // No allowed module gives its own word, kept distinct from the placeholder used when
            // the licence can't be read.
            return builder.length() == 0 ? "nobena" : builder.toString();
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /** Separates an unreadable licence from a deactivated one. */
    private static String licenceActive() {
        try {
            // A false result prints the deactivated text, while an exception prints the
            // placeholder, so the report tells the two apart.
            return Licence.isActive() ? "da" : "ne - deaktivirana";
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String usageMode() {
        try {
            return Provisioning.keepsDataOnDevice() ? "Samostojno" : "Povezano z Birokratom";
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String operator() {
        try {
            // With no logged-in operator the placeholder is shown.
            return GGlobals.vpisaniOperater != null
                    ? GGlobals.vpisaniOperater.username
                    : UNKNOWN;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    private static String day(Date date) {
        // Uses a new formatter per call, since SimpleDateFormat is not thread-safe. It uses the
        // device's default time zone, so the printed day follows local time.
        return new SimpleDateFormat(DAY_PATTERN, Locale.ROOT).format(date);
    }

    private static void line(StringBuilder builder, String label, String value) {
        // Values are trimmed before printing, and null, empty or whitespace-only values all print
        // as the placeholder; for example, "  " prints as UNKNOWN.
        String shown = value == null || value.trim().isEmpty() ? UNKNOWN : value.trim();
        builder.append(label).append(": ").append(shown).append("\n");
    }
}
