package weblogic.corba.client.glassfish;

import weblogic.corba.client.http.TunneledSocketFactory;

/**
 * Glassfish socket factory that tunnels its connections over HTTP.
 */
public class GlassfishTunneledORBSocketFactory extends GlassfishBiDirORBSocketFactory {
    public GlassfishTunneledORBSocketFactory() {
        // Sockets go through HTTP tunnels; everything else is inherited unchanged.
        super(new TunneledSocketFactory());
    }
}
