package weblogic.corba.client.naming;

import javax.security.auth.Subject;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;

import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.j2ee.naming.ORBInfo;

/**
 * This class keeps all the ORB scoped information that is needed for
 * client side operations. One instance of this object exists per ORB
 * object.
 *
 * Instances of <i>ClientORBInfo</i> should only be manipulated
 * internally by the ORB Helper, never directly by application
 * code.
 */
public class ClientORBInfo extends ORBInfo {

    private Current piCurrent;
    private TransactionInterceptor txInterceptor;
    private SecurityInterceptor secInterceptor;

    /**
     * All three initial references must be registered on the ORB, and the casts assume these exact
     * types. A missing name becomes an INITIALIZE system exception, so construction fails rather
     * than leaving null fields.
     */
    public ClientORBInfo (ORB orb, String key) {
        super(orb, key);
        try {
            piCurrent = CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
            txInterceptor = (TransactionInterceptor)orb.resolve_initial_references("TransactionInterceptor");
            secInterceptor = (SecurityInterceptor)orb.resolve_initial_references("SecurityInterceptor");
        } catch (InvalidName in) {
            throw new INITIALIZE(in.getMessage());
        }
    }


    public void setTransaction(UserTransaction ut)
        throws SystemException
    {
        txInterceptor.setTransaction(ut, getORB());
    }

    public void setSubject(Subject subject) {
        secInterceptor.setSubject(subject, getORB());
    }

    public void removeClientSecurityContext() {
        secInterceptor.removeClientSecurityContext();
    }

}
