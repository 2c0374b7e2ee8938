// A small stand-in for the platform class of the same name, written for this project.
package weblogic.rmi.extensions;

import java.util.EventListener;

/**
 * Called once when a monitored remote object is found to be disconnected.
 */
public interface DisconnectListener extends EventListener {

    void onDisconnect(DisconnectEvent event);
}
