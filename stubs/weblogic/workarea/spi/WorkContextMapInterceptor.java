// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea.spi;

import java.io.IOException;

import weblogic.workarea.WorkContextInput;
import weblogic.workarea.WorkContextOutput;

/**
 * Moves the thread's work contexts to and from the wire. The format on both directions is:
 * writeInt(count), then per context writeASCII(key) and writeContext(context).
 */
public interface WorkContextMapInterceptor {

    /** Propagation mode of remote (RMI/IIOP) calls: the one remote calls pass to sendRequest. */
    int PROPAGATION_RMI = 4;

    /**
     * Writes the thread's contexts that go with the given propagation mode (a mask); every context
     * in the map goes with remote calls.
     */
    void sendRequest(WorkContextOutput out, int propagationMode) throws IOException;

    /**
     * Reads the contexts a reply carries back into the thread's map; null means the reply carried
     * none, and the map is left as it is.
     */
    void receiveResponse(WorkContextInput in) throws IOException;
}
