/*
 * Attaches CSIv2 Security Attribute Service (SAS) contexts to outgoing CORBA requests for the
 * current non-anonymous subject, and reads the server's SAS replies. send_request reuses the
 * MessageInContext cached in ClientSecurityContext when one exists. Otherwise it decodes the
 * target's CSI mechanism list component and sends an EstablishContext. receive_reply caches a
 * MessageInContext when the server reports a stateful context. receive_exception drops cached
 * contexts, and dropped ids go onto a synchronized stack; a later send_request that gets past the
 * anonymous check pops one id and adds a discard context for it.
 */
package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;

import javax.security.auth.Subject;

import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;

import weblogic.corba.client.GetORBUtil;
import weblogic.corba.client.MinorCodes;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

public final class SecurityInterceptor
  extends org.omg.CORBA.LocalObject
  implements org.omg.PortableInterceptor.ClientRequestInterceptor
{

  /**
   * Boolean.getBoolean is true only when the property text equals "true", ignoring case. The catch
   * turns a SecurityException from restricted property access into false.
   */
  private static boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.security");
    } catch (Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();

  /**
   * Stays null when the constructor lacks permission to fetch the kernel identity; it is passed as
   * is to every getCurrentSubject call.
   */
  private AbstractSubject kernelId = null;

  public static final String NAME = "SecurityInterceptor";

  /**
   * Service context id used both for outgoing SAS bodies and for looking up SAS bodies in replies.
   */
  public static final int SecurityAttributeService = 15;

  private org.omg.PortableInterceptor.Current piCurrent;
  private org.omg.IOP.Codec codec;
  private int slot;

  /**
   * The codec is shared by every encode and decode in this class, so it must be able to handle the
   * CSI and SAS types.
   */
  public SecurityInterceptor(org.omg.PortableInterceptor.Current piCurrent,
      org.omg.IOP.Codec codec, int slot)
  {
    this.piCurrent = piCurrent;
    this.codec = codec;
    this.slot = slot;

    try {
      kernelId = java.security.AccessController
          .doPrivileged(SubjectManager.getKernelIdentityAction());
    } catch (java.security.AccessControlException e) {
      // no permission to obtain the kernel identity; keep it null
    }
  }

  /**
   * Returns the name of the interceptor for the purpose of registering with the
   * ORB.
   */
  public String name()
  {
    return NAME;
  }

  /**
   * A null subject still sets the slot, to an empty Any, which clears any earlier value. An
   * InvalidSlot is rethrown as an unchecked SecurityException.
   */
  public void setSubject(Subject subject, org.omg.CORBA.ORB orb)
  {
    try {
      org.omg.CORBA.Any any = orb.create_any();
      if (subject != null) {
        any.insert_Value(subject);
      }
      piCurrent.set_slot(slot, any);
    } catch (org.omg.PortableInterceptor.InvalidSlot is) {
      throw new java.lang.SecurityException(is.getMessage());
    }
  }

  /**
   * Called when the ORB is being destroyed.
   */
  public void destroy()
  {
  }

  /**
   * Called at the starting point of client side request processing. Adds the
   * SAS service context for the current subject to the request.
   */
  public void send_request(org.omg.PortableInterceptor.ClientRequestInfo ri)
      throws org.omg.PortableInterceptor.ForwardRequest
  {
    if (DEBUG)
      p("send_request(<"
          + Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE))
          + ">." + ri.operation() + ")");

    try {
      // When a subject is anonymous, send_request returns before the pop further down, so queued
      // discard ids wait for a non-anonymous request.
      AbstractSubject subject = SubjectManager.getSubjectManager()
          .getCurrentSubject(kernelId);

      //
      // If this is the anonymous user, skip creation of service context.
      //
      if (subject == SubjectProxy.ANON)
        return;

      if (subject instanceof SubjectProxy) {
        Subject userSubject = subject.getSubject();
        if (userSubject != null) {
          ClientSecurityContext csc = ClientSecurityContext
              .getClientContext(userSubject);
          // A stored service context exists only after receive_reply saw a stateful
          // CompleteEstablishContext for this subject's context. Otherwise a full EstablishContext
          // is built.
          if (csc != null && csc.getServiceContext() != null) {
            // Security context established; reuse SAS context
            ri.add_request_service_context(csc.getServiceContext(), true);
          } else {
            // Create SAS context for this subject from the CSI mechanism list component
            org.omg.IOP.TaggedComponent comp = ri.get_effective_component(TAG_CSI_SEC_MECH_LIST.value);
            // get_effective_component raises BAD_PARAM when the target has no CSI mechanism list;
            // the handler below lets the request go on without a SAS context.
            ri.add_request_service_context(createEstablishContext(comp, userSubject,
                ri), true);
          }
        } else {
          if (DEBUG)
            p("null security context for " + Thread.currentThread());
        }
      } else {
        if (DEBUG)
          p("no security context for " + Thread.currentThread());
      }
      // At most one removed id goes out per request. With ids 7 and 9 pushed in that order, this
      // request discards 9 and the next one discards 7. An id of 0 is never sent, because the test
      // is strictly greater than zero.
      long removedContextId = popRemovedContextId();
      if (removedContextId > 0) {
        ri.add_request_service_context(
            createDiscardSecurityContext(removedContextId, ri), true);
      }
    } catch (org.omg.CORBA.UserException | java.io.UnsupportedEncodingException ue) {
      if (DEBUG)
        p("couldn't marshal security context: " + ue);
    } catch (org.omg.CORBA.BAD_PARAM bp) {
      if (MinorCodes.hasInvalidComponentId(bp)) {
        // Ignore: SAS component not found.
      } else {
        throw bp;
      }
    }
  }

  public void send_poll(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    if (DEBUG)
      p("send_poll(" + ri.operation() + ")");
  }

  public void receive_reply(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    if (DEBUG)
      p("receive_reply(" + ri.operation() + ")");

    try {
      // The result is null when the reply has no SAS context.
      CompleteEstablishContext cec = getCompleteEstablishContext(ri);
      if (cec != null && cec.context_stateful) {

        // getClientContext is looked up by the id the server echoed, and its result is used with
        // no null check.
        ClientSecurityContext.getClientContext(cec.client_context_id)
            .setServiceContext(createMessageInContext(cec.client_context_id,
                GetORBUtil.getOrb(ri)));
      }
    } catch (org.omg.CORBA.UserException ue) {
      if (DEBUG)
        ue.printStackTrace();
    }
  }

  public void receive_exception(org.omg.PortableInterceptor.ClientRequestInfo ri)
      throws org.omg.PortableInterceptor.ForwardRequest
  {
    // A null result covers any non-system exception, or a system exception without a decodable
    // ContextError. In those cases the current subject's cached context is dropped.
    ContextError ce = getContextError(ri);
    if (ce == null) {
      removeClientSecurityContext();
    } else if (isUnknownContext(ce)) {
      removeMatchingClientContext(ce.client_context_id);
      // The ORB reissues the request to the same target. Its send_request then runs again and can
      // pop the id just queued, so the server is told to discard it.
      throw new org.omg.PortableInterceptor.ForwardRequest(
          ri.effective_target());
    }
  }

  /**
   * These are public, non-final statics compared against ContextError fields. isUnknownContext
   * matches major 4 together with minor 1.
   */
  public static int CEMinor = 1;
  public static int CEMajorInvalidEvidence = 1;
  public static int CEMajorInvalidMechanism = 2;
  public static int CEMajorConflictingEvidence = 3;
  public static int CEMajorNoContext = 4;

  private boolean isUnknownContext(ContextError ce)
  {
    return ce.major_status == CEMajorNoContext && ce.minor_status == CEMinor;
  }

  private void removeMatchingClientContext(long client_context_id)
  {
    // The id is queued only while it is still registered, so an id that is already removed is not
    // queued a second time.
    if (ClientSecurityContext.getClientContext(client_context_id) != null) {
      ClientSecurityContext.removeClientContext(client_context_id);
      pushRemovedContextId(client_context_id);
    }
  }

  public void receive_other(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {

    if (DEBUG)
      p("receive_other(" + ri.operation() + ")");
  }

  private org.omg.IOP.ServiceContext createEstablishContext(
      org.omg.IOP.TaggedComponent comp, Subject subject,
      org.omg.PortableInterceptor.ClientRequestInfo requestInfo)
      throws InvalidTypeForEncoding, UnsupportedEncodingException,
      FormatMismatch, TypeMismatch
  {
    // The same Any is later overwritten with the SAS body before encoding, so no second Any is
    // created.
    org.omg.CORBA.Any any = codec.decode_value(comp.component_data,
        CompoundSecMechListHelper.type());

    CompoundSecMechListImpl csml = new CompoundSecMechListImpl(
        CompoundSecMechListHelper.extract(any), codec);
    SASContextBody sas = new SASContextBody();

    EstablishContextImpl ec = new EstablishContextImpl(csml, subject, codec,
        GetORBUtil.getOrb(requestInfo));
    sas.establish_msg(ec.getContext());
    SASContextBodyHelper.insert(any, sas);
    byte[] cdr = codec.encode_value(any);
    return new org.omg.IOP.ServiceContext(SecurityAttributeService, cdr);
  }

  private org.omg.IOP.ServiceContext createMessageInContext(
      long contextId, org.omg.CORBA.ORB orb) throws InvalidTypeForEncoding,
      FormatMismatch
  {
    SASContextBody sas = new SASContextBody();
    // The false flag asks the server to keep the context after this message.
    sas.in_context_msg(new MessageInContext(contextId, false));
    org.omg.CORBA.Any any = orb.create_any();
    SASContextBodyHelper.insert(any, sas);
    byte[] cdr = codec.encode_value(any);
    return new org.omg.IOP.ServiceContext(SecurityAttributeService, cdr);
  }

  private org.omg.IOP.ServiceContext createDiscardSecurityContext(long contextId,
      org.omg.PortableInterceptor.ClientRequestInfo ri)
      throws InvalidTypeForEncoding, FormatMismatch
  {
    org.omg.CORBA.ORB orb = GetORBUtil.getOrb(ri);
    org.omg.CORBA.Any any = orb.create_any();
    DiscardSecurityContextHelper.insert(any,
        new DiscardSecurityContext(contextId));
    byte[] cdr = codec.encode_value(any);
    // The discard body is sent under its own service context id rather than the SAS id 15.
    return new org.omg.IOP.ServiceContext(1111834893, cdr);
  }

  private CompleteEstablishContext getCompleteEstablishContext(
      org.omg.PortableInterceptor.ClientRequestInfo ri) throws TypeMismatch,
      FormatMismatch
  {

    try {
      // The interceptor API raises BAD_PARAM when the reply lacks this context. The catch below
      // maps that case to null.
      org.omg.IOP.ServiceContext secsc = ri.get_reply_service_context(SecurityAttributeService);

      if (DEBUG)
        p("found SAS context for " + ri.operation() + "()");

      org.omg.CORBA.Any any = codec.decode_value(secsc.context_data,
          SASContextBodyHelper.type());
      SASContextBody sas = SASContextBodyHelper.extract(any);

      CompleteEstablishContext context;

      // An error or any other body type than CompleteEstablishContext on a normal reply is raised
      // as MARSHAL.
      switch (sas.discriminator()) {
      case MTCompleteEstablishContext.value:
        context = sas.complete_msg();
        break;
      case MTContextError.value:
        // A ContextError on a normal reply is reported as MARSHAL to the caller of receive_reply,
        // not handled as a context removal.
        throw new org.omg.CORBA.MARSHAL("CSI authentication error");
      default:
        throw new org.omg.CORBA.MARSHAL("Unsupported CSI reply");
      }
      return context;
    } catch (org.omg.CORBA.BAD_PARAM bpe) {
      if (MinorCodes.hasInvalidServiceContextId(bpe)) {
        return null;
      } else {
        throw bpe;
      }
    }
  }

  private ContextError getContextError(
      org.omg.PortableInterceptor.ClientRequestInfo ri)
  {

    // Only a system exception carries a ContextError worth decoding; other exception kinds return
    // null, which makes the caller drop the cached context.
    if (ri.reply_status() != SYSTEM_EXCEPTION.value) {
      return null;
    }

    try {
      // Like getCompleteEstablishContext, but every decoding problem ends in null, which the
      // caller treats as "drop the current context".
      org.omg.IOP.ServiceContext secsc = ri.get_reply_service_context(SecurityAttributeService);

      if (DEBUG)
        p("found SAS ContextError for " + ri.operation() + "()");

      org.omg.CORBA.Any any = codec.decode_value(secsc.context_data,
          SASContextBodyHelper.type());
      SASContextBody sas = SASContextBodyHelper.extract(any);

      if (sas.discriminator() == MTContextError.value) {
        return sas.error_msg();
      } else {
        return null;
      }
    } catch (org.omg.CORBA.BAD_PARAM bpe) {
      if (MinorCodes.hasInvalidServiceContextId(bpe))
        ; // Ignore: SAS component not found.
      else
        throw bpe;
    } catch (NullPointerException e) {
      // no usable SAS context in the reply
    } catch (FormatMismatch | TypeMismatch e) {
      // SAS context could not be decoded
    }
    // Reached after any handled failure to find or decode the SAS context.
    return null;
  }

  protected static void p(String s)
  {
    System.err.println("<SecurityInterceptor> " + s);
  }

  /**
   * Does nothing for the anonymous subject or a non-proxy subject. The user Subject may be null
   * and is passed to getClientContext as is.
   */
  public void removeClientSecurityContext()
  {
    AbstractSubject subject = SubjectManager.getSubjectManager()
        .getCurrentSubject(kernelId);

    if (subject != SubjectProxy.ANON) {
      if (subject instanceof SubjectProxy) {
        Subject userSubject = subject.getSubject();
        ClientSecurityContext csc = ClientSecurityContext
            .getClientContext(userSubject);

        if (csc != null) {
          ClientSecurityContext.removeClientContext(csc.getContextId());
          pushRemovedContextId(csc.getContextId());
        }
      }
    }
  }

  /**
   * Starting capacity of the removed-id stack; it doubles whenever it fills.
   */
  private static final int INITIAL_CONTEXT_IDS_LENGTH = 16;

  private long[] removedContextIds = new long[INITIAL_CONTEXT_IDS_LENGTH];

  /**
   * Index of the top entry. -1 means empty, and pushes pre-increment it.
   */
  private int removedContextIdNextIndex = -1;

  /**
   * Synchronized with pushRemovedContextId so concurrent requests on one interceptor cannot
   * interleave index updates. Returns -1 when empty.
   */
  synchronized long popRemovedContextId()
  {
    if (removedContextIdNextIndex >= 0) {
      if (DEBUG)
        p("ClientContextId:" + removedContextIds[removedContextIdNextIndex]
            + " is returned from cache.");
      return removedContextIds[removedContextIdNextIndex--];
    } else {
      return -1;
    }
  }

  synchronized void pushRemovedContextId(long contextId)
  {
    // With 16 slots and the index at 15, 16 >= 16 triggers growth to 32, the copy, and a store at
    // index 16.
    if (removedContextIdNextIndex + 1 >= removedContextIds.length) {
      long[] newCachedContextIds = new long[removedContextIds.length * 2];
      System.arraycopy(removedContextIds, 0, newCachedContextIds, 0,
          removedContextIds.length);
      if (DEBUG)
        p("removedContextIds table is expanded from "
            + removedContextIds.length + " to " + newCachedContextIds.length);
      removedContextIds = newCachedContextIds;
    }
    removedContextIds[++removedContextIdNextIndex] = contextId;
    if (DEBUG)
      p("ClientContextId:" + contextId + " is returned to cache at "
          + removedContextIdNextIndex);
  }

}
