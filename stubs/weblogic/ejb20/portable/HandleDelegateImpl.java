// A small stand-in for the platform class of the same name, written for this project.
package weblogic.ejb20.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;

/**
 * Writes EJB object and home references into handles as IIOP stubs (which serialize as their
 * IOR) and narrows them back when a handle is read.
 */
public class HandleDelegateImpl implements HandleDelegate {

    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream ostream) throws IOException {
        ostream.writeObject(toStub(ejbObject));
    }

    public EJBObject readEJBObject(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        return (EJBObject) narrow(istream.readObject(), EJBObject.class);
    }

    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream) throws IOException {
        ostream.writeObject(toStub(ejbHome));
    }

    public EJBHome readEJBHome(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        return (EJBHome) narrow(istream.readObject(), EJBHome.class);
    }

    /** A stub (a CORBA object reference) is written as it is; an exported object as its stub. */
    private static Object toStub(Remote remote) throws IOException {
        if (remote == null || remote instanceof org.omg.CORBA.Object) {
            return remote;
        }
        return PortableRemoteObject.toStub(remote);
    }

    private static Object narrow(Object o, Class<?> type) throws IOException {
        if (o == null) {
            return null;
        }
        try {
            return PortableRemoteObject.narrow(o, type);
        } catch (ClassCastException cce) {
            throw (IOException) new IOException("Handle does not hold a " + type.getName()).initCause(cce);
        }
    }
}
