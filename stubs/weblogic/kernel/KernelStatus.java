// Small stand-in for the platform class weblogic.kernel.KernelStatus,
// written for this project.
package weblogic.kernel;

/**
 * Kernel facts the client needs: here only the path of the tunnelling
 * servlets.
 */
public final class KernelStatus {

    private KernelStatus() {
    }

    /**
     * The URL path of the tunnelling servlet at the given servlet path: the
     * path with a leading "/" (no host, no port; the caller builds the URL).
     */
    public static String getTunellingURL(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }
}
