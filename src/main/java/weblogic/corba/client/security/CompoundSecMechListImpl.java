package weblogic.corba.client.security;

import org.omg.CORBA.Any;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.cos.security.GSSUtil;

/**
 * Encapsulates and provides convenience access to the CompoundSecMechList of the target.
 *
 */
public class CompoundSecMechListImpl
{
    private static final boolean DEBUG = false;

    private CompoundSecMechList mechList;
    private TLS_SEC_TRANS tlsSecTrans;

    private Codec codec;

    private static final int SUPPORTED_TYPES = 15;

    /**
     * Construct a new instance encapsulating the given CompoundSecMechList.
     *
     * @param csml    The CompoundSecMechList from which to extract details.
     * @param codec   The codec used to decode tagged components.
     */
    public CompoundSecMechListImpl(CompoundSecMechList csml, Codec codec)
    {
        this.mechList = csml;
        this.codec = codec;
    }

    /**
     * @return true if any of the CompoundSecMech sub-objects support GSSUP (username/password)
     */
    public final boolean hasGSSUP()
    {
        // A null mechanism list means no mechanisms, so the result is false.
        if (mechList.mechanism_list != null)
        {
            for (int i = 0; i < mechList.mechanism_list.length; i++)
            {
                AS_ContextSec ascs = mechList.mechanism_list[i].as_context_mech;
                if (ascs != null)
                {
                    // Any nonzero target_supports value counts as AS support here, but the
                    // mechanism OID must also be GSSUP.
                    if ((ascs.target_supports != 0) &&
                        GSSUtil.isGSSUPMech(ascs.client_authentication_mech))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return true if any of the CompoundSecMech sub-objects support GSSUP Identity negotiation
     */
    public final boolean hasGSSUPIdentity()
    {
        if (mechList.mechanism_list != null)
        {
            for (int i = 0; i < mechList.mechanism_list.length; i++)
            {
                SAS_ContextSec sassc = mechList.mechanism_list[i].sas_context_mech;
                if (sassc != null)
                {
                    if ((sassc.target_supports & IdentityAssertion.value) != 0)
                    {
                        // The first GSSUP naming mechanism found in any identity-asserting entry
                        // decides the result.
                        for (int j = 0; j < sassc.supported_naming_mechanisms.length; j++)
                        {
                            if (GSSUtil.isGSSUPMech(sassc.supported_naming_mechanisms[j]))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

     /**
     * @return first non-null target_name element from all AS CompoundMech (may be null)
     */
    public final byte[] getGSSUPTargetName()
    {
        // Returns the first non-null name in list order, whether or not that entry's mechanism is
        // GSSUP.
        if (mechList.mechanism_list != null)
        {
            for (int i = 0; i < mechList.mechanism_list.length; i++)
            {
                if (mechList.mechanism_list[i].as_context_mech.target_name != null)
                {
                    return mechList.mechanism_list[i].as_context_mech.target_name;
                }
            }
        }
        return null;
    }

    /**
     * @return host name claimed by the target for secure communications.
     */
    public final String getSecureHost()
    {
        String sslHost = null;
        TLS_SEC_TRANS tls = getTLSSecTrans();
        // Only the first address is used. With no TLS component or an empty address list the host
        // stays null.
        if ((tls != null) && (tls.addresses.length > 0))
        {
            sslHost = tls.addresses[0].host_name;
        }
        return sslHost;
    }

    /**
     * @return port claimed by the target for secure communications.
     */
    public final int getSecurePort()
    {
        // -1 means the target advertised no secure port.
        int sslPort = -1;
        TLS_SEC_TRANS tls = getTLSSecTrans();
        if ((tls != null) && (tls.addresses.length > 0))
        {
            sslPort = tls.addresses[0].port;
        }
        return sslPort;
    }

    /**
     * @return the TLS_SEC_TRANS from the mechList
     */
    public TLS_SEC_TRANS getTLSSecTrans()
    {
        // Once a decode succeeds, the result is cached for later calls. Within one pass each later
        // TLS_SEC_TRANS entry overwrites the value, so the last decodable one wins.
        if ((tlsSecTrans == null) && (mechList.mechanism_list != null))
        {
            for (int i = 0; i < mechList.mechanism_list.length; i++)
            {
                TaggedComponent tlscomp = mechList.mechanism_list[i].transport_mech;
                if (tlscomp.tag == TAG_TLS_SEC_TRANS.value)
                {
                    try
                    {
                        // The component data is decoded with the codec supplied at construction.
                        Any a = codec.decode_value(tlscomp.component_data, TLS_SEC_TRANSHelper.type());
                        tlsSecTrans = TLS_SEC_TRANSHelper.extract(a);
                    }
                    catch (FormatMismatch | TypeMismatch e1)
                    {
                    }
                }
            }
        }
        return tlsSecTrans;
    }

    protected static void p(String msg)
    {
        System.out.println("<CompoundSecMechListImpl>: " + msg);
    }

} // end of CompoundSecMechListImpl
