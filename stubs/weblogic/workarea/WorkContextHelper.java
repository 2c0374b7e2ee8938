// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.workarea.spi.WorkContextMapInterceptor;

/**
 * Gives the per-thread work context map and the interceptor that sends it with remote calls.
 */
public final class WorkContextHelper {

    /** The name the map is bound under in java:comp. */
    public static final String JNDI_NAME = "WorkContextMap";

    private static final WorkContextHelper helper = new WorkContextHelper();

    private final ThreadMap map = new ThreadMap();

    private WorkContextHelper() {
    }

    public static WorkContextHelper getWorkContextHelper() {
        return helper;
    }

    /**
     * Binds the map in the given (java:comp) context. The one bound object is a view of the
     * calling thread's contexts.
     */
    public static void bind(Context ctx) throws NamingException {
        ctx.bind(JNDI_NAME, helper.map);
    }

    /**
     * The interceptor for outgoing requests, or null when the thread has no contexts to send.
     */
    public WorkContextMapInterceptor getLocalInterceptor() {
        return map.isEmpty() ? null : map;
    }

    /**
     * The interceptor for the thread's map, whether or not it holds contexts.
     */
    public WorkContextMapInterceptor getInterceptor() {
        return map;
    }

    /**
     * The map and its interceptor: one object whose state is the calling thread's contexts.
     */
    private static final class ThreadMap implements WorkContextMap, WorkContextMapInterceptor {

        private final ThreadLocal<Map<String, WorkContext>> contexts =
            new ThreadLocal<Map<String, WorkContext>>();

        /**
         * The thread's map; a thread that never put a context gets an empty one that is not
         * kept, so reading does not create a map for every thread that makes a call.
         */
        private Map<String, WorkContext> map(boolean create) {
            Map<String, WorkContext> m = contexts.get();
            if (m == null) {
                m = new LinkedHashMap<String, WorkContext>();
                if (create) {
                    contexts.set(m);
                }
            }
            return m;
        }

        public WorkContext put(String key, WorkContext ctx) {
            if (key == null || ctx == null) {
                throw new IllegalArgumentException("null key or context");
            }
            return map(true).put(key, ctx);
        }

        public WorkContext get(String key) {
            return map(false).get(key);
        }

        public WorkContext remove(String key) {
            return map(false).remove(key);
        }

        public boolean isEmpty() {
            return map(false).isEmpty();
        }

        public Iterator<String> keys() {
            return new ArrayList<String>(map(false).keySet()).iterator();
        }

        public void sendRequest(WorkContextOutput out, int propagationMode) throws IOException {
            Map<String, WorkContext> m = map(false);
            if ((propagationMode & PROPAGATION_RMI) == 0) {
                out.writeInt(0);
                return;
            }
            out.writeInt(m.size());
            for (Map.Entry<String, WorkContext> e : m.entrySet()) {
                out.writeASCII(e.getKey());
                out.writeContext(e.getValue());
            }
        }

        public void receiveResponse(WorkContextInput in) throws IOException {
            if (in == null) {
                return;
            }
            int count = in.readInt();
            Map<String, WorkContext> m = map(true);
            for (int i = 0; i < count; i++) {
                String key = in.readASCII();
                try {
                    m.put(key, in.readContext());
                } catch (ClassNotFoundException cnfe) {
                    throw (IOException) new IOException("Cannot read work context " + key).initCause(cnfe);
                }
            }
        }

        public String toString() {
            return "WorkContextMap" + map(false).keySet();
        }
    }
}
