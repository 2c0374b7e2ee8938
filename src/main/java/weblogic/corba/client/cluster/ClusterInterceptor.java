package weblogic.corba.client.cluster;

import java.io.IOException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;

import weblogic.corba.client.MinorCodes;

/**
 * <p>The <code>ClusterInterceptor</code> handles cluster calls on the client stub.
 *
 */
public final class ClusterInterceptor extends LocalObject implements ClientRequestInterceptor {
    /**
     * Tagged component id looked up in the target reference. It has the same value as the reply
     * service context id below.
     */
    private static final int TAG_WLS_CLUSTER_KEY = 1111834883;
    static final int VENDOR_INFO_CLUSTER         = 1111834883;

    private static final String COMM_FAILURE_ID  = "IDL:omg.org/CORBA/COMM_FAILURE:1.0";
    private static final String MARSHAL_ID  = "IDL:omg.org/CORBA/MARSHAL:1.0";
    private static final String OBJECT_NOT_EXIST_ID  = "IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0";
    private static final String BAD_PARAM_ID = "IDL:omg.org/CORBA/BAD_PARAM:1.0";

    /*
     * Reads the debug system property once at class load; any failure to read it
     * leaves debugging off.
     */
    private static boolean getDebug()
    {
        try {
            return Boolean.getBoolean("weblogic.debug.client.cluster");
        } catch (Exception e) {
            return false;
        }
    }

    private static final boolean DEBUG = getDebug();

    private Current piCurrent;
    private Codec codec;
    private int slot;

    /**
     * Construct a new <code>ClusterInterceptor</code> for the given slot.
     *
     * @param slot The slot in the current.
     */
    public ClusterInterceptor(Current piCurrent, Codec codec, int slot) {
        this.piCurrent  = piCurrent;
        this.codec      = codec;
        this.slot       = slot;
    }

    /**
     * Get the name of this object.
     *
     * @return The name of this object.
     */
    public String name() {
        return "ClusterInterceptor";
    }

    /**
     * Destroy this object.
     */
    public void destroy() {}

    /**
     * At this point, we need to pick a new server to target this request at.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     * @throws ForwardRequest If we want to forward this call.
     */
    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        // On first sight of a target, registers its cluster info. Then it either forwards to
        // another replica through ForwardRequest or attaches the cached version as a request
        // service context.
        try {
            TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());
            // Null results when the target carries no cluster component. If another thread
            // registered the target first, that thread's entry is returned.
            if (ti == null)
                ti = TargetInfo.findOrCreateTargetInfo(ri.effective_target(), getClusterComponent(ri), codec);
            org.omg.CORBA.Object o = loadBalance(ri);
            // Forwarding to the object already targeted would loop, so only a different reference
            // raises ForwardRequest.
            if (o != null && o != ri.effective_target()) {
                if (DEBUG) p("forwarding to: " + printObject(o));
                throw new ForwardRequest(o);
            } else if (ti != null && ti != TargetInfo.NULL_TARGET_INFO) {
                if (DEBUG) p("sending version: " + ti.getVersion() + " for " + ri.operation() + "()");
                ri.add_request_service_context(ti.getVersionContext(), true);
            }
        } catch (TypeMismatch tm) {
            if (DEBUG) p("bad cluster key in request target for: " + ri.operation() + "()");
        } catch (FormatMismatch fm) {
            if (DEBUG) p("bad cluster key in request target for: " + ri.operation() + "()");
        }
    }

    /**
     * Do nothing.
     */
    public void send_poll(ClientRequestInfo ri) {
        if (DEBUG) p("send_poll(" + ri.operation() + ")");
    }

    /**
     * Update the target info with the new cluster context.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     */
    public void receive_reply(ClientRequestInfo ri) {
        try {
            // getClusterContext returns null when the reply has no cluster context, and
            // updateTargetInfo then does nothing.
            VendorInfoCluster vic = getClusterContext(ri);
            TargetInfo.updateTargetInfo(ri.effective_target(), vic, codec);
        } catch (TypeMismatch tm) {
            if (DEBUG) p("bad cluster context in request target for: " + ri.operation() + "()");
        } catch (FormatMismatch fm) {
            if (DEBUG) p("bad cluster context in request target for: " + ri.operation() + "()");
        }
    }

    /**
     * The call has failed with a system exception.  Fail over to the next member of the cluster.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     */
    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
        // A null or unchanged target lets the original exception reach the caller.
        org.omg.CORBA.Object o = failOver(ri);
        if (o != null && o != ri.effective_target())
            throw new ForwardRequest(o);
        else if (DEBUG) p("couldn't fail over");
    }

    /**
     * Do nothing.
     */
    public void receive_other(ClientRequestInfo ri) {
        if (DEBUG) p("receive_other(" + ri.operation() + ")");
    }

    /**
     * Select the next target in the cluster to which we should route the request.
     * TargetInfo can determine if we should sticky on the same target or not.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     * @return An object with the new target, or <code>null</code> if the target should
     * be unchanged.
     */
    public org.omg.CORBA.Object loadBalance(ClientRequestInfo ri) {
        TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());
        if (ti == null || ti == TargetInfo.NULL_TARGET_INFO || ti.onlyOneTarget()) {
            if (DEBUG) p("target info was null or useless");
            return null;
        } else {
            // The invoking flag is per thread. After a ForwardRequest the ORB calls send_request
            // again for the new target. The flag makes that second pass keep the target and clears
            // itself, so each call is balanced only once.
            if (ti.invoking()) {
                ti.setInvoking(false);
                if (DEBUG) p("already invoking");
                return null;
            }
            org.omg.CORBA.Object next = ti.selectNextTarget();
            if (next != null) {
                ti.setInvoking(true);
                if (DEBUG) p("got target info for: " + ri.operation() + "()");
                return next;
            }
            if (DEBUG) p("target for: " + ri.operation() + "() unchanged");
            return null;
        }
    }

    /**
     * The call has failed with a system exception.  Fail over to the next member of the cluster.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     * @return The next server to target the request to.
     */
    public org.omg.CORBA.Object failOver(ClientRequestInfo ri) {
        // Only system exceptions can fail over; user exceptions and normal replies return null.
        if (ri.reply_status() != SYSTEM_EXCEPTION.value)
            return null;
        // Reads the system exception encoding in order: repository id, minor code, completion
        // status.
        Any ex = ri.received_exception();
        InputStream in = ex.create_input_stream();
        String name = in.read_string();
        int minor = in.read_long();
        int completed = in.read_long();
        try {
            in.close();
        } catch (IOException ie) {
        }

        // Only communication-level failures are retried. BAD_PARAM counts only when its minor code
        // marks a bad address conversion.
        if (name.equals(COMM_FAILURE_ID) || name.equals(MARSHAL_ID) || name.equals(OBJECT_NOT_EXIST_ID)
            || (name.equals(BAD_PARAM_ID) && MinorCodes.isBadAddressConversion(minor)))
        {
            if (DEBUG) p("failOver(): received " + name + " exception for " + ri.operation() + "()");
            TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());
            if (ti != null && ti != TargetInfo.NULL_TARGET_INFO) {
                // Looks the entry up again after taking the lock, because the table may have
                // changed since the unlocked lookup.
                synchronized(ti) {
                    ti = TargetInfo.findTargetInfo(ri.effective_target());
                    if (ti == null || ti == TargetInfo.NULL_TARGET_INFO)
                        return null;
                    ti.removeMember(ri.effective_target());
                    if (DEBUG) p("failOver(): " + ti.getReplicas().length + " replicas to choose from, " + completed + " " + ti.clusterComponent.idempotent);
                    // Retries only when a replica remains and the call either did not run
                    // (COMPLETED_NO) or may have run on an idempotent component. COMPLETED_YES
                    // never fails over. Note that && binds tighter than ||.
                    if (ti.getReplicas() != null && ti.getReplicas().length > 0 && (completed == CompletionStatus._COMPLETED_NO || completed == CompletionStatus._COMPLETED_MAYBE && ti.clusterComponent.idempotent)) {
                        // Set so that the send_request following the forward keeps this target
                        // instead of load-balancing again.
                        ti.setInvoking(true);
                        return ti.selectFailoverTarget();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get a <code>ClusterComponent</code> from the target or return null if none is found.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     * @return The <code>ClusterComponent</code> included in there or <code>null</code> if none is found.
     */
    private ClusterComponent getClusterComponent(ClientRequestInfo ri) throws TypeMismatch, FormatMismatch {
        try {
            TaggedComponent clustcomp = ri.get_effective_component(TAG_WLS_CLUSTER_KEY);
            Any any = codec.decode_value(clustcomp.component_data, ClusterComponentHelper.type());
            return ClusterComponentHelper.extract(any);
        } catch (BAD_PARAM bpe) {
            // Only an invalid component id means the target is not clustered; any other BAD_PARAM
            // propagates.
            if (!MinorCodes.hasInvalidComponentId(bpe))
                throw bpe;
            return null;
        }
    }

    /**
     * Get a <code>VendorInfoCluster</code> from the reply service context or return null if none is found.
     *
     * @param ri The <code>ClientRequestInfo</code>.
     * @return The <code>VendorInfoCluster</code> included in there or <code>null</code> if none is found.
     */
    private VendorInfoCluster getClusterContext(ClientRequestInfo ri) throws TypeMismatch, FormatMismatch {
        try {
            ServiceContext clustsc = ri.get_reply_service_context(VENDOR_INFO_CLUSTER);
            Any any = codec.decode_value(clustsc.context_data, VendorInfoClusterHelper.type());
            return VendorInfoClusterHelper.extract(any);
        } catch (BAD_PARAM bpe) {
            // Only a missing service context yields null; any other BAD_PARAM propagates.
            if (!MinorCodes.hasInvalidServiceContextId(bpe)) {
                if (DEBUG) bpe.printStackTrace();
                throw bpe;
            }
            return null;
        }
    }

    protected static void p(String s) {
        System.err.println("<ClusterInterceptor> " + s);
    }

    private static final Delegate delegate(org.omg.CORBA.Object obj) {
        return ((ObjectImpl) obj)._get_delegate();
    }

    static final String printObject(org.omg.CORBA.Object o) {
        if (o == null)
            return "<null>";
        StringBuilder sb = new StringBuilder("<Typeids: [");
        // Joins all type ids with "; " and no trailing separator; an empty id array prints as
        // "[]".
        String[] ids = ((ObjectImpl) o)._ids();
        if (ids.length > 0) {
            for (int i = 0; i < ids.length - 1; i++) {
                sb.append(ids[i]);
                sb.append("; ");
            }
            sb.append(ids[ids.length - 1]);
        }
        sb.append("], Stub: ");
        return sb.append(o.getClass().getName()).append(">: ")
            .append(printObject(delegate(o))).toString();
    }

    static String printObject(Delegate o) {
        return "<" + Integer.toHexString(o.hashCode()) + ">";
    }
}
