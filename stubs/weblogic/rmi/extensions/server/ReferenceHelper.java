// Small stand-in for the platform class weblogic.rmi.extensions.server.ReferenceHelper,
// written for this project.
package weblogic.rmi.extensions.server;

/**
 * The process-wide helper for remote references; the client installs its implementation at
 * start-up.
 */
public abstract class ReferenceHelper {

    private static volatile ReferenceHelper helper;

    public static void setReferenceHelper(ReferenceHelper rh) {
        helper = rh;
    }

    /**
     * The installed helper, or null when none was set.
     */
    public static ReferenceHelper getReferenceHelper() {
        return helper;
    }
}
