package si.valrinia.POS_local.common;

import com.google.gson.Gson;

/** The one Gson instance the app serialises its models with. */
public class GsonProvider {

    private static final Gson GSON = new Gson();

    public static Gson get() {
        return GSON;
    }
}
