/*
 * Part of the stand-in server written for this project: a server interceptor on the main ORB that
 * decodes and prints the work contexts (service context 0x4245410b), the request URL (0x4245410e)
 * and the client version (0x4245410f) each request carries, and answers a request that carried
 * work contexts with a work context of its own (key "standin.reply") in the reply.
 */
package standin;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import com.sun.corba.se.impl.encoding.EncapsInputStream;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.interceptors.ORBInitInfoImpl;
import com.sun.corba.se.spi.orb.ORB;

import weblogic.workarea.StringWorkContext;

public class Contexts extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

    static final int WORK_CONTEXTS = 0x4245410b, REQUEST_URL = 0x4245410e, VERSION = 0x4245410f;
    public static final String REPLY_KEY = "standin.reply";

    private ORB orb;

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        orb = ((ORBInitInfoImpl) info).getORB();
        try {
            info.add_server_request_interceptor(this);
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public String name() {
        return "StandInContexts";
    }

    public void destroy() {
    }

    public void receive_request_service_contexts(ServerRequestInfo ri) {
        StringBuilder sb = new StringBuilder();
        InputStream in = data(ri, VERSION);
        if (in != null) {
            byte[] v = new byte[in.read_ulong()];
            in.read_octet_array(v, 0, v.length);
            sb.append(" version ");
            for (int i = 0; i < v.length; i++) {
                sb.append(i > 0 ? "." : "").append(v[i]);
            }
        }
        if ((in = data(ri, REQUEST_URL)) != null) {
            sb.append(" request url ").append(in.read_string());
        }
        if ((in = data(ri, WORK_CONTEXTS)) != null) {
            // writeInt(count), then per entry the key, the class name and the context's fields
            sb.append(" work contexts {");
            for (int i = 0, n = in.read_long(); i < n; i++) {
                String key = in.read_string(), cls = in.read_string();
                sb.append(i > 0 ? ", " : "").append(key).append('=');
                if (!cls.equals(StringWorkContext.class.getName())) {
                    sb.append(cls);     // fields of other classes are not known here
                    break;
                }
                sb.append('"').append(in.read_wstring()).append('"');
            }
            sb.append('}');
        }
        if (sb.length() > 0) {
            System.out.println("contexts of " + ri.operation() + ":" + sb);
        }
    }

    public void send_reply(ServerRequestInfo ri) {
        if (data(ri, WORK_CONTEXTS) == null) {
            return;
        }
        EncapsOutputStream out = new EncapsOutputStream(orb);
        out.putEndian();
        out.write_long(1);
        out.write_string(REPLY_KEY);
        out.write_string(StringWorkContext.class.getName());
        out.write_wstring("reply to " + ri.operation());
        ri.add_reply_service_context(new ServiceContext(WORK_CONTEXTS, out.toByteArray()), true);
    }

    /** The context's encapsulation, positioned after its byte-order octet, or null. */
    private InputStream data(ServerRequestInfo ri, int id) {
        try {
            byte[] d = ri.get_request_service_context(id).context_data;
            EncapsInputStream in = new EncapsInputStream(orb, d, d.length);
            in.consumeEndian();
            return in;
        } catch (BAD_PARAM notThere) {
            return null;
        }
    }

    public void receive_request(ServerRequestInfo ri) {
    }

    public void send_exception(ServerRequestInfo ri) {
    }

    public void send_other(ServerRequestInfo ri) {
    }
}
