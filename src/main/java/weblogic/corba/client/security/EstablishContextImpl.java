package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

import weblogic.corba.cos.security.GSSUtil;
import weblogic.security.auth.login.PasswordCredential;

/**
 * Builds the CSIv2 EstablishContext message from the target's mechanism list and the caller's
 * subject.
 */
public class EstablishContextImpl
{
    private static final boolean DEBUG = false;

    private EstablishContext ctx = new EstablishContext();

    public EstablishContextImpl(CompoundSecMechListImpl csml, Subject subject, Codec codec, ORB orb)
      throws InvalidTypeForEncoding, FormatMismatch, UnsupportedEncodingException
    {
        // Retrieve or create a new client security context.
        ctx.client_context_id = ClientSecurityContext.allocateClientContext(subject).getContextId();
        // No authorization elements are ever sent.
        ctx.authorization_token = new AuthorizationElement[0];
        // Empty unless a GSSUP token is built below; an unset (null) token cannot be marshalled.
        ctx.client_authentication_token = new byte[0];

        // The identity token's variant stays unset when neither branch below chooses one, for
        // example when the subject has no principals.
        ctx.identity_token = new IdentityToken();

        // get password credential from subject.
        PasswordCredential pc = null;
        // Public credentials are tried before private ones. Only the first PasswordCredential
        // returned is used, so set iteration order decides which.
        if (subject != null)
        {
            // Try to obtain the PasswordCredential from the Public credentials.
            Set creds = subject.getPublicCredentials(PasswordCredential.class);
            Iterator iter = creds.iterator();
            if (iter.hasNext())
            {
                pc = (PasswordCredential) iter.next();
            } else
            {
                // Try to obtain the PasswordCredential from the Private credentials.
                try
                {
                    // Without permission to read private credentials, pc stays null and no GSSUP
                    // token is sent.
                    creds = subject.getPrivateCredentials(PasswordCredential.class);
                    iter = creds.iterator();
                    if (iter.hasNext())
                    {
                        pc = (PasswordCredential) iter.next();
                    }
                }
                catch (AccessControlException e1)
                {
                    // we don't have permission to access private Credentials.
                }
            }
        }

        String targetName = null;
        boolean hasGSSUP = csml.hasGSSUP();
        boolean hasGSSUPIdentity = csml.hasGSSUPIdentity();

        if (hasGSSUP)
        {
            byte[] target = csml.getGSSUPTargetName();
            // This target name is reused below as the suffix of an asserted principal name.
            targetName = GSSUtil.extractGSSUPGSSNTExportedName(target);
        }

        // With both GSSUP support and a password, authentication takes precedence over identity
        // assertion, and the identity token is marked absent.
        if (hasGSSUP && (pc != null))
        {
            // The username is quoted by GSSUtil before UTF-8 encoding. The password is encoded
            // unchanged.
            InitialContextToken ict = new InitialContextToken (
                GSSUtil.getQuotedGSSUserName(pc.getUsername()).getBytes("UTF8"),
                pc.getPassword().getBytes("UTF8"),
                csml.getGSSUPTargetName());
            Any a = orb.create_any();
            InitialContextTokenHelper.insert(a, ict);
            ctx.client_authentication_token = GSSUtil.getGSSUPToken(codec.encode_value(a));
            ctx.identity_token.absent(true);
        }
        else if (hasGSSUPIdentity)
        {
            // no credential provided (null), but it's OK to send as anonymous.
            if (subject == null)
            {
                ctx.identity_token.anonymous(true);
            }
            else if (subject != null)
            {
                // try to get a client identity with which to send an appropriate ITTPrincipalName
                Set principals = subject.getPrincipals(Principal.class);
                Iterator iter = principals.iterator();
                // Only the first principal is used. For example, principal "user1" with target
                // name "ex" is sent as "user1@ex".
                if (iter.hasNext())
                {
                    String principal = ((Principal) iter.next()).getName();
                    if (targetName != null) principal += '@' + targetName;
                    byte[] principalName = GSSUtil.createGSSUPGSSNTExportedName(principal);
                    ctx.identity_token.principal_name(principalName);
                }
            }
        }

    } // end of ctor


    public final EstablishContext getContext()
    {
        return ctx;
    }

    private static void p(String msg)
    {
        System.out.println("<EstablishContextImpl>: " + msg);
    }

} // end of EstablishContextImpl
