// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea;

import java.io.DataInput;
import java.io.IOException;

/**
 * What a WorkContext reads its fields from: DataInput plus narrow strings and nested contexts.
 */
public interface WorkContextInput extends DataInput {

    /** Reads a string written with WorkContextOutput.writeASCII. */
    String readASCII() throws IOException;

    /** Reads a context written with WorkContextOutput.writeContext. */
    WorkContext readContext() throws IOException, ClassNotFoundException;
}
