/*
 * Base for ORB socket factories that connect over SSL. Each instance's constructor reads system
 * properties that may replace the default HTTPS hostname verifier and that set the client session
 * cache size of the "Default" SSL context. Subclasses turn an IOR into connection details through
 * createIORAdaptor. getEndPointInfo caches that result for each IOR and first fixes the connection
 * timeout from the ORB. createSocketForFactory then passes that timeout to the endpoint. Server
 * sockets use SSL only for the IIOP_SSL_WLS type.
 */
package weblogic.corba.client.security;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;

import org.omg.CORBA.ORB;

import weblogic.corba.client.utils.EndPointInfo;
import weblogic.corba.client.utils.IORAdaptor;
import weblogic.corba.j2ee.naming.ORBHelper;

public abstract class SSLORBSocketFactory
{
    /**
     * Keyed by the IOR object through its equals and hashCode; entries stay until clearCache.
     */
    private Hashtable<Object,EndPointInfo> epiCache = new Hashtable();
    /**
     * -1 means not yet read from the ORB; once set it is never re-read.
     */
    private int timeout = -1;

    private static boolean getDebug()
    {
        try
        {
            // True only when the property equals "true", ignoring case.
            return Boolean.getBoolean("weblogic.debug.client.ssl");
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    protected static final boolean DEBUG = getDebug();

    public SSLORBSocketFactory()
    {
        if (DEBUG) p("initialized");

        boolean verify = true;
        try
        {
            String prop = System.getProperty("weblogic.security.SSL.ignoreHostnameVerification");
            // Only a value equal to "true", ignoring case, turns verification off; any other value
            // or an unset property keeps it on.
            if (prop != null && prop.equalsIgnoreCase("true")) verify = false;
        }
        catch (SecurityException ignore)
        {
            // we could not retrieve the system property with which to configure
            // the hostname verification; keep verification on.
        }

        try
        {
            if (!verify)
            {
                // The current default verifier is captured before it is replaced, and the new
                // verifier delegates to it.
                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(
                  new HostnameVerifier()
                  {
                      public boolean verify(String host, SSLSession sslsession)
                      {
                          return defaultVerifier.verify(host, sslsession);
                      }
                  }
                );
            }
        }
        catch (Exception ex)
        {
        }

        try
        {
            // Falls back to 1 when the property is unset or not a number; any failure here leaves
            // the cache size as it was.
            int cacheSize = Integer.getInteger("weblogic.security.SSL.clientSessionCacheSize", 1);
            SSLContext.getInstance("Default").getClientSessionContext().setSessionCacheSize(cacheSize);
        }
        catch (Exception ex)
        {
        }
    }

    public ServerSocket createServerSocket(String type, int port)
      throws IOException
    {
        if (DEBUG) p("createServerSocket(" + type + ", " + port + ")");
        // Exact string match: any type other than IIOP_SSL_WLS gets a plain server socket.
        if (type.equals(SSLEndPointInfo.IIOP_SSL_TYPE)) return SSLServerSocketFactory.getDefault().createServerSocket(port);
        else return ServerSocketFactory.getDefault().createServerSocket(port);
    }

    /**
     * The cast to T is unchecked, so a caller asking for a type other than the one the adaptor
     * created fails with ClassCastException at its own assignment.
     */
    protected <T extends EndPointInfo> T getEndPointInfo(ORB orb, Object ior)
    {
        setOrbSocketTimeout(orb);

        EndPointInfo endPointInfo = epiCache.get(ior);
        if (endPointInfo == null)
        {
            endPointInfo = createIORAdaptor(ior).createSecureSocketInfo(orb);
            epiCache.put(ior, endPointInfo);
        }

        return (T) endPointInfo;
    }

    /**
     * Only the first ORB seen sets the timeout: if an ORB reports 30000, that value stays even
     * when later ORBs report another.
     */
    public void setOrbSocketTimeout(ORB orb)
    {
        // Lazily initialize the connection timeout.
        if (timeout < 0)
            timeout = ORBHelper.getORBHelper().getORBTimeout(orb);
    }

    protected abstract IORAdaptor createIORAdaptor(Object ior);

    /**
     * Create socket to the previously established socket endpoint using the factory implementation
     * defined by our subclass.
     *
     * @param endPointInfo   Encapsulation of the connection parameters for the new socket.
     * @return               The newly established socket for connection to the IIOP server.
     */
    protected Socket createSocketForFactory(EndPointInfo endPointInfo)
      throws IOException
    {
        // Passes -1 if neither getEndPointInfo nor setOrbSocketTimeout has run on this factory.
        return endPointInfo.createSocket(timeout);
    }

    protected static void p(String s)
    {
        System.err.println("<SSLORBSocketFactory> " + s);
    }

    public void clearCache()
    {
        // The next getEndPointInfo for each IOR rebuilds its endpoint; the timeout is kept.
        epiCache.clear();
    }
}
