/*
 * Part of the stand-in server written for this project: three replicas of one object, each a
 * naming context served by its own ORB on port P+1..P+3 that holds the single binding
 * "replica-<n>", so a list() call shows which replica served it. The main naming service binds
 * "cluster": replica 1's reference tagged with the cluster component (round-robin over the three
 * replicas, version 1, idempotent: list() only reads). "stop <n>" on standard input stops replica
 * n; the cluster version then goes up, and a replica whose caller sent an older version puts the
 * new version and replica list in its reply (VendorInfoCluster service context).
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

import weblogic.corba.client.cluster.ClusterComponent;
import weblogic.corba.client.cluster.ClusterComponentHelper;
import weblogic.corba.client.cluster.VendorInfoCluster;
import weblogic.corba.client.cluster.VendorInfoClusterHelper;

public class Cluster extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

    /** Tag of the cluster component and id of the cluster service context. */
    static final int CLUSTER_ID = 0x42454103;

    private static final ORB[] orbs = new ORB[3];
    private static final org.omg.CORBA.Object[] replicas = new org.omg.CORBA.Object[3];
    private static final List<Integer> live = new ArrayList<>();
    private static long version = 1;

    private int replica;
    private Codec codec;

    /**
     * Starts the replicas on port+1..port+3 and binds the clustered reference as "cluster" in the
     * naming service of the main ORB.
     */
    public static synchronized void start(ORB main, int port) throws Exception {
        for (int n = 1; n <= 3; n++) {
            Properties props = new Properties();
            props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
            props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
            props.put("com.sun.CORBA.ORBServerPort", Integer.toString(port + n));
            props.put("org.omg.PortableInterceptor.ORBInitializerClass." + Cluster.class.getName(), "true");
            orbs[n - 1] = ORB.init(new String[] {Integer.toString(n)}, props);
            new TransientNameService((com.sun.corba.se.spi.orb.ORB) orbs[n - 1]);
            NamingContextExt ctx = NamingContextExtHelper.narrow(
                    orbs[n - 1].resolve_initial_references("NameService"));
            ctx.rebind(ctx.to_name("replica-" + n), ctx);
            replicas[n - 1] = ctx;
            live.add(n);
        }
        Codec codec = codec(main);
        Any any = main.create_any();
        // idempotent: a call to a stopped replica may fail as COMPLETED_MAYBE (the ORB's write to the
        // DummySocket can come before its reader sees the failure), and it should fail over then too
        ClusterComponentHelper.insert(any, new ClusterComponent("round-robin", true, false, "cluster",
                replicas.clone(), version));
        org.omg.CORBA.Object clustered = tag(main, codec, replicas[0], codec.encode_value(any));
        NamingContextExt root = NamingContextExtHelper.narrow(main.resolve_initial_references("NameService"));
        root.rebind(root.to_name("cluster"), clustered);
        System.out.println("cluster: replicas on ports " + (port + 1) + ".." + (port + 3)
                + " bound as \"cluster\"; type \"stop <n>\" to stop replica n");
    }

    /** Reads "stop <n>" lines from the given stream (the server's standard input) in the background. */
    public static void readCommands(InputStream in) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.trim().matches("stop [123]"))
                        stop(Integer.parseInt(line.trim().substring(5)));
                }
            } catch (Exception e) {
                System.out.println("cluster: commands: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Stops replica n (1..3): its ORB closes its port, and the cluster version goes up. */
    public static synchronized void stop(int n) {
        if (!live.remove((Integer) n))
            return;
        version++;
        orbs[n - 1].shutdown(true);
        orbs[n - 1].destroy();
        System.out.println("cluster: replica " + n + " stopped, cluster version " + version
                + ", replicas " + live);
    }

    private static synchronized VendorInfoCluster membership() {
        org.omg.CORBA.Object[] members = new org.omg.CORBA.Object[live.size()];
        for (int i = 0; i < members.length; i++)
            members[i] = replicas[live.get(i) - 1];
        return new VendorInfoCluster(version, members);
    }

    private static Codec codec(ORB orb) throws Exception {
        return CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
                .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
    }

    /** The reference with the component added to its IIOP profile. */
    private static org.omg.CORBA.Object tag(ORB orb, Codec codec, org.omg.CORBA.Object obj, byte[] data)
            throws Exception {
        HexFormat hex = HexFormat.of();
        IOR ior = IORHelper.extract(codec.decode_value(
                hex.parseHex(orb.object_to_string(obj).substring(4)), IORHelper.type()));
        for (int i = 0; i < ior.profiles.length; i++) {
            if (ior.profiles[i].tag == org.omg.IOP.TAG_INTERNET_IOP.value)
                ior.profiles[i].profile_data = addComponent(ior.profiles[i].profile_data, data);
        }
        Any any = orb.create_any();
        IORHelper.insert(any, ior);
        return orb.string_to_object("IOR:" + hex.formatHex(codec.encode_value(any)));
    }

    /**
     * Appends a component to an IIOP 1.1/1.2 profile body, a CDR encapsulation: version (2 octets),
     * host, port, object key, then the component sequence, which is last.
     */
    private static byte[] addComponent(byte[] body, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(body).order(body[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int p = 4 + 4 + in.getInt(4);                   // host
        p = (p + 1) & ~1;                               // port
        p = (p + 2 + 3) & ~3;                           // object key
        int count = (p + 4 + in.getInt(p) + 3) & ~3;
        int end = (body.length + 3) & ~3;
        ByteBuffer out = ByteBuffer.allocate(end + 8 + data.length).order(in.order());
        out.put(body).putInt(count, in.getInt(count) + 1).position(end);
        out.putInt(CLUSTER_ID).putInt(data.length).put(data);
        return out.array();
    }

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        try {
            replica = Integer.parseInt(info.arguments()[0]);
            codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            info.add_server_request_interceptor(this);
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public String name() {
        return "StandInCluster";
    }

    public void destroy() {
    }

    /** The version the caller sent, or -1. */
    private long callerVersion(ServerRequestInfo ri) {
        try {
            ServiceContext sc = ri.get_request_service_context(CLUSTER_ID);
            return VendorInfoClusterHelper.extract(codec.decode_value(sc.context_data,
                    VendorInfoClusterHelper.type())).version;
        } catch (BAD_PARAM notThere) {
            return -1;
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public void receive_request_service_contexts(ServerRequestInfo ri) {
        long sent = callerVersion(ri);
        if (sent >= 0)
            System.out.println("replica " + replica + ": " + ri.operation() + ", caller's cluster version " + sent);
    }

    public void receive_request(ServerRequestInfo ri) {
    }

    public void send_reply(ServerRequestInfo ri) {
        long sent = callerVersion(ri);
        VendorInfoCluster vic = membership();
        if (sent < 0 || sent >= vic.version)
            return;
        try {
            Any any = orbs[replica - 1].create_any();
            VendorInfoClusterHelper.insert(any, vic);
            ri.add_reply_service_context(new ServiceContext(CLUSTER_ID, codec.encode_value(any)), true);
            System.out.println("replica " + replica + ": sent cluster version " + vic.version + " with "
                    + vic.replicas.length + " replicas");
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public void send_exception(ServerRequestInfo ri) {
    }

    public void send_other(ServerRequestInfo ri) {
    }
}
