// A small stand-in for the platform class of the same name, written for this project.
package weblogic.rmi.extensions;

/**
 * Thrown when no disconnect monitor can watch the given remote object.
 */
public class DisconnectMonitorUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public DisconnectMonitorUnavailableException(String message) {
        super(message);
    }
}
