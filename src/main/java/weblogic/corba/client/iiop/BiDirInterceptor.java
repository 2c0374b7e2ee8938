package weblogic.corba.client.iiop;

import java.net.UnknownHostException;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IIOP.BiDirIIOPServiceContext;
import org.omg.IIOP.BiDirIIOPServiceContextHelper;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Interceptor to add a bi-directional service context to outgoing requests.</P>
 *
 * <p>To have an ORB marshal the bi-direction IIOP service context, an
 * instance of BiDirInterceptor must be installed into the portable interceptor
 * chain at ORB initialization time.  An ORB initializer (BiDirORBInitializer)
 * is provided for this purpose.</p>
 *
 */
public final class BiDirInterceptor extends LocalObject 
    implements ClientRequestInterceptor 
{

  /**
   * Reading the property can throw a SecurityException under a security manager; debug output then
   * stays off.
   */
  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch(Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();

  /** The name of this interceptor */
  public static final String NAME = "BiDirInterceptor";
  
  private final Codec codec;
  private ServiceContext serviceContext;
  private ListenPoint listenPoint = null;
  private Runnable deferredRegistration;
  /**
   * Service context id under which the bi-directional IIOP context is sent.
   */
  private static final int BI_DIR_IIOP = 5;

  public BiDirInterceptor(Codec codec) throws UnknownHostException {
    this.codec = codec;
  }

  /**
   * Set the listen point to add as service context into every outgoing
   * request call.</p>
   */
  final synchronized void setListenPoint(ORB orb, ListenPoint listenPoint) {
    // If encoding fails the context is still stored, with null data, and the listen point is still
    // set, so requests keep carrying it.
    byte[] bytes = null;
    try {
      Any any = orb.create_any();
      if(DEBUG) {
	p("listen point is: " + listenPoint.host + ":" + listenPoint.port);
      }
      BiDirIIOPServiceContextHelper.insert(any, 
	new BiDirIIOPServiceContext(new ListenPoint[] { listenPoint }));
      bytes = codec.encode_value(any);
    } catch(InvalidTypeForEncoding itfee) {
      if(DEBUG) {
	p("couldn't marshal BiDir context");
      }
    }
    // The context is built once here and reused for every request until the listen point changes.
    this.serviceContext = new ServiceContext(BI_DIR_IIOP, bytes);
    this.listenPoint = listenPoint;
  }
  
  /**
   * Set a task to be run once, on the next outgoing request.
   */
  final synchronized void setDeferredRegistration(Runnable r) {
    // A later call replaces a task that has not yet run; it runs at most once.
    this.deferredRegistration = r;
  }

  public String name() {
    return NAME;
  }

  public void destroy() {
  }

  public void send_request(ClientRequestInfo ri) throws ForwardRequest {
    if(DEBUG) {
      p("send_request(<"+Integer.toHexString(ri.
	effective_target()._hash(Integer.MAX_VALUE))+">."+
	ri.operation()+"): "+listenPoint);
    }
    // Unsynchronized read: until a listen point is set, requests go out without the context.
    if(listenPoint != null) {
      // The true flag replaces any context with the same id already on the request.
      ri.add_request_service_context(serviceContext, true);
    }
    // The unlocked check keeps the common path free of locking; the second check under the lock
    // makes sure only one request runs and clears the task.
    if(deferredRegistration != null) {
      // do double locking - if this is really needed at all...
      synchronized(this) {
	if(deferredRegistration != null) {
	  Runnable toregister = deferredRegistration;
	  deferredRegistration = null;
	  // The task runs on the request thread while holding this lock, so it delays this request.
	  toregister.run();
	}
      }
    }
  }

  public void send_poll(ClientRequestInfo ri) {
    if(DEBUG) {
      p("send_poll("+ri.operation()+")");
    }
  }
  
  public void receive_reply(ClientRequestInfo ri) {
    if(DEBUG) {
      p("receive_reply("+ri.operation()+")");
    }
  }

  public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
    if(DEBUG) {
      p("receive_exception("+ri.operation()+")");
    }
  }
  
  public void receive_other(ClientRequestInfo ri) {
    if(DEBUG) {
      p("receive_other("+ri.operation()+")");
    }
  }
  
  protected static void p(String s) {
    System.err.println("<BiDirInterceptor> "+s);
  }

}
