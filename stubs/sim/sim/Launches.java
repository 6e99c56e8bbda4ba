package sim;

import org.apache.cordova.CordovaActivity;
import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side (no stand-in): launches activities through {@link Start#launch()} and, after the test,
 * destroys their Cordova views, which ends each page-load timer; a timer left running would show
 * Cordova's load-error dialog in whatever test runs 20 s later.
 */
public class Launches extends ExternalResource {
    private final List<CordovaActivity> launched = new ArrayList<>();

    public CordovaActivity launch() {
        CordovaActivity activity = Start.launch();
        launched.add(activity);
        return activity;
    }

    @Override
    protected void after() {
        for (CordovaActivity a : launched) Cordova.appView(a).handleDestroy();
    }
}
