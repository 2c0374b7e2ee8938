// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea;

import java.io.DataOutput;
import java.io.IOException;

/**
 * What a WorkContext writes its fields to: DataOutput plus narrow strings and nested contexts.
 */
public interface WorkContextOutput extends DataOutput {

    void writeASCII(String s) throws IOException;

    /** Writes the context's class name followed by what its writeContext writes. */
    void writeContext(WorkContext ctx) throws IOException;
}
