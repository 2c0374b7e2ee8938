package weblogic.corba.j2ee.naming;

import javax.security.auth.Subject;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;

/**
 * An ORB created by ORBHelper and the end point it talks to. The key has the form
 * "protocol://host:port".
 */
public abstract class ORBInfo {

    private final ORB orb;
    private final String key;

    protected ORBInfo(ORB orb, String key) {
        this.orb = orb;
        this.key = key;
    }

    public ORB getORB() {
        return orb;
    }

    public String getKey() {
        return key;
    }

    /**
     * Makes subject the identity of the calling thread's requests on this ORB; null clears it.
     */
    public abstract void setSubject(Subject subject);

    /**
     * Associates ut with the calling thread's requests on this ORB; null clears it.
     */
    public abstract void setTransaction(UserTransaction ut) throws SystemException;

    /**
     * Drops the security context established for the calling thread's current subject.
     */
    public abstract void removeClientSecurityContext();

    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
