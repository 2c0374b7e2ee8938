// A small stand-in for the platform class of the same name, written for this project.
package weblogic.rmi.extensions;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.rmi.extensions.server.DisconnectMonitorProvider;

/**
 * A DisconnectMonitor over every DisconnectMonitorProvider named in
 * META-INF/services/weblogic.rmi.extensions.server.DisconnectMonitorProvider. Each call is offered
 * to the providers in turn until one accepts it.
 */
public class DisconnectMonitorListImpl implements DisconnectMonitor {

    /** The name the monitor is bound under in java:comp. */
    public static final String JNDI_NAME = "DisconnectMonitor";

    private final List<DisconnectMonitorProvider> providers = new ArrayList<DisconnectMonitorProvider>();

    public DisconnectMonitorListImpl() {
        for (DisconnectMonitorProvider p : ServiceLoader.load(DisconnectMonitorProvider.class,
                DisconnectMonitorListImpl.class.getClassLoader())) {
            providers.add(p);
        }
    }

    /**
     * Binds a new monitor in the given (java:comp) context as "DisconnectMonitor".
     */
    public static void bindToJNDI(Context ctx) throws NamingException {
        ctx.bind(JNDI_NAME, new DisconnectMonitorListImpl());
    }

    public void addDisconnectListener(Remote remoteObject, DisconnectListener listener)
        throws DisconnectMonitorUnavailableException
    {
        for (DisconnectMonitorProvider p : providers) {
            if (p.addDisconnectListener(remoteObject, listener)) {
                return;
            }
        }
        throw new DisconnectMonitorUnavailableException("No disconnect monitor for [" + remoteObject + "]");
    }

    public void removeDisconnectListener(Remote remoteObject, DisconnectListener listener)
        throws DisconnectMonitorUnavailableException
    {
        for (DisconnectMonitorProvider p : providers) {
            if (p.removeDisconnectListener(remoteObject, listener)) {
                return;
            }
        }
        throw new DisconnectMonitorUnavailableException("No disconnect monitor for [" + remoteObject + "]");
    }
}
