package weblogic.corba.client.utils;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.TRANSIENT;

import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.rmi.extensions.server.DisconnectMonitorProvider;

/**
 * Client side disconnect monitor: a daemon thread pings every watched remote object each
 * <tt>weblogic.corba.client.ping.interval</tt> milliseconds (default 5000). When a ping fails
 * with a communication failure, each listener of that remote gets a DisconnectEvent and the
 * remote is no longer watched.
 * <p>
 * It can watch an {@link ORBWrapper} (pinged through the ORB's initial NameService reference,
 * i.e. the server the ORB was created for) and a CORBA object reference that is a Remote stub.
 * The watched set is shared by all instances, so one thread pings for the whole JVM.
 */
public class DisconnectMonitorImpl implements DisconnectMonitorProvider {

    private static final boolean DEBUG = getDebug();

    private static final String INTERVAL_PROPERTY = "weblogic.corba.client.ping.interval";
    private static final long DEFAULT_INTERVAL = 5000;

    /** Watched remote -> its ping target and listeners; guarded by itself. */
    private static final Map<Remote, Watch> watched = new LinkedHashMap<Remote, Watch>();
    /** The ping thread, null while nothing is watched. Guarded by watched. */
    private static Thread pinger;

    /**
     * False for a null argument or a remote with no ping target. Adding a listener already
     * registered for that remote changes nothing but still returns true.
     */
    public boolean addDisconnectListener(Remote remote, DisconnectListener listener) {
        if (remote == null || listener == null) {
            return false;
        }
        synchronized (watched) {
            Watch w = watched.get(remote);
            if (w == null) {
                org.omg.CORBA.Object target = pingTarget(remote);
                if (target == null) {
                    return false;
                }
                w = new Watch(target);
                watched.put(remote, w);
            }
            if (!w.listeners.contains(listener)) {
                w.listeners.add(listener);
            }
            // The thread is started here and cleared in pingLoop under the same lock. So at most
            // one pinger runs, and a watch added after it quit gets a new one.
            if (pinger == null) {
                pinger = new Thread(DisconnectMonitorImpl::pingLoop, "DisconnectMonitor");
                pinger.setDaemon(true);
                pinger.start();
            }
        }
        if (DEBUG) {
            p("watching " + remote);
        }
        return true;
    }

    public boolean removeDisconnectListener(Remote remote, DisconnectListener listener) {
        synchronized (watched) {
            Watch w = watched.get(remote);
            if (w == null) {
                // Not watched here: say whether this monitor could have watched it.
                return remote != null && canWatch(remote);
            }
            w.listeners.remove(listener);
            // Dropping the last listener drops the watch; the pinger ends at its next wake-up if
            // the map is then empty.
            if (w.listeners.isEmpty()) {
                watched.remove(remote);
            }
            return true;
        }
    }

    private static boolean canWatch(Remote remote) {
        return remote instanceof ORBWrapper || remote instanceof org.omg.CORBA.Object;
    }

    /**
     * The object whose _non_existent() tells whether the server of remote can be reached, or
     * null when this monitor cannot watch remote. Resolving the initial reference is local.
     */
    private static org.omg.CORBA.Object pingTarget(Remote remote) {
        if (remote instanceof ORBWrapper) {
            try {
                return ((ORBWrapper) remote).getORB().resolve_initial_references("NameService");
            } catch (InvalidName in) {
                return null;
            } catch (org.omg.CORBA.SystemException se) {
                // e.g. the ORB was destroyed
                return null;
            }
        }
        if (remote instanceof org.omg.CORBA.Object) {
            return (org.omg.CORBA.Object) remote;
        }
        return null;
    }

    private static long getInterval() {
        try {
            // Read every cycle, so a changed property applies from the next sleep; zero, negative
            // or unparsable values fall back to 5000.
            long l = Long.getLong(INTERVAL_PROPERTY, DEFAULT_INTERVAL);
            return l > 0 ? l : DEFAULT_INTERVAL;
        } catch (SecurityException se) {
            return DEFAULT_INTERVAL;
        }
    }

    private static void pingLoop() {
        while (true) {
            try {
                // Sleeping first means the first ping comes one interval after the first watch.
                Thread.sleep(getInterval());
            } catch (InterruptedException ie) {
                // keep going: the thread ends only when nothing is watched
            }
            Map<Remote, Watch> snapshot;
            synchronized (watched) {
                if (watched.isEmpty()) {
                    pinger = null;
                    return;
                }
                // Pings run on this copy outside the lock, since _non_existent() may block on the
                // network.
                snapshot = new LinkedHashMap<Remote, Watch>(watched);
            }
            for (Map.Entry<Remote, Watch> e : snapshot.entrySet()) {
                if (!isReachable(e.getValue().target)) {
                    // A remote unwatched after the copy was taken may still be pinged once;
                    // disconnected() ignores it.
                    disconnected(e.getKey());
                }
            }
        }
    }

    /**
     * False only when the ping fails to reach the server. Other outcomes (including other
     * system exceptions) say the server answered.
     */
    private static boolean isReachable(org.omg.CORBA.Object target) {
        try {
            target._non_existent();
            return true;
        } catch (COMM_FAILURE | TRANSIENT | NO_RESPONSE | BAD_INV_ORDER | BAD_OPERATION e) {
            // BAD_INV_ORDER: the ORB has been shut down; BAD_OPERATION: it has been destroyed
            if (DEBUG) {
                p("ping failed: " + e);
            }
            return false;
        } catch (RuntimeException e) {
            if (DEBUG) {
                p("ping answered with " + e);
            }
            // The remote stays watched and is pinged again next cycle.
            return true;
        }
    }

    private static void disconnected(Remote remote) {
        List<DisconnectListener> listeners;
        synchronized (watched) {
            // Removing under the lock gives one notification per watch. Listeners run outside it,
            // so they can re-add the remote without deadlock.
            Watch w = watched.remove(remote);
            if (w == null) {
                return;
            }
            listeners = new ArrayList<DisconnectListener>(w.listeners);
        }
        if (DEBUG) {
            p("disconnected: " + remote);
        }
        DisconnectEvent event = new DisconnectEvent(remote);
        for (DisconnectListener l : listeners) {
            try {
                // A failing listener does not keep the rest from being notified.
                l.onDisconnect(event);
            } catch (RuntimeException re) {
                if (DEBUG) {
                    re.printStackTrace();
                }
            }
        }
    }

    private static final class Watch {
        final org.omg.CORBA.Object target;
        /**
         * Guarded by watched, like the map.
         */
        final List<DisconnectListener> listeners = new ArrayList<DisconnectListener>();

        Watch(org.omg.CORBA.Object target) {
            this.target = target;
        }
    }

    private static boolean getDebug() {
        try {
            return Boolean.getBoolean("weblogic.debug.client.disconnect");
        } catch (Exception e) {
            return false;
        }
    }

    protected static void p(String msg) {
        System.err.println("<DisconnectMonitorImpl> " + msg);
    }
}
