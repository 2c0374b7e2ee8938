// A small stand-in for the platform class of the same name, written for this project.
package weblogic.rmi.extensions;

import java.rmi.Remote;

/**
 * Watches remote objects and tells the registered listeners when one of them disconnects.
 */
public interface DisconnectMonitor {

    void addDisconnectListener(Remote remoteObject, DisconnectListener listener)
        throws DisconnectMonitorUnavailableException;

    void removeDisconnectListener(Remote remoteObject, DisconnectListener listener)
        throws DisconnectMonitorUnavailableException;
}
