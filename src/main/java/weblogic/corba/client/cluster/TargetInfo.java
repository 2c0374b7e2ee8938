package weblogic.corba.client.cluster;

import java.util.ArrayList;
import java.util.HashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;

import weblogic.corba.iiop.cluster.Selector;
import weblogic.corba.iiop.cluster.SelectorFactory;

/**
 * Routing state shared by a whole cluster. objectTable maps every replica's delegate to one
 * TargetInfo, so any reference into the cluster finds the same replica list, version and current
 * index.
 */
public final class TargetInfo {

    private static final boolean DEBUG = false;
    /**
     * All access is synchronized on objectTable itself.
     */
    private static final HashMap<ObjectKey,TargetInfo> objectTable = new HashMap<ObjectKey,TargetInfo>();

    /**
     * Sentinel compared by identity. It has no replicas, no component and no selector.
     */
    static final TargetInfo NULL_TARGET_INFO = new TargetInfo();
    VendorInfoCluster clusterContext;
    ClusterComponent clusterComponent;

    private org.omg.CORBA.Object[] replicas;
    private static final org.omg.CORBA.Object[] OBJECT_ARRAY_TYPE = new org.omg.CORBA.Object[0];

    private long version;
    private ServiceContext versionContext;

    private final Selector selector;
    private int current;

    /**
     * Per thread, so one thread's forward pass does not change routing for other threads sharing
     * this TargetInfo.
     */
    private ThreadLocal inInvoke = new ThreadLocal() {
        protected Object initialValue() {
            return new Boolean(false);
        }
    };

    /**
     * Construct the empty <code>TargetInfo</code> used as <code>NULL_TARGET_INFO</code>.
     */
    private TargetInfo() {
        this.selector = null;
    }

    TargetInfo(ClusterComponent cc, Codec codec) {
        this.clusterComponent = cc;
        this.replicas = cc.replicas;
        this.version = cc.version;
        createVersionClusterContext(codec);
        this.current = 0;
        this.selector = SelectorFactory.getSelector(cc.algorithm);
    }
    /**
     * Hash key for an object reference. It hashes by the delegate's hash, and the delegate's
     * equals decides equality.
     */
    private static final class ObjectKey {
        private final int hash;
        private final org.omg.CORBA.portable.ObjectImpl obj;
        private final Delegate del;
        private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";
        private static final int OBJECT_HASH = OBJECT_ID.hashCode();

        ObjectKey(org.omg.CORBA.Object obj) {
            this.obj = (org.omg.CORBA.portable.ObjectImpl) obj;
            this.del = this.obj._get_delegate();
            this.hash = this.del.hashCode();
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object other) {
            if (other == null) return false;
            try {
                if (hashCode() != other.hashCode())
                    return false;
                ObjectKey okey = (ObjectKey) other;
                // Rejects only when both sides have exactly one type id, the ids differ, and
                // neither is the generic Object id. References typed only as Object still match
                // through the delegate.
                if (!obj._ids()[0].equals(okey.obj._ids()[0])
                        && obj._ids().length == 1 && okey.obj._ids().length == 1
                        && !obj._ids()[0].equals(OBJECT_ID) && !okey.obj._ids()[0].equals(OBJECT_ID))
                    return false;
                return del.equals(this.obj, okey.obj);
            } catch (ClassCastException cce) {
                return false;
            }
        }
    }

    final long getVersion() {
        return this.version;
    }

    final ServiceContext getVersionContext() {
        return versionContext;
    }

    /**
     * Pre-encodes the version with an empty replica list, so send_request can attach it without
     * encoding on every call. If encoding fails, the previous context is kept (null on first
     * build).
     */
    private void createVersionClusterContext(Codec codec) {
        try {
            VendorInfoCluster vic = new VendorInfoCluster(version, new org.omg.CORBA.Object[0]);
            Any any = ORB.init().create_any();
            VendorInfoClusterHelper.insert(any, vic);
            byte[] cdr = codec.encode_value(any);
            versionContext = new ServiceContext(ClusterInterceptor.VENDOR_INFO_CLUSTER, cdr);
        } catch (InvalidTypeForEncoding itfe) {
            // Eat it.
        }
    }

    final org.omg.CORBA.Object[] getReplicas() {
        return this.replicas;
    }

    final boolean invoking() {
        return ((Boolean)inInvoke.get()).booleanValue();
    }

    final void setInvoking(boolean val) {
        inInvoke.set(new Boolean(val));
    }

    final boolean onlyOneTarget() {
        // With fewer than two replicas there is nothing to balance over.
        return this.replicas == null || this.replicas.length <= 1;
    }

    /**
     * Select the next server to target the request to.  If <code>ClusterComponent.stickToFirstServer</code>
     * is <code>true</code>, the target does not change.
     *
     * @return The next server to which we should target the request or <code>null</code>
     * if there was no change.
     */
    final org.omg.CORBA.Object selectNextTarget() {
        if (this.replicas == null || this.replicas.length == 0)
            return null;
        int prev = this.current;
        // With stickToFirstServer set, the index never moves, so this returns null.
        if (!this.clusterComponent.stickToFirstServer) {
            this.current = selector.select(this.current, this.replicas.length);
        }
        if (prev == this.current) // Don't switch to the same server.
            return null;
        return this.replicas[this.current];
    }

    /**
     * Select the next server to target the request to.
     *
     * @return The next server to target the request to.
     */
    final org.omg.CORBA.Object selectFailoverTarget() {
        // replicas must be non-empty, and the selector's result must be a valid index below
        // replicas.length.
        this.current = selector.select(this.current, this.replicas.length);
        return this.replicas[this.current];
    }

    private static ObjectKey delegate(org.omg.CORBA.Object obj) {
        return new ObjectKey(obj);
    }

    /**
     * Update the target info's for the given delegate.
     *
     * @param obj The object to which we must update.
     * @param vic The new cluster context.
     */
    static void updateTargetInfo(org.omg.CORBA.Object obj, VendorInfoCluster vic, Codec codec) {
        if (vic == null)
            return;
        // Removes the entries of the old replicas other than obj, installs the new context,
        // version and replicas, then maps every new replica to this same TargetInfo. obj's own
        // entry is left in place.
        synchronized(objectTable) {
            TargetInfo ti = objectTable.get(delegate(obj));
            for (int i=0; i<ti.replicas.length; i++)
                if (ti.replicas[i] != obj && !delegate(ti.replicas[i]).equals(delegate(obj)))
                    objectTable.remove(delegate(ti.replicas[i]));
            ti.clusterContext   = vic;
            ti.version          = vic.version;
            ti.createVersionClusterContext(codec);
            ti.replicas         = vic.replicas;
            for (int i=0; i<ti.replicas.length; i++)
                objectTable.put(delegate(ti.replicas[i]), ti);
        }
    }

    public void removeMember(org.omg.CORBA.Object thisone) {
        if (replicas.length > 0) {
            // Example: with three replicas, one of them equivalent to thisone, two remain. Every
            // equivalent entry is dropped; with no match, the list is copied unchanged.
            ArrayList newreplicas = new ArrayList(replicas.length-1);
            for (int i = 0; i<replicas.length; i++) {
                if (!replicas[i]._is_equivalent(thisone)) {
                    newreplicas.add(replicas[i]);
                }
            }
            replicas =  (org.omg.CORBA.Object[])newreplicas.toArray(OBJECT_ARRAY_TYPE);
        }
    }

    /**
     * Find the <code>TargetInfo</code> corresponding to a <code>org.omg.CORBA.Object</code> or create it if there is none and
     * the <code>ClusterComponent</code> is not <code>null</code>.
     *
     * @param obj The <code>org.omg.CORBA.Object</code> for which to create the <code>TargetInfo</code>.
     * @param cc The <code>ClusterComponent</code> for which to create the <code>TargetInfo</code>.  Can be <code>null</code>
     * @return The existing <code>TargetInfo</code>, a newly-created <code>TargetInfo</code> or <code>null</code> if there is none and
     * the component is <code>null</code>.
     */
    public static TargetInfo findOrCreateTargetInfo(org.omg.CORBA.Object obj, ClusterComponent cc, Codec codec) {
        TargetInfo ti = null;
        ObjectKey delegate = delegate(obj);
        synchronized(objectTable) {
            ti = objectTable.get(delegate);
            // Registers obj and every replica under the same instance, so later lookups from any
            // of them share state.
            if (ti == null && cc != null) {
                ti = new TargetInfo(cc, codec);
                objectTable.put(delegate, ti);
                for (int i=0; i<ti.replicas.length; i++)
                    objectTable.put(delegate(ti.replicas[i]), ti);
            }
        }
        return ti;
    }

    /**
     * Find the <code>TargetInfo</code> corresponding to a <code>org.omg.CORBA.Object</code>.
     *
     * @param obj The <code>org.omg.CORBA.Object</code> for which to look up the <code>TargetInfo</code>.
     * @return The <code>TargetInfo</code> for the object or <code>null</code>.
     */
    public static TargetInfo findTargetInfo(org.omg.CORBA.Object obj) {
        TargetInfo ti = null;
        ObjectKey delegate = delegate(obj);
        synchronized(objectTable) {
            ti = objectTable.get(delegate);
        }
        return ti;
    }

    protected static void p(String s) {
        System.err.println("<TargetInfo> " + s);
    }

}
