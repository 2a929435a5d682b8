package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Table index → name and colour, kept as one JSON map under TABLE_IDX_TO_TABLE_NAME2 (backed up as
 * table_names.json).
 */
public class PersistentTableIdxToTableParams {
    private static final String KEY = "TABLE_IDX_TO_TABLE_NAME2";

    private HashMap<String, TableParams> load() {
        String json = GPersistentString.Get(KEY);
        HashMap<String, TableParams> map = json.isEmpty() ? null
                : GsonProvider.get().fromJson(json, new TypeToken<HashMap<String, TableParams>>(){}.getType());
        return map == null ? new HashMap<>() : map;
    }

    public boolean Contains(String idx) {
        return load().containsKey(idx);
    }

    /** Null for a table that was never named. */
    public TableParams Get(String idx) {
        return load().get(idx);
    }

    public void Set(String idx, TableParams params) {
        HashMap<String, TableParams> map = load();
        map.put(idx, params);
        GPersistentString.Set(KEY, GsonProvider.get().toJson(map));
    }
}
