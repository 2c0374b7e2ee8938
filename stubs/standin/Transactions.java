/*
 * Part of the stand-in server written for this project: a CosTransactions TransactionFactory at the
 * corbaloc object key TransactionFactory (Control, Coordinator with get_txcontext, Terminator with
 * commit and rollback), and a request interceptor that prints the transaction id of the
 * PropagationContext (service context 0) a request carries. Each transaction's outcome is printed.
 */
package standin;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlHelper;
import org.omg.CosTransactions.ControlPOA;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorHelper;
import org.omg.CosTransactions.CoordinatorPOA;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorHelper;
import org.omg.CosTransactions.TerminatorPOA;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.TransactionFactoryPOA;
import org.omg.CosTransactions.otid_t;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Decodes the transaction service context of each incoming request with a CDR encapsulation codec
 * built in post_init, and creates transactions whose Control, Coordinator and Terminator servants
 * share one Tx object's status. Names come from a class-wide counter, so the first transaction is
 * tx1. Unlike a CosTransactions service, only top-level transactions exist, and no resource,
 * synchronization or subtransaction can join them.
 */
public class Transactions extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

    private static int lastId;

    private Codec codec;

    /**
     * Activates the TransactionFactory on the server ORB and registers it under its object key.
     */
    public static void start(ORB orb) throws Exception {
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        ((com.sun.corba.se.spi.orb.ORB) orb).register_initial_reference("TransactionFactory",
                poa.servant_to_reference(new Factory(orb, poa)));
    }

    //----------------------[ the request interceptor ]----------------------

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        try {
            codec = CodecFactoryHelper.narrow(info.resolve_initial_references("CodecFactory"))
                    .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            info.add_server_request_interceptor(this);
        } catch (Exception e) {
            throw new INTERNAL(e.toString());
        }
    }

    public String name() {
        return "StandInTransactionPrinter";
    }

    public void destroy() {
    }

    public void receive_request_service_contexts(ServerRequestInfo ri) {
        byte[] data;
        try {
            data = ri.get_request_service_context(TransactionService.value).context_data;
        } catch (BAD_PARAM none) {
            return;
        }
        try {
            PropagationContext pc = PropagationContextHelper.extract(
                    codec.decode_value(data, PropagationContextHelper.type()));
            System.out.println("request " + ri.operation() + " in transaction "
                    + new String(pc.current.otid.tid, StandardCharsets.US_ASCII));
        } catch (Exception e) {
            System.out.println("request " + ri.operation() + " bad transaction context: " + e);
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

    //----------------------[ the transaction service ]----------------------

    static class Factory extends TransactionFactoryPOA {
        private final ORB orb;
        private final POA poa;

        Factory(ORB orb, POA poa) {
            this.orb = orb;
            this.poa = poa;
        }

        /**
         * The timeout is only printed and copied into the propagation context; this stub never
         * rolls a transaction back when it expires, as a CosTransactions service may.
         */
        public Control create(int timeout) {
            Tx tx = new Tx(timeout);
            System.out.println("transaction " + tx.name + " begun, timeout " + timeout);
            tx.coordinator = CoordinatorHelper.narrow(ref(tx.new Coord()));
            tx.terminator = TerminatorHelper.narrow(ref(tx.new Term()));
            return ControlHelper.narrow(ref(tx.new Ctl()));
        }

        public Control recreate(PropagationContext ctx) {
            // Always throws here, unlike the CosTransactions factory, which builds a Control from
            // a received propagation context.
            throw new NO_IMPLEMENT();
        }

        private org.omg.CORBA.Object ref(Servant s) {
            try {
                return poa.servant_to_reference(s);
            } catch (Exception e) {
                throw new INTERNAL(e.toString());
            }
        }

        class Tx {
            final int timeout;
            final String name;
            Coordinator coordinator;
            Terminator terminator;
            Status status = Status.StatusActive;

            Tx(int timeout) {
                this.timeout = timeout;
                synchronized (Transactions.class) {
                    this.name = "tx" + (++lastId);
                }
            }

            synchronized void end(boolean commit) {
                if (status != Status.StatusActive && status != Status.StatusMarkedRollback) {
                    throw new TRANSACTION_ROLLEDBACK("transaction " + name + " has ended");
                }
                boolean rolledBack = !commit || status == Status.StatusMarkedRollback;
                status = rolledBack ? Status.StatusRolledBack : Status.StatusCommitted;
                System.out.println("transaction " + name + (rolledBack ? " rolled back" : " committed"));
                if (commit && rolledBack) {
                    throw new TRANSACTION_ROLLEDBACK("transaction " + name + " was marked rollback only");
                }
            }

            class Ctl extends ControlPOA {
                public Terminator get_terminator() {
                    return terminator;
                }

                public Coordinator get_coordinator() {
                    return coordinator;
                }
            }

            class Term extends TerminatorPOA {
                /**
                 * reportHeuristics is ignored, and no heuristic outcome is ever reported.
                 */
                public void commit(boolean reportHeuristics) {
                    end(true);
                }

                public void rollback() {
                    end(false);
                }
            }

            class Coord extends CoordinatorPOA {
                public Status get_status() {
                    return status;
                }

                public Status get_parent_status() {
                    return status;
                }

                public Status get_top_level_status() {
                    return status;
                }

                public boolean is_same_transaction(Coordinator tc) {
                    throw new NO_IMPLEMENT();
                }

                public boolean is_related_transaction(Coordinator tc) {
                    throw new NO_IMPLEMENT();
                }

                public boolean is_ancestor_transaction(Coordinator tc) {
                    throw new NO_IMPLEMENT();
                }

                public boolean is_descendant_transaction(Coordinator tc) {
                    throw new NO_IMPLEMENT();
                }

                public boolean is_top_level_transaction() {
                    return true;
                }

                public int hash_transaction() {
                    return name.hashCode();
                }

                public int hash_top_level_tran() {
                    return name.hashCode();
                }

                /**
                 * Resources cannot register here, so commit has no participants to prepare or
                 * commit, unlike a CosTransactions coordinator.
                 */
                public RecoveryCoordinator register_resource(Resource r) {
                    throw new NO_IMPLEMENT();
                }

                public void register_synchronization(Synchronization sync) {
                    throw new NO_IMPLEMENT();
                }

                public void register_subtran_aware(SubtransactionAwareResource r) {
                    throw new NO_IMPLEMENT();
                }

                public void rollback_only() throws Inactive {
                    synchronized (Tx.this) {
                        if (status != Status.StatusActive) {
                            throw new Inactive();
                        }
                        status = Status.StatusMarkedRollback;
                    }
                }

                public String get_transaction_name() {
                    return name;
                }

                public Control create_subtransaction() {
                    throw new NO_IMPLEMENT();
                }

                public PropagationContext get_txcontext() {
                    otid_t otid = new otid_t(0, 0, name.getBytes(StandardCharsets.US_ASCII));
                    return new PropagationContext(timeout, new TransIdentity(coordinator, terminator, otid),
                            new TransIdentity[0], orb.create_any());
                }
            }
        }
    }
}
