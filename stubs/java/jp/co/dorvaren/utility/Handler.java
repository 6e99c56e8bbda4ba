// Stands in for the OHQ library's jp.co.dorvaren.utility.Handler (outside code): an android.os.Handler
// bound to the looper it is given.
package jp.co.dorvaren.utility;

import android.os.Looper;

public class Handler extends android.os.Handler {
    public Handler(Looper looper) {
        super(looper);
    }
}
