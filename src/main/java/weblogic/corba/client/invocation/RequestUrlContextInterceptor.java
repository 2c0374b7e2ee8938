/*
 * Client request interceptor that attaches the current request URL to outgoing calls as a service
 * context. send_request reads RequestUrl.get(). When that value is non-null,
 * createRequestUrlContext wraps it in a RequestUrlContext and inserts it into an Any created by
 * the request's ORB. It then encodes the Any with the codec given at construction and adds the
 * bytes under a fixed context id. The other interception points do nothing.
 */
package weblogic.corba.client.invocation;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

import weblogic.corba.client.GetORBUtil;
import weblogic.iiop.RequestUrl;

public class RequestUrlContextInterceptor
    extends LocalObject
    implements ClientRequestInterceptor
{

    private Codec codec;

    public RequestUrlContextInterceptor(Codec codec) {
        this.codec = codec;
    }

    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        String requestUrl = RequestUrl.get();
        if (requestUrl == null) {
            return;
        }
        // Passing false for replace means the ORB rejects a second context with the same id rather
        // than overwriting it; if encoding fails, the request goes ahead without the context.
        try {
            ri.add_request_service_context(
                    createRequestUrlContext(requestUrl, ri), false);
        } catch (InvalidTypeForEncoding ite) {
        }
    }

    public String name() {
        return "RequestUrlContextInterceptor";
    }

    public void destroy() {
    }

    public void send_poll(ClientRequestInfo ri) {
    }

    public void receive_reply(ClientRequestInfo ri) {
    }

    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
    }

    public void receive_other(ClientRequestInfo ri) throws ForwardRequest {
    }

    private ServiceContext createRequestUrlContext(
            String requestUrl,
            ClientRequestInfo ri) throws InvalidTypeForEncoding
    {
        Any a = getOrb(ri).create_any();
        RequestUrlContextHelper.insert(a,
                new RequestUrlContext(requestUrl));
        byte[] cdr = codec.encode_value(a);
        return new ServiceContext(1111834894, cdr);
    }

    private static ORB getOrb(ClientRequestInfo requestInfo) {
        return GetORBUtil.getOrb(requestInfo);
    }
}
