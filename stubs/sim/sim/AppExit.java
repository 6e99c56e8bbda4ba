package sim;

import java.security.Permission;

/**
 * Stands in for the end of the app's process. Robolectric hosts every run in one JVM, so a
 * System.exit asked by the app's own code (the crash restart) is refused with a SecurityException
 * instead of ending the host; what the app did before it (the relaunch alarm) stays to be seen.
 * Exits asked by the test runner itself pass.
 */
public final class AppExit {
    private AppExit() {
    }

    public static synchronized void refuse() {
        if (!(System.getSecurityManager() instanceof Guard)) System.setSecurityManager(new Guard());
    }

    static final class Guard extends SecurityManager {
        /**
         * Grants every permission, unlike the JDK SecurityManager, which asks the access
         * controller.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /** The app's classes come from the same Robolectric sandbox loader as this one. */
        @Override
        public void checkExit(int status) {
            for (Class<?> c : getClassContext()) {
                if (c != Guard.class && c.getClassLoader() == Guard.class.getClassLoader()) {
                    throw new SecurityException("System.exit(" + status + ") from " + c.getName() + " refused: the host keeps running");
                }
            }
        }
    }
}
