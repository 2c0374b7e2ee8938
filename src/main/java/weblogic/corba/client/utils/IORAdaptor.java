package weblogic.corba.client.utils;

import javax.net.ssl.SSLContext;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.UserException;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SSL_SEC_TRANS;
import org.omg.CSIIOP.SSL_SEC_TRANSHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_SSL_SEC_TRANS;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.client.security.SSLEndPointInfo;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * This provides an abstracted interface to inspect different types of IORs for extracting interesting information out of them.
 * This is done so that there is one common code path to be used for extracting out information from all IORs irrespective of
 * the type of things.
 */
public abstract class IORAdaptor
{

    /**
     * This is the chokepoint to try and get interesting information out of the IOR. This initially tries to get at the CSIv2
     * information and if it is not available moves onto CSIv1 information and if that is not there finally to using the primary host and port.
     *
     * @param orb - the ORB to be used
     * @return the end point information for this IOR.
     */
    public <T extends SSLEndPointInfo> T createSecureSocketInfo(ORB orb) {
        // The lookup order is CSIv2 (tag 33), then CSIv1 (tag 20), then a bootstrap OID. Any
        // decode failure or null result falls through to the primary host and port.
        SSLEndPointInfo endPointInfo = null;
        SSLContext ctx = ORBHelper.getORBHelper().getSSLContext(orb);
        try {
            TaggedComponent[] comps = getIopComponents(orb, TAG_CSI_SEC_MECH_LIST.value);
            // Only the first component with the tag is used.
            if (comps.length > 0) {
                endPointInfo = createCSIv2SocketInfo(comps[0], orb, ctx);
            } else if ((comps = getIopComponents(orb, TAG_SSL_SEC_TRANS.value)).length > 0) {  // Outbound conn using CSIv1 protocol
                endPointInfo = createCSIv1SocketInfo(comps[0], orb, ctx);
            } else { // outbound conn to the bootstrap port
                endPointInfo = createNameServiceSocketInfo(ctx);
            }
        } catch (UserException e) { // fall back to the primary host and port
        }

        if (endPointInfo==null) {
            endPointInfo = createSSLEndPointInfo(getPrimaryHost (), getPrimaryPort (), ctx);
        }
        // Unchecked cast; T must match the type createSSLEndPointInfo returns, or the caller fails
        // with a ClassCastException.
        return (T) endPointInfo;
    }

    /**
     * Creates an end point on the primary host and port if this IOR's OID names a bootstrap object.
     * @param ctx - the SSLContext if configured.
     * @return null or an SSLEndPoint depending on what this computes.
     */
    private SSLEndPointInfo createNameServiceSocketInfo(SSLContext ctx) {
        // The OID bytes are turned into text with the platform default charset before comparing.
        String oid = new String(getOid());
        return isBootstrapOid(oid)?createSSLEndPointInfo(getPrimaryHost(), getPrimaryPort(), ctx):null;
    }

    private boolean isBootstrapOid(String oid) {
        // Only these two object keys are treated as bootstrap objects; any other OID yields null.
        return oid.equals("NameService") || oid.equals("INIT");
    }

    /**
     * Tries to get down to the TagCSI security components to get at what sort of mechanisms the server is willing to accept.
     * @param comp - the CSIv2 tagged component
     * @param orb - the orb pointer
     * @param ctx - the SSLContext
     * @return the end point of the TLS transport mechanism, or null if there is none.
     * @throws FormatMismatch - wrong format sent by server
     * @throws TypeMismatch - wrong type sent by server
     * @throws UnknownEncoding - unable to encode
     * @throws InvalidName - invalid name passed
     */
    private SSLEndPointInfo createCSIv2SocketInfo(TaggedComponent comp, ORB orb, SSLContext ctx) throws FormatMismatch, TypeMismatch, UnknownEncoding, InvalidName {
        Codec codec = getCodec(orb);
        // No TLS mechanism yields null, so the caller falls back to the primary host and port.
        TaggedComponent tlscomp = getTlsTransportMech(codec, comp);
        return (tlscomp==null)?null:createSocketInfoForTlsTransportMech(ctx, codec, tlscomp);
    }

    private Codec getCodec(ORB orb) throws InvalidName, UnknownEncoding {
        // get the CodecFactory from the ORB
        CodecFactory codecFactory =
          CodecFactoryHelper.narrow(
            orb.resolve_initial_references("CodecFactory"));

        // ask CodecFactory for a new Codec: CDR encapsulation, GIOP 1.2
        Encoding encoding = new Encoding(
            ENCODING_CDR_ENCAPS.value,
            (byte) 1,
            (byte) 2);

        return codecFactory.create_codec( encoding );
    }

    /**
     * Gets the information in the TaggedComponent about the secure transport mechanisms.
     * @param codec - the codec to use to decode the information.
     * @param comp - tagged component
     * @return returns secure sockets information
     * @throws FormatMismatch - Mismatch in formatting
     * @throws TypeMismatch - Mismatch in typing
     */
    private TaggedComponent getTlsTransportMech(Codec codec, TaggedComponent comp) throws FormatMismatch, TypeMismatch {
        // A component that does not decode as a CompoundSecMechList throws FormatMismatch or
        // TypeMismatch, which the caller catches as a UserException.
        Any any = codec.decode_value(comp.component_data, CompoundSecMechListHelper.type());
        CompoundSecMechList csml = CompoundSecMechListHelper.extract(any);
        // A null list, or one with no TLS mechanism, returns null; the first TLS entry wins.
        if (csml.mechanism_list != null) {
            for (int i = 0; i < csml.mechanism_list.length; i++) {
                TaggedComponent transport_mech = csml.mechanism_list[i].transport_mech;
                if (transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
                    return transport_mech;
                }
            }
        }
        return null;
    }

    /**
     * Given a tagged component, extract the secure socket information out of it.
     * @param ctx - the ssl context
     * @param codec - the codec to use to decode the component component
     * @param tlscomp - tagged component
     * @return the SSLEndPointInfo that contains the address of this component.
     * @throws FormatMismatch - Mismatch in formatting
     * @throws TypeMismatch - Mismatch in typing
     */
    private SSLEndPointInfo createSocketInfoForTlsTransportMech(SSLContext ctx, Codec codec, TaggedComponent tlscomp) throws FormatMismatch, TypeMismatch {
        Any any = codec.decode_value(tlscomp.component_data, TLS_SEC_TRANSHelper.type());
        TLS_SEC_TRANS tls = TLS_SEC_TRANSHelper.extract(any);
        // The port is a signed short on the wire. Masking restores the unsigned value: a stored
        // -536 becomes 65000. Only the first address is used, and an empty list gives null.
        return (tls.addresses.length == 0) ? null
               : createSSLEndPointInfo(tls.addresses[0].host_name, tls.addresses[0].port & 0xFFFF, ctx);
    }

    /**
     * Given the IOR's CSIv1 tagged component, creates the end point at the primary host and the component's port.
     * @param comp - the CSIv1 tagged component
     * @param orb - pointer to the orb
     * @param ctx  - ssl context
     * @return - the created socket information pertaining to this IOR's tagged component
     * @throws FormatMismatch
     * @throws TypeMismatch
     * @throws UnknownEncoding
     * @throws InvalidName
     */
    private SSLEndPointInfo createCSIv1SocketInfo(TaggedComponent comp, ORB orb, SSLContext ctx) throws FormatMismatch, TypeMismatch, UnknownEncoding, InvalidName {
            Any any = getCodec(orb).decode_value(comp.component_data, SSL_SEC_TRANSHelper.type());
            SSL_SEC_TRANS ssl = SSL_SEC_TRANSHelper.extract(any);
            // CSIv1 carries only a port, so the host always comes from the IOR's primary address.
            String host = getPrimaryHost();
            int port = ssl.port & 0xFFFF;
            return createSSLEndPointInfo(host, port, ctx);
    }

    /**
     * Creates a socket information given a host, port and an optional ssl context.
     * @param host the host name / address
     * @param port port on the host.
     * @param ctx SSL Context if any.
     * @return SSLEndPoint information from this.
     */
    protected abstract SSLEndPointInfo createSSLEndPointInfo(String host, int port, SSLContext ctx);

    /**
     * Returns all the available tagged components associated with this IOR given a particular id.
     * @param orb the ORB pointer
     * @param id the id for which the IOR's components need to be extracted.
     * @return an array of tagged components
     */
    public abstract TaggedComponent[] getIopComponents(ORB orb, int id);

    /**
     * Returns the primary host address where this IOR can be contacted at
     * @return the host address
     */
    public abstract String getPrimaryHost();

    /**
     * Returns the primary port address where this IOR can be contacted at
     * @return the host port address
     */
    public abstract int getPrimaryPort();

    /**
     * Returns the wire representation of the OID in this IOR
     * @return the OID
     */
    public abstract byte[] getOid();
}
