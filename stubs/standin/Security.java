/*
 * Part of the stand-in server written for this project (see StandInServer): its CSIv2 side. An
 * IOR interceptor puts a CSIv2 component (tag 33: GSSUP client authentication with a target name,
 * identity assertion supported, nothing required) in every object reference, and a server request
 * interceptor reads the SAS service context (15) of each request: it checks GSSUP user and
 * password against the user set with setUser, replies CompleteEstablishContext (stateful) or a
 * ContextError with NO_PERMISSION, keeps the contexts it established, answers an unknown
 * MessageInContext with ContextError major 4 minor 1, forgets a context on DiscardSecurityContext
 * (service context 1111834893) and prints who each call runs as. Calls without an SAS context run
 * as anonymous.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import com.sun.corba.se.impl.interceptors.ORBInitInfoImpl;

import weblogic.corba.cos.security.GSSUtil;

/**
 * Builds the CSIv2 component once, on the first establish_components call, and puts the same bytes
 * into every later reference. Each request is checked in receive_request_service_contexts: a
 * discard context is handled first, then the SAS context. A refused request gets its ContextError
 * reply context before NO_PERMISSION is thrown, so the error reaches the client with the
 * exception. Established contexts live in one static map that every instance shares;
 * forgetContexts empties it.
 */
public class Security extends LocalObject
        implements ORBInitializer, IORInterceptor, ServerRequestInterceptor {

    /** The GSS target name (realm) in the component; the client appends it to asserted names. */
    private static final String TARGET_NAME = "standin";

    private static final int SAS = SecurityAttributeService.value;
    private static final int DISCARD = 1111834893;
    /** GSSUP mechanism OID 2.23.130.1.1.1, DER encoded. */
    private static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

    private static volatile String user = "demo";
    private static volatile String password = "demo-password";

    /** Established contexts: client context id to the identity it runs as. */
    private static final Map<Long, String> contexts = new ConcurrentHashMap<>();

    private ORB orb;
    private Codec codec;
    private byte[] component;

    /**
     * Sets the user GSSUP logins are checked against, as "name:password".
     */
    public static void setUser(String userAndPassword) {
        int colon = userAndPassword.indexOf(':');
        user = userAndPassword.substring(0, colon);
        password = userAndPassword.substring(colon + 1);
        System.out.println("stand-in security: user " + user);
    }

    /**
     * Forgets all established contexts, as a restarted server would.
     */
    public static void forgetContexts() {
        contexts.clear();
    }

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        try {
            orb = ((ORBInitInfoImpl) info).getORB();
            codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            info.add_ior_interceptor(this);
            info.add_server_request_interceptor(this);
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public String name() {
        return "StandInSecurity";
    }

    public void destroy() {
    }

    public synchronized void establish_components(IORInfo info) {
        if (component == null) {
            AS_ContextSec as = new AS_ContextSec(EstablishTrustInClient.value, (short) 0,
                    GSSUP_OID, GSSUtil.createGSSUPGSSNTExportedName(TARGET_NAME));
            SAS_ContextSec sas = new SAS_ContextSec(IdentityAssertion.value, (short) 0,
                    new ServiceConfiguration[0], new byte[][] { GSSUP_OID },
                    ITTAnonymous.value | ITTPrincipalName.value);
            // no transport security
            CompoundSecMech mech = new CompoundSecMech((short) 0,
                    new TaggedComponent(TAG_NULL_TAG.value, new byte[0]), as, sas);
            Any any = orb.create_any();
            CompoundSecMechListHelper.insert(any,
                    new CompoundSecMechList(true, new CompoundSecMech[] { mech }));
            component = encode(any);
        }
        info.add_ior_component(new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, component));
    }

    public void receive_request_service_contexts(ServerRequestInfo ri) {
        ServiceContext discard = context(ri, DISCARD);
        if (discard != null) {
            long id = decode(discard.context_data, orb.get_primitive_tc(
                    org.omg.CORBA.TCKind.tk_longlong)).extract_longlong();
            contexts.remove(id);
            System.out.println("security: discarded context " + id);
        }
        ServiceContext sc = context(ri, SAS);
        String who = "anonymous";
        if (sc != null) {
            SASContextBody body = SASContextBodyHelper.extract(
                    decode(sc.context_data, SASContextBodyHelper.type()));
            if (body.discriminator() == MTEstablishContext.value) {
                who = establish(ri, body.establish_msg());
            } else if (body.discriminator() == MTMessageInContext.value) {
                MessageInContext msg = body.in_context_msg();
                who = contexts.get(msg.client_context_id);
                if (who == null) {
                    refuse(ri, msg.client_context_id, 4, "no context " + msg.client_context_id);
                }
                if (msg.discard_context) {
                    contexts.remove(msg.client_context_id);
                }
                who += " in context " + msg.client_context_id;
            }
        }
        System.out.println("security: " + ri.operation() + " as " + who);
    }

    private String establish(ServerRequestInfo ri, EstablishContext ec) {
        long id = ec.client_context_id;
        String who = "anonymous";
        byte[] token = ec.client_authentication_token;
        if (token.length > 0) {
            // GSS framing: 0x60, DER length, mechanism OID, then the CDR encapsulated token
            int pos = 2 + ((token[1] & 0x80) == 0 ? 0 : token[1] & 0x7f);
            if (!GSSUtil.isGSSUPMech(Arrays.copyOfRange(token, pos, pos + GSSUP_OID.length))) {
                refuse(ri, id, 2, "not a GSSUP token");
            }
            InitialContextToken ict = InitialContextTokenHelper.extract(decode(Arrays.copyOfRange(
                    token, pos + GSSUP_OID.length, token.length), InitialContextTokenHelper.type()));
            String name = new String(ict.username, StandardCharsets.UTF_8);
            if (!name.equals(GSSUtil.getQuotedGSSUserName(user))
                    || !password.equals(new String(ict.password, StandardCharsets.UTF_8))) {
                refuse(ri, id, 1, "wrong user or password for " + name);
            }
            who = "user " + name;
        } else if (ec.identity_token.discriminator() == ITTPrincipalName.value) {
            who = "asserted identity "
                    + GSSUtil.extractGSSUPGSSNTExportedName(ec.identity_token.principal_name());
        }
        contexts.put(id, who);
        SASContextBody reply = new SASContextBody();
        reply.complete_msg(new CompleteEstablishContext(id, true, new byte[0]));
        ri.add_reply_service_context(new ServiceContext(SAS, encode(sasAny(reply))), true);
        return who + ", context " + id + " established";
    }

    /**
     * Replies a ContextError for the context and fails the call with NO_PERMISSION.
     */
    private void refuse(ServerRequestInfo ri, long id, int major, String why) {
        contexts.remove(id);
        SASContextBody reply = new SASContextBody();
        reply.error_msg(new ContextError(id, major, 1, new byte[0]));
        ri.add_reply_service_context(new ServiceContext(SAS, encode(sasAny(reply))), true);
        System.out.println("security: " + ri.operation() + " refused: " + why);
        throw new NO_PERMISSION(why);
    }

    private Any sasAny(SASContextBody body) {
        Any any = orb.create_any();
        SASContextBodyHelper.insert(any, body);
        return any;
    }

    private byte[] encode(Any any) {
        try {
            return codec.encode_value(any);
        } catch (Exception e) {
            throw new org.omg.CORBA.MARSHAL(e.toString());
        }
    }

    private Any decode(byte[] data, org.omg.CORBA.TypeCode type) {
        try {
            return codec.decode_value(data, type);
        } catch (Exception e) {
            throw new org.omg.CORBA.MARSHAL(e.toString());
        }
    }

    private static ServiceContext context(ServerRequestInfo ri, int id) {
        try {
            return ri.get_request_service_context(id);
        } catch (BAD_PARAM notThere) {
            return null;
        }
    }

    public void receive_request(ServerRequestInfo ri) {
    }

    public void send_reply(ServerRequestInfo ri) {
    }

    public void send_exception(ServerRequestInfo ri) {
    }

    public void send_other(ServerRequestInfo ri) {
    }
}
