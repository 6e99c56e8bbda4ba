package com.dordavio.plugin.omron.model.system;

import android.content.Context;

/** The plugin writes no result files; init is its start-up call and has nothing to set up. */
public class ExportResultFileManager {
    /**
     * context is ignored; calling this any number of times does nothing.
     */
    public static void init(Context context) {
    }
}
