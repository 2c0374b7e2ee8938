package weblogic.corba.client.utils;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import weblogic.corba.client.MinorCodes;
import weblogic.corba.client.Version;

/**
 * <tt>VersionInterceptor</tt> tells the peer which client version sends a request. On the client
 * side every outgoing request carries the {@link Version} constants in the
 * {@link #VENDOR_VERSION_CONTEXT} service context; on the server side (calls back into the client)
 * the context is read when present.
 *
 * <p>Context data: the codec's encoding (CDR encapsulation) of an Any holding an octet sequence
 * (<tt>CORBA::OctetSeq</tt>) of five octets: MAJOR, MINOR, SERVICEPACK, ROLLINGPATCH,
 * PATCHUPDATE. Decode with <tt>codec.decode_value(data, OctetSeqHelper.type())</tt>.</p>
 */
public final class VersionInterceptor
    extends LocalObject
    implements ClientRequestInterceptor, ServerRequestInterceptor
{
    //--------------------------------[ Debug Flag ]-------------------------------------

    private static final boolean DEBUG = false;

    //-----------------------------[ Service Context ]-------------------------------------------

    /** Service context id of the version context, 0x4245410F. */
    public static final int VENDOR_VERSION_CONTEXT = 1111834895;

    //-----------------------------[ Fields ]----------------------------------------------------

    private final Codec codec;
    /**
     * Used only to create the Any that carries the version octets.
     */
    private final ORB orb;
    /** Built on first use and then sent with every request. */
    private volatile ServiceContext versionContext;

    //----------------------------[ Constructor ]-------------------------------------------------

    public VersionInterceptor(Codec codec, ORB orb) {
        this.codec = codec;
        this.orb = orb;
    }

    //---------------------[ Implementation of name() ]-------------------------------------------

    public String name() { return "VersionInterceptor"; }

    /**
     * Nothing is held that needs releasing.
     */
    public void destroy() {}

    //-----------------[ Implementation of ClientRequestInterceptor ]----------------------------

    public void send_request(ClientRequestInfo ri)
        throws ForwardRequest
    {
        // Null when encoding failed: the request goes out without the context, and the next
        // request tries again.
        ServiceContext ctx = getVersionContext();
        if (ctx != null) {
            // true replaces a context with the same id already on the request instead of raising
            // BAD_INV_ORDER.
            ri.add_request_service_context(ctx, true);
        }
    }

    public void send_poll(ClientRequestInfo ri) {}

    public void receive_reply(ClientRequestInfo ri) {}

    public void receive_exception(ClientRequestInfo ri)
        throws ForwardRequest
    {}

    public void receive_other(ClientRequestInfo ri)
        throws ForwardRequest
    {}

    //-----------------[ Implementation of ServerRequestInterceptor ]----------------------------

    public void receive_request_service_contexts(ServerRequestInfo ri)
        throws ForwardRequest
    {
        // Read even with DEBUG off, so an unexpected BAD_PARAM still fails the incoming request;
        // otherwise the result is unused.
        byte[] version = readVersion(ri);
        if (DEBUG && version != null) {
            p("peer version " + toString(version) + " for " + ri.operation() + "()");
        }
    }

    public void receive_request(ServerRequestInfo ri)
        throws ForwardRequest
    {}

    public void send_reply(ServerRequestInfo ri) {}

    public void send_exception(ServerRequestInfo ri)
        throws ForwardRequest
    {}

    public void send_other(ServerRequestInfo ri)
        throws ForwardRequest
    {}

    //-------------------------------[ private methods ]--------------------------------------------

    private ServiceContext getVersionContext() {
        // Read the volatile once. Threads racing here may each build a context, but its contents
        // are constants, so either one can be kept.
        ServiceContext ctx = versionContext;
        if (ctx == null) {
            try {
                Any any = orb.create_any();
                // Octet order is the wire format the peer decodes; keep it as in the class
                // comment.
                OctetSeqHelper.insert(any, new byte[] {
                    Version.MAJOR, Version.MINOR, Version.SERVICEPACK,
                    Version.ROLLINGPATCH, Version.PATCHUPDATE });
                // encode_value omits the TypeCode, so readers must supply OctetSeqHelper.type() to
                // decode.
                ctx = new ServiceContext(VENDOR_VERSION_CONTEXT, codec.encode_value(any));
                versionContext = ctx;
            } catch (InvalidTypeForEncoding itfe) {
                if (DEBUG) p("couldn't encode version context");
            }
        }
        return ctx;
    }

    /**
     * @return the version octets of the request, or null when the request has no (readable)
     * version context
     */
    private byte[] readVersion(ServerRequestInfo ri) {
        try {
            ServiceContext ctx = ri.get_request_service_context(VENDOR_VERSION_CONTEXT);
            // The decode TypeCode must match the encoded one; a mismatch or malformed data raises
            // the exceptions caught below.
            return OctetSeqHelper.extract(codec.decode_value(ctx.context_data, OctetSeqHelper.type()));
        } catch (BAD_PARAM bpe) {
            // Only a missing context is expected; any other BAD_PARAM propagates.
            if (!MinorCodes.hasInvalidServiceContextId(bpe)) {
                throw bpe;
            }
        } catch (FormatMismatch fm) {
            if (DEBUG) p("bad version context for " + ri.operation() + "()");
        } catch (TypeMismatch tm) {
            if (DEBUG) p("bad version context for " + ri.operation() + "()");
        }
        return null;
    }

    private static String toString(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < version.length; i++) {
            if (i > 0) sb.append('.');
            // Masking keeps octets above 127 positive: (byte) 0xC8 prints as 200, not -56.
            sb.append(version[i] & 0xFF);
        }
        return sb.toString();
    }

    //-----------------------------------------[ Logs ]-------------------------------------------

    protected static void p(String msg) {
        System.err.println("<VersionInterceptor> " + msg);
    }
}
