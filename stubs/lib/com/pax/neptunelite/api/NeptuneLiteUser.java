// Stand-in for the PAX NeptuneLite entry point (a device SDK, not rebuilt): this build has no PAX device, so getDal refuses.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

public class NeptuneLiteUser {

    private static NeptuneLiteUser instance;

    public static synchronized NeptuneLiteUser getInstance() {
        if (instance == null) {
            instance = new NeptuneLiteUser();
        }
        return instance;
    }

    public IDAL getDal(Context context) throws Exception {
        throw new Exception("No PAX device");
    }
}
