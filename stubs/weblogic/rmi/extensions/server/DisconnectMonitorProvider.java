// A small stand-in for the platform class of the same name, written for this project.
package weblogic.rmi.extensions.server;

import java.rmi.Remote;

import weblogic.rmi.extensions.DisconnectListener;

/**
 * A service that can watch some kinds of remote objects. Both methods return false when this
 * provider cannot watch the given remote object.
 */
public interface DisconnectMonitorProvider {

    boolean addDisconnectListener(Remote remoteObject, DisconnectListener listener);

    boolean removeDisconnectListener(Remote remoteObject, DisconnectListener listener);
}
