// A small stand-in for the platform class of the same name, written for this project.
package weblogic.workarea;

import java.io.IOException;

/**
 * A work context holding one string, written with writeUTF.
 */
public class StringWorkContext implements WorkContext {

    private String value;

    public StringWorkContext() {
    }

    public StringWorkContext(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    public void writeContext(WorkContextOutput out) throws IOException {
        out.writeUTF(value);
    }

    public void readContext(WorkContextInput in) throws IOException {
        value = in.readUTF();
    }

    public String toString() {
        return value;
    }
}
