package sim;

/** Test side of the page: the plain string of a plugin's first answer, as JavaScript's callback gets it. */
public final class Answer {
    private Answer() {
    }

    public static String of(Cordova.Callback cb, long timeoutMs) {
        cb.await(1, timeoutMs);
        return cb.results.get(0).getStrMessage();
    }
}
