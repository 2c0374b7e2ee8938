/*
 * Reads addressing data out of a JDK ORB IOR for the shared IORAdaptor logic. The constructor
 * captures the IOR's IIOP profile and its template once. Host, port and tagged components come
 * from the template's primary address, and the object id comes from the profile's object key.
 * createSocketInfo and createSSLEndPointInfo build types that also implement the JDK SocketInfo,
 * so their results can be handed straight back to the ORB.
 */
package weblogic.corba.client.jdkorb;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPProfile;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.transport.SocketInfo;

import javax.net.ssl.SSLContext;

import org.omg.CORBA.ORB;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.client.security.SSLEndPointInfo;
import weblogic.corba.client.utils.IORAdaptor;

public class JdkIORAdaptor extends IORAdaptor {

    private final IIOPProfileTemplate template;
    private final IIOPProfile profile;

    public JdkIORAdaptor(IOR ior) {
        profile = ior.getProfile();
        template = (IIOPProfileTemplate)profile.getTaggedProfileTemplate();
    }

    @Override
    public TaggedComponent[] getIopComponents(ORB orb, int tag) {
        // Casts to the JDK ORB implementation class, so this works only when the caller's ORB is
        // of that type.
        return template.getIOPComponents((com.sun.corba.se.spi.orb.ORB)orb, tag);
    }

    @Override
    public String getPrimaryHost() {
        return template.getPrimaryAddress().getHost();
    }

    @Override
    public int getPrimaryPort() {
        return template.getPrimaryAddress().getPort();
    }

    @Override
    public byte[] getOid() {
        return profile.getObjectKey().getId().getId();
    }

    public SocketInfo createSocketInfo() {
        return new SocketInfoImpl(getPrimaryHost(), getPrimaryPort());
    }

    @Override
    public SslSocketInfoImpl createSecureSocketInfo(ORB orb) {
        // The cast succeeds only when the superclass returns an object built by
        // createSSLEndPointInfo below, which always returns an SslSocketInfoImpl.
        return (SslSocketInfoImpl)super.createSecureSocketInfo(orb);
    }

    @Override
    protected SSLEndPointInfo createSSLEndPointInfo(String host, int port, SSLContext ctx) {
        return new SslSocketInfoImpl(host, port, ctx);
    }
}
