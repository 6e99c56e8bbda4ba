package com.dordavio.plugin.omron.model.system;

import android.content.Context;

/** The plugin keeps no history; init is its start-up call and has nothing to set up. */
public class HistoryManager {
    /**
     * Empty body: context is neither used nor kept.
     */
    public static void init(Context context) {
    }
}
