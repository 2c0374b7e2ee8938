package weblogic.corba.client.utils;

import java.rmi.Remote;

import org.omg.CORBA.ORB;

/**
 * A Remote standing for an ORB, so that the connection to the server the ORB talks to can be
 * watched by a disconnect monitor. Two wrappers are equal when they wrap the same ORB.
 */
public final class ORBWrapper implements Remote {

    private final ORB orb;

    public ORBWrapper(ORB orb) {
        if (orb == null) {
            throw new IllegalArgumentException("null ORB");
        }
        this.orb = orb;
    }

    public ORB getORB() {
        return orb;
    }

    /**
     * Identity, not ORB.equals, so each ORB maps to one watch entry; hashCode uses the identity
     * hash to stay consistent with it.
     */
    public boolean equals(Object o) {
        return o instanceof ORBWrapper && ((ORBWrapper) o).orb == orb;
    }

    public int hashCode() {
        return System.identityHashCode(orb);
    }

    public String toString() {
        return "ORBWrapper[" + orb + "]";
    }
}
