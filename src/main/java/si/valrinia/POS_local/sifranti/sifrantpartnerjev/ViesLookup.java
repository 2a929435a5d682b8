package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks a partner up in VIES by its taxpayer number.
 *
 * VIES answers whether a taxpayer number belongs to a VAT payer and, unless
 * the taxpayer hides them, the name and address. The search needs the
 * internet.
 */
public class ViesLookup {

    /** A company after the service found it. */
    public static class Company {
        public final String name;
        public final String street;
        public final String postCode;
        public final String city;

        Company(String name, String street, String postCode, String city) {
            this.name = name;
            this.street = street;
            this.postCode = postCode;
            this.city = city;
        }
    }

    /** Where the answer went. Both calls come back on the main thread. */
    public interface OnAnswer {
        void found(Company company);
        void failed(String why);
    }

    /**
     * One client is shared by every lookup.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private static final String URL = "https://ec.europa.eu/taxation_customs/vies/rest-api/ms/SI/vat/";

    private static final int LENGTH = 8;

    public static void lookup(String taxNumber, final OnAnswer answer) {
        // A null number becomes empty and fails the length check below. "SI 1234-5678" becomes
        // "12345678".
        String digits = (taxNumber == null) ? "" : taxNumber.replaceAll("[^0-9]", "");

        // This failure is reported at once on the caller's thread, before any request is made.
        // Every later answer is posted to the main thread.
        if (digits.length() != LENGTH) {
            answer.failed("Davčna številka mora imeti 8 številk.");
            return;
        }

        Request request = new Request.Builder().url(URL + digits).build();

        // The call runs off the main thread. Each result below reaches the listener through
        // mainThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                say(answer, unreachable(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any reply that is not a JSON object, or has fields of the wrong type, ends as
                // this one failure. The response is closed on every path.
                try {
                    read(response, answer);
                } catch (Exception e) {
                    say(answer, "Odgovora VIES ni bilo mogoče prebrati.");
                } finally {
                    response.close();
                }
            }
        });
    }

    // Only the fields this form can hold are taken; any others in the reply
    // are ignored.

    private static void read(Response response, OnAnswer answer) throws IOException {
        if (!(response.isSuccessful())) {
            say(answer, "VIES je vrnil napako (" + response.code() + ").");
            return;
        }

        JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();

        // A reply without isValid counts as not registered.
        if (!(reply.has("isValid") && reply.get("isValid").getAsBoolean())) {
            say(answer, "Ta davčna številka ni v registru zavezancev za DDV.");
            return;
        }

        String name = string(reply, "name");

        // "---" stands for a name the taxpayer keeps hidden, the same as no name.
        if (name.isEmpty() || "---".equals(name)) {
            say(answer, "Zavezanec obstaja, a podatki niso javno objavljeni.");
            return;
        }

        Address address = parseAddress(string(reply, "address"));
        final Company company = new Company(name, address.street, address.postCode, address.city);

        mainThread.post(new Runnable() {
            @Override
            public void run() {
                answer.found(company);
            }
        });
    }

    /**
     * Says why VIES could not be reached. A certificate problem anywhere in
     * the chain of causes is reported as such.
     */
    private static String unreachable(IOException e) {
        // An SSL error wrapped in another exception is still found. It is checked before a timeout
        // or an unknown host.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException)
                return "Povezava z VIES ni varna (certifikat strežnika ni bil sprejet).";
        }

        if (e instanceof SocketTimeoutException)
            return "VIES se ni odzval pravočasno. Poskusite znova.";

        if (e instanceof UnknownHostException)
            return "Strežnika VIES ni bilo mogoče najti. Preverite internetno povezavo.";

        return "Do VIES ni bilo mogoče dostopati. Preverite internetno povezavo.";
    }

    private static void say(final OnAnswer answer, final String why) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                answer.failed(why);
            }
        });
    }

    private static String string(JsonObject reply, String key) {
        // A missing key or a JSON null gives "". Values are trimmed, so callers never get null.
        if (!(reply.has(key)) || reply.get(key).isJsonNull())
            return "";

        return reply.get(key).getAsString().trim();
    }

    /**
     * VIES reports the address as one block of text, in the Slovene layout
     * {@code Ulica 123}, {@code 1000 Ljubljana}.
     *
     * Nothing is thrown away: what could not be made out as a postal code and
     * a city stays in the street or the city as it came.
     */
    static Address parseAddress(String raw) {
        Address address = new Address();

        // Null, blank or "---" leaves all three parts empty.
        if (raw == null || raw.trim().isEmpty() || "---".equals(raw.trim()))
            return address;

        // Split at line breaks and commas; the last part should hold the
        // postal code and the city.
        String[] blocks = raw.split("[\\n,]");
        Pattern city = Pattern.compile("^(\\d{4})\\s+(.+)$");

        if (2 <= blocks.length) {
            StringBuilder street = new StringBuilder();
            for (int i = 0; i < blocks.length - 1; i++) {
                String part = blocks[i].trim();
                if (part.isEmpty())
                    continue;
                if (street.length() > 0)
                    street.append(", ");
                street.append(part);
            }
            address.street = street.toString();

            String last = blocks[blocks.length - 1].trim();
            Matcher matcher = city.matcher(last);

            if (matcher.matches()) {
                address.postCode = matcher.group(1);
                address.city = matcher.group(2);
            } else {
                // Without a leading four-digit code, the whole last part goes to the city and the
                // postal code stays empty.
                address.city = last;
            }
        } else {
            // No separators at all: search for the postal code inside the line.
            Pattern inline = Pattern.compile("^(.+?)\\s+(\\d{4})\\s+(.+)$");
            Matcher matcher = inline.matcher(raw.trim());

            if (matcher.matches()) {
                address.street = matcher.group(1).trim();
                address.postCode = matcher.group(2);
                address.city = matcher.group(3).trim();
            } else {
                // Nothing could be made out of it: the whole block goes to
                // the street, for it to be corrected by hand.
                address.street = raw.trim();
            }
        }

        return address;
    }

    static class Address {
        /**
         * Empty defaults keep every Company field non-null.
         */
        String street = "";
        String postCode = "";
        String city = "";
    }
}
