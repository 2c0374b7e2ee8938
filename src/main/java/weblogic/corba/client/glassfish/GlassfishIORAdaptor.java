/*
 * Reads the host, port, object id and tagged IOP components of a Glassfish IOR for the generic
 * IORAdaptor logic. The constructor takes the IOR's profile and its IIOP profile template once.
 * The template answers component and primary-address queries, and the profile supplies the object
 * key. createSocketInfo wraps the primary address in a plain SocketInfoImpl, and the SSL path gets
 * SslSocketInfoImpl through the createSSLEndPointInfo hook.
 */
package weblogic.corba.client.glassfish;

import com.sun.corba.ee.spi.ior.IOR;
import com.sun.corba.ee.spi.ior.iiop.IIOPProfile;
import com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.ee.spi.transport.SocketInfo;

import javax.net.ssl.SSLContext;

import org.omg.CORBA.ORB;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.client.security.SSLEndPointInfo;
import weblogic.corba.client.utils.IORAdaptor;

public class GlassfishIORAdaptor extends IORAdaptor {

    private final IIOPProfileTemplate template;

    // required for getOid
    private final IIOPProfile profile;

    public GlassfishIORAdaptor(IOR ior) {
        profile = ior.getProfile();
        template = (IIOPProfileTemplate) profile.getTaggedProfileTemplate();
    }

    @Override
    public TaggedComponent[] getIopComponents(ORB orb, int tag) {
        // The cast requires the ORB passed in to be a Glassfish ORB implementation.
        return template.getIOPComponents((com.sun.corba.ee.spi.orb.ORB) orb, tag);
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
        return (SslSocketInfoImpl) super.createSecureSocketInfo(orb);
    }

    @Override
    protected SSLEndPointInfo createSSLEndPointInfo(String host, int port, SSLContext ctx) {
        return new SslSocketInfoImpl(host, port, ctx);
    }
}
