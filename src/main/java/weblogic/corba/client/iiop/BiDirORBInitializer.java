/*
 * Installs the bi-directional IIOP client interceptor when an ORB starts. pre_init only logs.
 * post_init builds a CDR encapsulation codec, creates a BiDirInterceptor with it, adds it to the
 * client request chain and registers it as an initial reference. Any failure is rethrown as a
 * CORBA INTERNAL exception.
 */
package weblogic.corba.client.iiop;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Portable interceptor installer for Bi-direction IIOP interceptor
 */
public class BiDirORBInitializer extends LocalObject implements ORBInitializer {

  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch(Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();
  
  public void pre_init(ORBInitInfo info) {
    if(DEBUG) {
      p("pre_init()");
    }
  }

  public void post_init(ORBInitInfo info) {
    if(DEBUG) {
      p("post_init()");
    }
    try {
      // The narrowed result is discarded, but a failed lookup here still reaches the catch below
      // and aborts the whole setup.
      CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));
	CodecFactory codecfactory = 
	  CodecFactoryHelper.narrow(info.
	  resolve_initial_references("CodecFactory"));
	// CDR encapsulation, version 1.2
	Encoding encoding = 
	  new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2);
	Codec codec = codecfactory.create_codec(encoding);
	BiDirInterceptor bidir = new BiDirInterceptor(codec);
	info.add_client_request_interceptor(bidir);
	// Registering under the interceptor's name lets BiDirSocketFactory.initializeInterceptor fetch
	// it later with resolve_initial_references("BiDirInterceptor").
	info.register_initial_reference(bidir.name(), bidir);
	if(DEBUG) {
	  p("BiDirInterceptor created");
	}
    } catch(Throwable t) {
      if(DEBUG) {
	t.printStackTrace();
      }
      // post_init cannot declare checked exceptions, so the throwable is wrapped in INTERNAL, and
      // initCause keeps it as the cause.
      INTERNAL in = new INTERNAL(t.getMessage());
      in.initCause(t);
      throw in;
    }
  }
  
  protected static void p(String s) {
    System.err.println("<BiDirORBInitializer> "+s);
  }

}
