/*
 * Propagates a client thread's transaction context on outgoing IIOP requests. setTransaction
 * stores the transaction, or an empty Any when it is null, in a PortableInterceptor slot of the
 * calling thread. send_request later reads that slot from the request, and when it holds a
 * transaction with a non-null propagation context, the codec encodes that context into a service
 * context with id 0 and it is added to the request. The PICurrent, codec and slot index come from
 * the constructor and are shared by every call. The other interception points only log when
 * debugging is on.
 */
package weblogic.corba.client.transaction;

import java.io.Serializable;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;

import weblogic.corba.client.GetORBUtil;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

/**
 * <p>An interceptor that sends OTS transaction contexts over iiop.</p>
 *
 */

public final class TransactionInterceptor
    extends LocalObject
    implements ClientRequestInterceptor
{
    //--------------------------------[ Debug Flag ]--------------------------------------

    private static final boolean getDebug() {
        // Boolean.getBoolean reads a system property; any exception while reading it, such as a
        // denied property access, leaves debugging off.
        try {
            return Boolean.getBoolean(
                "weblogic.debug.client.ots" );
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     * Evaluated once at class load, so setting the property later has no effect.
     */
    private static final boolean DEBUG = getDebug();

    //--------------------------[ Identification and Information ]-----------------------

    public static final String NAME = "TransactionInterceptor";

    //--------------------------[ VM Service Context Ids ]---------------------------------
    private static final int TX_CONTEXT = 0;

    //-----------------------------------[ Fields ]--------------------------------------

    private Current                piCurrent;
    /**
     * Encodes PropagationContext values into the byte form that a service context carries.
     */
    private Codec                  codec;
    /**
     * The same slot index is written by setTransaction and read by send_request, which is what
     * links the two calls.
     */
    private int                    slot;

    //---------------------------[ Constructor ]--------------------------------

    public TransactionInterceptor( Current piCurrent, Codec codec, int slot ) {
        this.piCurrent = piCurrent;
        this.codec = codec;
        this.slot = slot;
    }

    //------------------------[ Implementation of name() ]-----------------------------

    public String name() {
        return NAME;
    }

    //------------------------[ set current transaction ]------------------------------
    /**
     * Set the current transaction on the calling thread's PortableInterceptor
     * slot. Next time a request is sent from that thread this transaction will
     * be included in the service context.
     * @param ut the transaction on which to set the slot
     * @param orb current orb
     */
    public void setTransaction(UserTransaction ut, ORB orb) throws SystemException {
        try {
            // A fresh Any has a tk_null type, so passing a null transaction stores an empty value
            // that send_request treats as "no transaction", which clears the thread's slot.
            Any any = orb.create_any();

                // set the current transaction context so it can be propagated:

                if (ut != null)
                    any.insert_Value((Serializable)ut);

                // Slots set on PICurrent are thread-scoped and are copied into the request scope
                // when this thread starts an invocation, which is how send_request sees the value.
                piCurrent.set_slot(slot, any);
                return;
        } catch(InvalidSlot | ClassCastException es)
        {
            // InvalidSlot (slot not allocated) and ClassCastException (transaction not
            // Serializable) both surface as a SystemException that carries only the original
            // message.
            throw new SystemException(es.getMessage());
        }
    }

    //-------------------[ Implementation of destroy() ]---------------------------

    public void destroy() {
    }

    //--------------------------[ Request interception points ]------------------------

    /**
     * <p>If the calling thread's slot holds a transaction with a propagation
     * context, adds that context to the outgoing request.</p>
     */
    public void send_request(ClientRequestInfo ri)
        throws ForwardRequest
    {

        if (DEBUG) {
            // Prints the target's hash in hex together with the operation name, so log lines can
            // be tied to an object.
            p("send_request(<" + Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE))
              + ">." + ri.operation() + ")");
        }

        try {
            // Reads the request-scope copy of the slot, which holds the value set on this thread
            // before the call.
            Any any =  ri.get_slot(slot);
            // tk_null means setTransaction was never called on this thread or was called with
            // null, so nothing is added.
            if (!any.type().kind().equals(TCKind.tk_null)){
                // send_request expects the stored value to be a TransactionManagerImpl.
                TransactionManagerImpl ut =  (TransactionManagerImpl)any.extract_Value();
                // With no propagation context there is nothing to send. The true argument replaces
                // any service context with the same id that is already present.
                if (ut.get_txcontext() != null){
                    // insert the current tx (if any) into the service context.
                    ri.add_request_service_context(createTxContext(ut.get_txcontext(),
                                                                           GetORBUtil.getOrb(ri)),
                                                                           true);
                }
            }
        } catch (InvalidSlot e) {
        }
    }

    /**
     * No reply outcome is inspected for a transaction context; these points only trace when DEBUG
     * is set.
     */
    public void send_poll(ClientRequestInfo ri) {
        if (DEBUG) {
            p("send_poll(" + ri.operation() + ")");
        }
    }

    public void receive_reply(ClientRequestInfo ri) {
        if (DEBUG) {
            p("receive_reply(" + ri.operation() + ")");
        }
    }

    public void receive_exception(ClientRequestInfo ri)
        throws ForwardRequest
    {
        if (DEBUG) {
            p("receive_exception(" + ri.operation() + ")");
        }
    }

    public void receive_other(ClientRequestInfo ri) {
        if (DEBUG) {
            p("receive_other(" + ri.operation() + ")");
        }
    }

    //----------------------------[ private methods ]------------------------------------

    private PropagationContext getTxContext(ClientRequestInfo ri) {
        try {
            // Looks up id 0 in the reply; when it is missing the ORB raises BAD_PARAM, which is
            // handled below.
            ServiceContext txsc = ri.get_reply_service_context(TX_CONTEXT);
            if (DEBUG) {
                p("found tx context for " + ri.operation() + "()");
            }
            // Decodes the context bytes as a PropagationContext; malformed data raises
            // TypeMismatch or FormatMismatch, and the method then returns null.
            Any any = codec.decode_value(txsc.context_data, PropagationContextHelper.type());
            return PropagationContextHelper.extract(any);
        } catch (TypeMismatch tm) {
            if (DEBUG) {
                p("bad tx context in request target for: " +
                  ri.operation() + "()");
            }
        } catch (FormatMismatch fm) {
            if (DEBUG) {
                p("bad tx context in request target for: " +
                  ri.operation() + "()");
            }
        } catch (BAD_PARAM bpe) {
            // Only the minor code for a missing context becomes a null result; any other BAD_PARAM
            // is rethrown to the caller.
            switch (bpe.minor) {
                // minor code for an invalid service context id
                case 1330446362:
                if (DEBUG) {
                    p("no tx context in request target for: " +
                      ri.operation() + "()");
                }
                break;
            default:
                if (DEBUG) {
                    bpe.printStackTrace();
                }
                throw bpe;
            }
        }
        return null;
    }

    /**
     * Wraps the context in an Any, encodes it to bytes and tags them with id 0; returns null if
     * the codec cannot encode the type.
     */
    private ServiceContext createTxContext(PropagationContext ctx, ORB orb) {
        try {
            if (DEBUG) {
                p("createTxContext(" + ctx + ")");
            }
            Any any = orb.create_any();
            PropagationContextHelper.insert(any, ctx);
            byte[] cdr = codec.encode_value(any);
            return new ServiceContext(TX_CONTEXT, cdr);
        } catch (InvalidTypeForEncoding itfee) {
            if (DEBUG) {
                p("couldn't marshal tx context");
            }
            return null;
        }
    }

    //-----------------------------------[ Logs ]-----------------------------------------

    protected static void p(String msg) {
        // Trace output goes to standard error with a class prefix so it can be told apart from
        // other interceptors.
        System.err.println("<TransactionInterceptor> " + msg);
    }
}
