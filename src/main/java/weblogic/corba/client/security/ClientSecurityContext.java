package weblogic.corba.client.security;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.security.auth.Subject;

import org.omg.IOP.ServiceContext;

/**
 * The client-side security context.
 *
 * We also provide table to correlate the context-ids of the current security context
 * with a particular client-subject.
 */
public class ClientSecurityContext
{
    /**
     * Incremented before use, so the first id is 1 and 0 never names a context.
     */
    private static long nextClientContextId = 0;
    /**
     * Entries stay until removeClientContext, and each subject holds at most one context.
     */
    private static Map<Subject,ClientSecurityContext> statefulClientContextTable =
                      new HashMap();
    /**
     * Maps a context id back to its subject. A missing entry is rebuilt by scanning the table
     * above.
     */
    private static Map<Long,Subject> contextIdToSubjectTable =
                      new WeakHashMap();

    private long contextId = 0L;
    private ServiceContext serviceContext;  // The previously sent Service Context.

    /**
     * @param contextMessage   The ServiceContext to be utilized for the next request using this security context.
     */
    void setServiceContext(ServiceContext contextMessage)
    {
        serviceContext = contextMessage;
    }

    /**
     * @return   The ServiceContext to be utilized for the next request using this security context.
     */
    ServiceContext getServiceContext()
    {
        return serviceContext;
    }

    /**
     * @return The unique context-id associated with this security context.
     */
    long getContextId()
    {
        return contextId;
    }

    /**
     * Retrieves the old context or allocates and returns a new context for the given subject.
     *
     * @param subject   The subject for which to retrieve or allocate a context.
     * @return          The client security context for this subject.
     */
    static synchronized ClientSecurityContext allocateClientContext(Subject subject)
    {
        // An equal subject gets the same context and id on every call. A null subject is a valid
        // HashMap key, so all null-subject callers share one context.
        ClientSecurityContext csc = statefulClientContextTable.get(subject);
        if (csc == null)
        {
            csc = new ClientSecurityContext(++nextClientContextId);

            statefulClientContextTable.put(subject, csc);
            contextIdToSubjectTable.put(csc.contextId, subject);
        }

        return csc;
    }

    private ClientSecurityContext(long contextId)
    {
        this.contextId = contextId;
    }

    /**
     * Finds the client security context associated with the given subject.
     *
     * @param subject   The subject for which to retrieve the client context.
     * @return          The client security context (if any) for this subject.
     */
    static synchronized ClientSecurityContext getClientContext(Subject subject)
    {
        return statefulClientContextTable.get(subject);
    }

    /**
     * Finds the client security context associated with the given context-id.
     *
     * @param clientContextId   The context-id with which to retrieve the client context.
     * @return                  The client security context (if any) for this id.
     */
    static synchronized ClientSecurityContext getClientContext(long clientContextId)
    {
        // An unknown id resolves to a null subject, so this returns the context stored for a null
        // subject, if there is one.
        return statefulClientContextTable.get(getSubjectForContextId(clientContextId));
    }

    /**
     * Returns the subject associated with a security context id.
     * If the subject is not in cache then it will iterate through
     * stateful ClientSecurityContexts till it finds the contextId.
     *
     * @param clientContextId
     * @return subject mapped to the security context id
     */
    private static Subject getSubjectForContextId(long clientContextId) {
        Subject subject = contextIdToSubjectTable.get(clientContextId);
        if (subject == null) {
            subject = findSubjectForContextId(clientContextId);
        }
        return subject;
    }

    /**
     * Iterates through stateful client security context table
     * till it finds the given contextId
     *
     * @param clientContextId
     * @return subject if found or null if not
     */
    private static Subject findSubjectForContextId(long clientContextId) {
        // Linear scan over all live contexts. A hit is written back into the id table so the next
        // lookup skips the scan.
        for (Map.Entry<Subject, ClientSecurityContext> entry : statefulClientContextTable.entrySet()) {
            if (entry.getValue().getContextId() == clientContextId) {
                contextIdToSubjectTable.put(clientContextId, entry.getKey());
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Discards the context associated with the given context-id.
     *
     * @param contextId   The context-id for which to discard the client context.
     * @return            The client security context (if any) for this id.
     */
    static synchronized ClientSecurityContext removeClientContext(long contextId)
    {
        // The subject is resolved before the id entry is removed, because removing it first would
        // force the scan.
        ClientSecurityContext csc = statefulClientContextTable.remove(getSubjectForContextId(contextId));
        contextIdToSubjectTable.remove(contextId);
        return csc;
    }

    /**
     * Removes the subject for the given canceled requests
     *
     * @param canceledContextIds the context-ids to remove
     */
    static synchronized void garbageCollectEntries(long ...canceledContextIds) {
        // Only the id table shrinks. The subject's context stays in the main table, and the scan
        // can still find its id.
        for (long contextID : canceledContextIds) {
            contextIdToSubjectTable.remove(contextID);
        }
    }

}
