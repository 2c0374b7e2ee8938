// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea;

import java.io.IOException;

/**
 * A value carried with calls in the thread's WorkContextMap. An implementation needs a public
 * no-arg constructor: the receiving side creates it by class name and then calls readContext,
 * which must read exactly what writeContext wrote, in the same order.
 */
public interface WorkContext {

    void writeContext(WorkContextOutput out) throws IOException;

    void readContext(WorkContextInput in) throws IOException;
}
