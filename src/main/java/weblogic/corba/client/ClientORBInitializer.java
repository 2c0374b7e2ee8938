/*
 * Prepares a client-side ORB for WebLogic services in two stages. The static initialize installs
 * process-wide helpers at most once, and the ORB calls pre_init and then post_init while it
 * starts. pre_init makes sure initialize has run. post_init resolves PICurrent and builds one CDR
 * codec, then adds cluster, transaction, security, version, context and request-URL interceptors
 * in that order, all sharing that Current and codec. Any failure in post_init reaches the ORB as a
 * CORBA INTERNAL exception that carries the original cause.
 */
package weblogic.corba.client;

import java.lang.reflect.Constructor;
import java.rmi.Remote;
import java.security.AccessControlException;
import java.security.Permission;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.DynamicAny.DynAnyFactoryHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

import weblogic.corba.client.cluster.ClusterInterceptor;
import weblogic.corba.client.invocation.RequestUrlContextInterceptor;
import weblogic.corba.client.naming.ReferenceHelperImpl;
import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.security.SubjectManagerImpl;
import weblogic.corba.client.spi.ServiceManager;
import weblogic.corba.client.transaction.TransactionHelperImpl;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.client.utils.ContextInterceptor;
import weblogic.corba.client.utils.DisconnectMonitorImpl;
import weblogic.corba.client.utils.VersionInterceptor;
import weblogic.jndi.security.internal.client.ClientSubjectPusher;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.rmi.extensions.DisconnectMonitor;
import weblogic.rmi.extensions.DisconnectMonitorUnavailableException;
import weblogic.rmi.extensions.server.DisconnectMonitorProvider;
import weblogic.rmi.extensions.server.ReferenceHelper;
import weblogic.security.subject.SubjectManager;
import weblogic.transaction.TransactionHelper;

public class ClientORBInitializer extends LocalObject implements ORBInitializer {
   /**
    * Any exception while reading the property, such as a security check refusing access, yields
    * false, so loading this class never fails here.
    */
   private static final boolean getDebug() {
      try {
         return Boolean.getBoolean("weblogic.debug.client.startup");
      } catch (Exception e) {
         return false;
      }
   }

   private static final boolean DEBUG = getDebug();
   /**
    * Guarded by the class lock in initialize and set only after every step there succeeds, so if
    * an Error is thrown it stays false and a later call runs the whole sequence again.
    */
   private static boolean initialized = false;
   /**
    * Set by initialize; getDisconnectMonitor returns null before that.
    */
   private static DisconnectMonitor dm;

   /**
    * Synchronized so that concurrent callers cannot install the helpers twice.
    */
   public static synchronized void initialize() {
      if (!initialized) {
         ReferenceHelper.setReferenceHelper(new ReferenceHelperImpl());

         try {
            // Probes for an existing transaction helper; an IllegalArgumentException is taken to
            // mean none is installed, and only then is the client implementation set.
            TransactionHelper.getTransactionHelper();
         } catch (IllegalArgumentException iae) {
            TransactionHelper.setTransactionHelper(new TransactionHelperImpl());
         }

         ServiceManager.setSecurityManager(new ClientSubjectPusher());

         try {
            // Keeps a subject manager that is already installed; a refused permission check
            // becomes an Error, which stops initialization before the flag is set.
            if (!SubjectManagerImpl.isSubjectManagerInstalled()) {
               SubjectManager.setSubjectManager(new SubjectManagerImpl());
            }
         } catch (AccessControlException ace) {
            throw new Error("Setting of SubjectManager failed. " + ace);
         }

         // Wraps DisconnectMonitorImpl so that its boolean failures reach callers of
         // getDisconnectMonitor as exceptions.
         dm = new DisconnectMonitorAdapter();

         // If installing the manager throws SecurityException, it is ignored and initialization
         // carries on.
         try {
            // install a security manager that permits everything when none is set
            if (System.getSecurityManager() == null) {
               // Both checkPermission overloads return without throwing, so every permission check
               // passes.
               System.setSecurityManager(new SecurityManager() {
                  public void checkPermission(Permission perm) {
                  }

                  public void checkPermission(Permission perm, Object ctx) {
                  }
               });
            }
         } catch (SecurityException e) {
         }

         initialized = true;
      }
   }

   /**
    * Returns null until initialize has run.
    */
   public static final DisconnectMonitor getDisconnectMonitor() {
      return dm;
   }

   /**
    * The unsynchronized check only saves taking the lock; initialize checks the flag again under
    * it.
    */
   public void pre_init(ORBInitInfo info) {
      if (DEBUG) {
         p("pre_init()");
      }

      if (!initialized) {
         initialize();
      }

   }

   public void post_init(ORBInitInfo info) {
      if (DEBUG) {
         p("post_init()");
      }

      // The call order fixes which PICurrent slot each interceptor gets, because cluster,
      // transaction and security each take the next slot in turn. Checked and unchecked failures
      // alike are wrapped as INTERNAL.
      try {
         Current piCurrent = this.getPICurrent(info);
         Codec codec = this.createCodec(info);
         this.addClusterInterceptor(info, piCurrent, codec);
         this.addTransactionInterceptor(info, piCurrent, codec);
         this.addSecurityInitializer(info, piCurrent, codec);
         this.addVersionInterceptor(info, piCurrent, codec);
         this.addContextInterceptor(info, codec);
         this.addRequestUrlInterceptor(info, codec);
      } catch (Throwable t) {
         throw this.createInternalException(t);
      }
   }

   /**
    * Unlike the other interceptors here, it takes no PICurrent slot and is not registered as an
    * initial reference.
    */
   private void addRequestUrlInterceptor(ORBInitInfo info, Codec codec) throws DuplicateName {
      RequestUrlContextInterceptor interceptor = new RequestUrlContextInterceptor(codec);
      info.add_client_request_interceptor(interceptor);
   }

   /**
    * Copies the message and keeps the original as the cause; the stack trace is printed only in
    * debug mode.
    */
   private INTERNAL createInternalException(Throwable base) {
      if (DEBUG) {
         base.printStackTrace();
      }

      INTERNAL internal = new INTERNAL(base.getMessage());
      internal.initCause(base);
      return internal;
   }

   private Current getPICurrent(ORBInitInfo info) throws InvalidName {
      // Interceptors read and write their slots through this Current; throws InvalidName if the
      // ORB does not offer it.
      return CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));
   }

   private Codec createCodec(ORBInitInfo info) throws InvalidName, UnknownEncoding {
      CodecFactory codecFactory = CodecFactoryHelper.narrow(info.resolve_initial_references("CodecFactory"));
      // CDR encapsulation, GIOP 1.2
      Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2);
      // Every interceptor gets this one codec for encoding and decoding its data.
      return codecFactory.create_codec(encoding);
   }

   private void addContextInterceptor(ORBInitInfo info, Codec codec) throws Exception {
      // Needs the ORB's DynAnyFactory; it is also registered under its own name so other code can
      // resolve it as an initial reference.
      ContextInterceptor ctx = new ContextInterceptor(codec, DynAnyFactoryHelper.narrow(info.resolve_initial_references("DynAnyFactory")));
      info.add_client_request_interceptor(ctx);
      info.register_initial_reference(ctx.name(), ctx);
      if (DEBUG) {
         p("ContextInterceptor created");
      }

   }

   private void addVersionInterceptor(ORBInitInfo info, Current piCurrent, Codec codec) throws DuplicateName, InvalidName {
      // GetORBUtil falls back to ORB.init() when PICurrent cannot supply the ORB; this is the only
      // interceptor here added on both the client and the server request paths.
      VersionInterceptor vi = new VersionInterceptor(codec, GetORBUtil.getOrb(piCurrent));
      info.add_client_request_interceptor(vi);
      info.add_server_request_interceptor(vi);
      info.register_initial_reference(vi.name(), vi);
   }

   private void addSecurityInitializer(ORBInitInfo info, Current piCurrent, Codec codec) throws DuplicateName, InvalidName {
      // The slot index lets the interceptor keep its per-request data in PICurrent apart from that
      // of the cluster and transaction interceptors.
      int secSlot = info.allocate_slot_id();
      SecurityInterceptor sec = new SecurityInterceptor(piCurrent, codec, secSlot);
      info.add_client_request_interceptor(sec);
      info.register_initial_reference(sec.name(), sec);
      if (DEBUG) {
         p("SecurityInterceptor created on slot " + secSlot);
      }

   }

   private void addTransactionInterceptor(ORBInitInfo info, Current piCurrent, Codec codec) throws DuplicateName, InvalidName {
      // Takes its own PICurrent slot, which is passed to the interceptor and logged in debug mode.
      int txSlot = info.allocate_slot_id();
      TransactionInterceptor tx = new TransactionInterceptor(piCurrent, codec, txSlot);
      info.add_client_request_interceptor(tx);
      info.register_initial_reference(tx.name(), tx);
      if (DEBUG) {
         p("TransactionInterceptor created on slot " + txSlot);
      }

   }

   private void addClusterInterceptor(ORBInitInfo info, Current piCurrent, Codec codec) throws DuplicateName, InvalidName {
      // Allocated first in post_init, so it precedes the transaction and security slots.
      int clusterSlot = info.allocate_slot_id();
      ClusterInterceptor clust = new ClusterInterceptor(piCurrent, codec, clusterSlot);
      info.add_client_request_interceptor(clust);
      info.register_initial_reference(clust.name(), clust);
      if (DEBUG) {
         p("ClusterInterceptor created on slot " + clusterSlot);
      }

   }

   /**
    * Builds an interceptor by reflection through a constructor taking (Current, Codec, Integer).
    * The slot is allocated before the class is loaded, so it stays taken even if loading fails.
    * Errors are printed, not thrown, so a missing class does not stop the ORB from starting.
    */
   private static void installServiceInterceptor(String name, ORBInitInfo info, Current piCurrent, Codec codec) {
      try {
         int slot = info.allocate_slot_id();
         Class interclass = Class.forName(name);
         Class[] args = new Class[]{Current.class, Codec.class, Integer.class};
         Constructor con = interclass.getDeclaredConstructor(args);
         ClientRequestInterceptor cri = (ClientRequestInterceptor)con.newInstance(piCurrent, codec, new Integer(slot));
         info.add_client_request_interceptor(cri);
      } catch (Exception e) {
         p("Error: " + name + " not installed: " + e.getMessage());
      }

   }

   /**
    * Writes to standard error with a fixed prefix; used both for debug traces and for install
    * errors.
    */
   protected static void p(String s) {
      System.err.println("<ClientORBInitializer> " + s);
   }

   /**
    * Adapts the provider's boolean results to the DisconnectMonitor contract: a false result
    * becomes DisconnectMonitorUnavailableException naming the remote object.
    */
   private static class DisconnectMonitorAdapter implements DisconnectMonitor {
      private DisconnectMonitorProvider provider;

      private DisconnectMonitorAdapter() {
         this.provider = new DisconnectMonitorImpl();
      }

      public void addDisconnectListener(Remote remoteObject, DisconnectListener listener) throws DisconnectMonitorUnavailableException {
         if (!this.provider.addDisconnectListener(remoteObject, listener)) {
            throw new DisconnectMonitorUnavailableException("Could not add [" + remoteObject + "]");
         }
      }

      public void removeDisconnectListener(Remote remoteObject, DisconnectListener listener) throws DisconnectMonitorUnavailableException {
         if (!this.provider.removeDisconnectListener(remoteObject, listener)) {
            throw new DisconnectMonitorUnavailableException("Could not remove [" + remoteObject + "]");
         }
      }
   }
}
