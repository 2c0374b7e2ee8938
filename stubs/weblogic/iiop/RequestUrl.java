// A small stand-in for the platform class weblogic.iiop.RequestUrl, written for this project.
package weblogic.iiop;

/**
 * The request URL of the current thread: set it before making calls and
 * RequestUrlContextInterceptor sends it with each request; clear it when done.
 */
public final class RequestUrl {

    private static final ThreadLocal<String> URL = new ThreadLocal<String>();

    private RequestUrl() {
    }

    /**
     * Sets the current thread's request URL; null clears it.
     */
    public static void set(String url) {
        if (url == null) {
            URL.remove();
        } else {
            URL.set(url);
        }
    }

    /**
     * @return the current thread's request URL, or null when none is set
     */
    public static String get() {
        return URL.get();
    }

    public static void clear() {
        URL.remove();
    }
}
