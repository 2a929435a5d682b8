/*
 * Provides one shared Gson that writes Date fields as UTC ISO-8601 text with milliseconds and a
 * literal Z; all other types use Gson's default serialization.
 */
package si.valrinia.POS_local.ellypos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * JSON for the EllyPOS requests. Dates are written as ISO-8601 in UTC, e.g.
 * "2024-05-01T10:15:30.000Z".
 */
public final class JsonService {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe, and the shared Gson may be used from several threads.
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
                // Without UTC, the fixed 'Z' suffix would mislabel local time; for example,
                // 12:15:30 in UTC+2 is written as 10:15:30.000Z.
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new JsonPrimitive(iso.format(date));
            })
            .create();

    private JsonService() { }

    public static String serializeObject(Object object) {
        return GSON.toJson(object);
    }
}
