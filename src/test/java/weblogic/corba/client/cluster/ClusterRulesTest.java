/*
 * Tests the client-side cluster routing rules inside one ORB, with no server running: each replica
 * is a new corbaloc reference on its own loopback port, and nothing is ever sent to it. The
 * one-time setup provides the ORB and CDR codec that every test shares. cluster() registers a
 * TargetInfo through findOrCreateTargetInfo. failsOver drives ClusterInterceptor.receive_exception
 * with a proxied ClientRequestInfo built by info(). TargetInfo lookups are static, so each test
 * builds new references instead of depending on test order.
 */
package weblogic.corba.client.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

import weblogic.corba.iiop.cluster.Selector;
import weblogic.corba.iiop.cluster.SelectorFactory;

/**
 * The routing rules: TargetInfo's choice of the next replica, its table of references, membership
 * updates; the selectors; the exceptions ClusterInterceptor fails over on.
 */
public class ClusterRulesTest {

    /**
     * The completion statuses as ints, because info() writes the completed field as a ulong.
     */
    private static final int NO = CompletionStatus._COMPLETED_NO;
    private static final int MAYBE = CompletionStatus._COMPLETED_MAYBE;
    private static final int YES = CompletionStatus._COMPLETED_YES;

    private static ORB orb;
    private static Codec codec;
    /**
     * Each ref() call takes this value and increments it, so every reference gets its own port and
     * therefore its own IOR; no listener is expected on these ports.
     */
    private static int port = 1;

    @BeforeClass
    public static void orb() throws Exception {
        Properties props = new Properties();
        // Names the ORB class explicitly, so ORB.init does not use its default lookup.
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        orb = ORB.init(new String[0], props);
        // Encoding format 0 is CDR encapsulation, here at version 1.2; this codec is passed to
        // every TargetInfo and ClusterInterceptor and decodes the version context checked in
        // targetInfo.
        codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
                .create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));
    }

    /** A reference no other test uses (nothing is ever sent to it). */
    private static org.omg.CORBA.Object ref() {
        return orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port++ + "/replica");
    }

    /**
     * Builds n NamingContext stubs, so every replica IOR has the same type id, and registers them
     * under replicas[0] with a round-robin component; selectNextTarget then steps forward from
     * index 0.
     */
    private static TargetInfo cluster(boolean idempotent, boolean stick, int n) {
        org.omg.CORBA.Object[] replicas = new org.omg.CORBA.Object[n];
        for (int i = 0; i < n; i++)
            replicas[i] = NamingContextHelper.unchecked_narrow(ref());
        return TargetInfo.findOrCreateTargetInfo(replicas[0],
                new ClusterComponent("round-robin", idempotent, stick, "c", replicas, 1), codec);
    }

    @Test
    public void targetInfo() throws Exception {
        TargetInfo ti = cluster(false, false, 3);
        org.omg.CORBA.Object[] r = ti.getReplicas().clone();
        // Round-robin from index 0 gives select(0,3)=1, then 2, then wraps to 0, as in the
        // selectors test.
        assertSame(r[1], ti.selectNextTarget());
        assertSame(r[2], ti.selectNextTarget());
        assertSame(r[0], ti.selectNextTarget());

        // every replica finds the same entry, through any stub on its IOR unless both stubs carry
        // one type id each and the ids differ
        assertSame(ti, TargetInfo.findTargetInfo(r[2]));
        assertSame(ti, TargetInfo.findTargetInfo(NamingContextHelper.unchecked_narrow(r[2])));
        org.omg.CORBA.Object plain = orb.string_to_object(orb.object_to_string(r[2]));
        assertSame(ti, TargetInfo.findTargetInfo(plain));
        // A BindingIterator stub has a type id that differs from the registered NamingContext id,
        // so the lookup misses.
        assertNull(TargetInfo.findTargetInfo(BindingIteratorHelper.unchecked_narrow(r[2])));
        assertNull(TargetInfo.findTargetInfo(ref()));
        // Without a ClusterComponent nothing is created, so an unknown reference gets null.
        assertNull(TargetInfo.findOrCreateTargetInfo(ref(), null, codec));
        // A replica that already has an entry returns that entry, even though a different
        // component is passed.
        assertSame(ti, TargetInfo.findOrCreateTargetInfo(r[1], new ClusterComponent(
                "random", true, true, "c", new org.omg.CORBA.Object[] {ref()}, 9), codec));

        // An unknown reference removes nothing.
        ti.removeMember(ref());
        assertEquals(3, ti.getReplicas().length);
        // Removing through the stub rebuilt from r[2]'s string drops r[2], so members are matched
        // by IOR and not by stub identity.
        ti.removeMember(plain);
        assertEquals(Arrays.asList(r[0], r[1]), Arrays.asList(ti.getReplicas()));
        assertFalse(ti.onlyOneTarget());

        // a membership update replaces version, replicas and the version context
        org.omg.CORBA.Object added = ref();
        // The update found through r[0] installs version 5 and the members {r[0], added}; added
        // can now be looked up, and the dropped r[1] no longer maps to the entry.
        TargetInfo.updateTargetInfo(r[0], new VendorInfoCluster(5, new org.omg.CORBA.Object[] {r[0], added}), codec);
        assertEquals(5, ti.getVersion());
        assertEquals(Arrays.asList(r[0], added), Arrays.asList(ti.getReplicas()));
        assertSame(ti, TargetInfo.findTargetInfo(added));
        assertNull(TargetInfo.findTargetInfo(r[1]));
        // The version context holds a CDR-encoded VendorInfoCluster; decoding it with the shared
        // codec gives version 5 back.
        assertEquals(5, VendorInfoClusterHelper.extract(codec.decode_value(
                ti.getVersionContext().context_data, VendorInfoClusterHelper.type())).version);

        // stickToFirstServer: load balancing keeps the target, a fail-over still moves
        TargetInfo sticky = cluster(false, true, 3);
        // With stickToFirstServer, selectNextTarget returns null, meaning keep the current target;
        // selectFailoverTarget still moves from index 0 to replica 1.
        assertNull(sticky.selectNextTarget());
        assertNull(sticky.selectNextTarget());
        assertSame(sticky.getReplicas()[1], sticky.selectFailoverTarget());
        assertTrue(cluster(false, false, 1).onlyOneTarget());
    }

    @Test
    public void selectors() {
        Selector rr = SelectorFactory.getSelector("round-robin");
        // Both null and an unrecognised name fall back to the same round-robin instance.
        assertSame(rr, SelectorFactory.getSelector(null));
        assertSame(rr, SelectorFactory.getSelector("weight-based"));
        // select(current, size) returns the next index: (0,3) gives 1, (2,3) wraps to 0, an index
        // past the end or a negative one restarts at 0, and size 1 gives 0.
        assertEquals(1, rr.select(0, 3));
        assertEquals(0, rr.select(2, 3));
        assertEquals(0, rr.select(5, 2)); // past the end after a removal
        assertEquals(0, rr.select(-2, 3));
        assertEquals(0, rr.select(0, 1));

        // The name is trimmed and matched without regard to case, and random-affinity maps to the
        // same instance as random.
        Selector random = SelectorFactory.getSelector(" Random-Affinity");
        assertSame(random, SelectorFactory.getSelector("random"));
        assertNotSame(rr, random);
        boolean[] seen = new boolean[3];
        // With 200 draws, the chance of never seeing one slot is (2/3)^200, so the loop shows that
        // every index can come out.
        for (int i = 0; i < 200; i++)
            seen[random.select(0, 3)] = true;
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(0, random.select(0, 1));
    }

    @Test
    public void failOverTable() throws Exception {
        String comm = "IDL:omg.org/CORBA/COMM_FAILURE:1.0";
        String badParam = "IDL:omg.org/CORBA/BAD_PARAM:1.0";
        // Fail-over only happens on COMM_FAILURE, MARSHAL, OBJECT_NOT_EXIST and BAD_PARAM with
        // that one minor code. COMPLETED_NO is required unless the method is idempotent, where
        // MAYBE also qualifies; COMPLETED_YES never fails over.
        assertTrue(failsOver(comm, 0, NO, false));
        assertTrue(failsOver("IDL:omg.org/CORBA/MARSHAL:1.0", 0, NO, false));
        assertTrue(failsOver("IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0", 0, NO, false));
        assertTrue(failsOver(badParam, 0x4f4d0008, NO, false)); // bad address conversion, OMG vmcid
        assertFalse(failsOver(badParam, 0x4f4d001a, NO, false));
        assertFalse(failsOver("IDL:omg.org/CORBA/TRANSIENT:1.0", 0, NO, false));
        assertFalse(failsOver(comm, 0, MAYBE, false));
        assertTrue(failsOver(comm, 0, MAYBE, true));
        assertFalse(failsOver(comm, 0, YES, true));

        ClusterInterceptor ci = new ClusterInterceptor(null, codec, 0);
        TargetInfo ti = cluster(true, false, 2);
        org.omg.CORBA.Object target = ti.getReplicas()[0];
        // A USER_EXCEPTION status gets no fail-over target and leaves both replicas in place, even
        // with a fail-over repository id.
        assertNull(ci.failOver(info(target, USER_EXCEPTION.value, comm, 0, NO)));
        assertEquals(2, ti.getReplicas().length);
        // the last replica left: nothing to fail over to
        TargetInfo one = cluster(true, false, 1);
        assertNull(ci.failOver(info(one.getReplicas()[0], SYSTEM_EXCEPTION.value, comm, 0, NO)));
    }

    /**
     * receive_exception on the first of three replicas: true when it forwards to another one; the
     * failed replica is removed in every case the exception is one to fail over on.
     */
    private static boolean failsOver(String id, int minor, int completed, boolean idempotent) {
        TargetInfo ti = cluster(idempotent, false, 3);
        org.omg.CORBA.Object target = ti.getReplicas()[0];
        try {
            // Returning normally means the interceptor let the exception through; a ForwardRequest
            // means it picked another replica.
            new ClusterInterceptor(null, codec, 0).receive_exception(
                    info(target, SYSTEM_EXCEPTION.value, id, minor, completed));
            return false;
        } catch (ForwardRequest forward) {
            // The failed replica was dropped, leaving 2 of 3, and the forward target is one of the
            // survivors.
            assertEquals(2, ti.getReplicas().length);
            assertTrue(Arrays.asList(ti.getReplicas()).contains(forward.forward));
            assertFalse(forward.forward._is_equivalent(target));
            assertTrue(ti.invoking()); // the send_request after the forward keeps the new target
            // Clears the invoking flag that the forward set, leaving this entry idle.
            ti.setInvoking(false);
            return true;
        }
    }

    /** A ClientRequestInfo for a reply with the given status and system exception. */
    private static ClientRequestInfo info(org.omg.CORBA.Object target, short status, String id, int minor,
                                          int completed) {
        // Marshals the Any as a received system exception is laid out: the repository id string,
        // then minor and completed as ulongs, read back against an exception TypeCode with those
        // two members.
        TypeCode ulong = orb.get_primitive_tc(TCKind.tk_ulong);
        TypeCode tc = orb.create_exception_tc(id, "SystemException", new StructMember[] {
                new StructMember("minor", ulong, null), new StructMember("completed", ulong, null)});
        OutputStream out = orb.create_output_stream();
        out.write_string(id);
        out.write_ulong(minor);
        out.write_ulong(completed);
        Any ex = orb.create_any();
        ex.read_value(out.create_input_stream(), tc);
        // The proxy answers only the four methods the interceptor needs; any other call throws, so
        // a test fails if the interceptor begins using more of ClientRequestInfo.
        return (ClientRequestInfo) Proxy.newProxyInstance(ClusterRulesTest.class.getClassLoader(),
                new Class<?>[] {ClientRequestInfo.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "reply_status": return status;
                        case "received_exception": return ex;
                        case "effective_target": return target;
                        case "operation": return "op";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
