// A small stand-in for the platform class of the same name, written for this project.
package weblogic.rmi.extensions;

import java.rmi.Remote;
import java.util.EventObject;

/**
 * Tells a DisconnectListener that the remote object it watched can no longer be reached.
 */
public class DisconnectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public DisconnectEvent(Remote remote) {
        super(remote);
    }

    /**
     * The remote object that was disconnected (the event's source).
     */
    public Remote getRemote() {
        return (Remote) getSource();
    }
}
