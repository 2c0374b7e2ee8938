// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea;

import java.util.Iterator;

/**
 * The calling thread's work contexts by key. The contexts put here are sent with the thread's
 * outgoing remote calls, and contexts a reply carries back are put here.
 */
public interface WorkContextMap {

    /** Returns the context the key held before, or null. */
    WorkContext put(String key, WorkContext ctx);

    WorkContext get(String key);

    /** Returns the context the key held, or null. */
    WorkContext remove(String key);

    boolean isEmpty();

    /** The keys of the calling thread's contexts (a snapshot). */
    Iterator<String> keys();
}
