package si.valrinia.POS_local.data.persistent;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

import si.valrinia.POS_local.common.GsonProvider;

/**
 * A map of texts kept as JSON under its own name (file and key as in {@link GPersistentString}),
 * such as the fields of the document header and footer.
 */
public class PersistentMap {

    public static synchronized Map<String, String> Get(String key)
    {
        String json = GPersistentString.Get(key);
        // An empty map until one has been stored; the order of the fields is kept.
        if (json.isEmpty())
            return new LinkedHashMap<>();
        Map<String, String> map = GsonProvider.get().fromJson(json, new TypeToken<LinkedHashMap<String, String>>(){}.getType());
        return map == null ? new LinkedHashMap<>() : map;
    }

    public static synchronized void Set(String key, Map<String, String> map)
    {
        GPersistentString.Set(key, GsonProvider.get().toJson(map));
    }
}
