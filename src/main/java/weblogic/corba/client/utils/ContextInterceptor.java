/*
 * Carries work-context data between client and server on IIOP calls. Before each request, the
 * local work-context interceptor writes its data into a ContextOutputImpl; the resulting struct
 * Any is encoded by the codec and added as a service context under the vendor id. On each reply
 * the same id is read back: its bytes are copied into an ORB stream and handed to the interceptor
 * through a ContextInputImpl, and a reply without that context is reported as a null response.
 * Exceptions and other outcomes are not processed.
 */
package weblogic.corba.client.utils;

import java.io.IOException;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

import weblogic.corba.client.GetORBUtil;
import weblogic.corba.client.MinorCodes;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.spi.WorkContextMapInterceptor;

/**
 * <tt>ContextInterceptor</tt> is a client side portable interceptor which
 * transmits WorkContext interceptor information from the client to the server.
 *
 * @see org.omg.PortableInterceptor.ClientRequestInterceptor
 */
public final class ContextInterceptor
    extends LocalObject
    implements ClientRequestInterceptor
{
    //--------------------------------[ Debug Flag ]-------------------------------------

    private static final boolean DEBUG = false;

    //-----------------------------[ Service Context ]-------------------------------------------

    public static final int VENDOR_RUNTIME_CONTEXT = 1111834891;

    //-----------------------------[ Fields ]----------------------------------------------------

    private final Codec codec;
    /**
     * Passed on to each ContextOutputImpl, which needs it to build the DynStruct for the encoded
     * value.
     */
    private final DynAnyFactory factory;

    //----------------------------[ Constructor ]-------------------------------------------------

    public ContextInterceptor(Codec codec, DynAnyFactory factory)
        throws Exception
    {
        this.codec = codec;
        this.factory = factory;
    }

    //---------------------[ Implementation of name() ]-------------------------------------------

    public String name() { return "ContextInterceptor"; }

    //---------------------[ Implementation of destroy() ]----------------------------------------

    public void destroy() {}

    //-----------------[ Implementation of ClientRequestInterceptor.send_request()]---------------

    public void send_request(ClientRequestInfo ri)
        throws ForwardRequest
    {
        // A null result, meaning no local interceptor or a failed encoding, sends the request
        // without a work context.
        ServiceContext ctx = encodeContexts(ri);
        if (ctx != null) {
            ri.add_request_service_context(ctx, true);
        }
    }

    public void send_poll(ClientRequestInfo ri) {}

    public void receive_reply(ClientRequestInfo ri) {
        decodeContexts(ri);
    }

    public void receive_exception(ClientRequestInfo ri)
        throws ForwardRequest
    {}

    public void receive_other(ClientRequestInfo ri) {}

    //-------------------------------[ private methods ]--------------------------------------------

    private ServiceContext encodeContexts(ClientRequestInfo requestInfo) {
        try {
            // Without a local interceptor there is nothing to send, so no service context is
            // built.
            WorkContextMapInterceptor interceptor = WorkContextHelper.getWorkContextHelper().getLocalInterceptor();
            if (interceptor == null) {
                return null;
            }
            ContextOutputImpl co = new ContextOutputImpl(GetORBUtil.getOrb(requestInfo), factory);
            // The interceptor writes its entries through co in order; co collects them as members
            // of one struct.
            interceptor.sendRequest(co, WorkContextMapInterceptor.PROPAGATION_RMI);
            // encode_value turns the struct Any into the byte form a service context carries.
            return new ServiceContext(VENDOR_RUNTIME_CONTEXT, codec.encode_value(co.get_any()));
        } catch (InvalidTypeForEncoding itfe) {
            // Encoding and write failures drop the context rather than failing the request.
            return null;
        } catch (IOException ioe) {
            return null;
        }
    }

    private void decodeContexts(ClientRequestInfo ri) {
        WorkContextMapInterceptor
            interceptor = WorkContextHelper.getWorkContextHelper().getInterceptor();
        try {
            ServiceContext ctx = ri.get_reply_service_context(VENDOR_RUNTIME_CONTEXT);
            OutputStream out = GetORBUtil.getOrb(ri).create_output_stream();
            // Copies the raw bytes into an ORB output stream so that they can be read back through
            // a portable InputStream.
            out.write_octet_array(ctx.context_data, 0, ctx.context_data.length);
            InputStream in = out.create_input_stream();
            // skip the leading octet
            in.read_boolean();
            // The ContextInputImpl reads the remaining bytes in the order the server wrote them.
            interceptor.receiveResponse(new ContextInputImpl(in));
        } catch (BAD_PARAM bpe) {
            // Only the minor code for a missing service context is treated as "no data"; any other
            // BAD_PARAM propagates to the caller.
            if (!MinorCodes.hasInvalidServiceContextId(bpe)) {
                throw bpe;
            }
            // The interceptor is still told about the reply, with null standing for an empty
            // response.
            receiveNullResponse(interceptor);
        } catch (IOException ioe) {}
    }

    private void receiveNullResponse(WorkContextMapInterceptor interceptor) {
        try {
            // An IOException from a null response is ignored so that the reply completes normally.
            interceptor.receiveResponse(null);
        } catch (IOException ioe) {}
    }

    //-----------------------------------------[ Logs ]-------------------------------------------

    protected static void p(String msg) {
        System.err.println("<ContextInterceptor> " + msg);
    }
}
