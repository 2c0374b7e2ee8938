/*
 * Checks client CSIv2 pieces directly, with no server. Covered are SecurityInterceptor's stack of
 * removed context ids and CompoundSecMechListImpl's search for a GSSUP mechanism and target name.
 * Also covered are EstablishContextImpl's choice between password authentication, identity
 * assertion and anonymous, and GSSUtil's byte encodings. The helpers mech and list build mechanism
 * lists in memory.
 */
package weblogic.corba.client.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.util.Arrays;
import java.util.Properties;

import javax.security.auth.Subject;

import org.omg.CORBA.ORB;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.ITTAbsent;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.Encoding;
import org.omg.IOP.TaggedComponent;
import org.junit.Test;

import weblogic.corba.cos.security.GSSUtil;
import weblogic.security.auth.login.PasswordCredential;

public class SecurityRulesTest {

    /**
     * DER-encoded mechanism OID that GSSUtil.isGSSUPMech accepts; these eight bytes reappear
     * inside exported names and tokens below.
     */
    private static final byte[] GSSUP = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };
    /** Kerberos V5 mechanism OID 1.2.840.113554.1.2.2 */
    private static final byte[] KRB5 =
        { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02 };

    /**
     * Every mechanism gets an empty transport component and the same supported identity types, so
     * only the given support bits and OIDs vary between cases.
     */
    private static CompoundSecMech mech(int asSupports, byte[] asMech, byte[] targetName,
            int sasSupports, byte[] namingMech) {
        return new CompoundSecMech((short) 0, new TaggedComponent(34, new byte[0]),
            new AS_ContextSec((short) asSupports, (short) 0, asMech, targetName),
            new SAS_ContextSec((short) sasSupports, (short) 0, new ServiceConfiguration[0],
                new byte[][] { namingMech }, ITTAnonymous.value | ITTPrincipalName.value));
    }

    private static CompoundSecMechListImpl list(CompoundSecMech... mechs) {
        return new CompoundSecMechListImpl(new CompoundSecMechList(true, mechs), null);
    }

    @Test
    public void removedContextIdsPopLastFirstAndGrowPast16() {
        // Twenty pushes go past sixteen entries, so the store must grow; pops return ids
        // last-in-first-out, then -1 once empty.
        SecurityInterceptor si = new SecurityInterceptor(null, null, 0);
        for (long id = 1; id <= 20; id++) {
            si.pushRemovedContextId(id);
        }
        for (long id = 20; id >= 1; id--) {
            assertEquals(id, si.popRemovedContextId());
        }
        assertEquals(-1, si.popRemovedContextId());
    }

    @Test
    public void mechanismChecks() {
        byte[] realm = GSSUtil.createGSSUPGSSNTExportedName("realm");
        // The first mechanism has KRB5 and no target name, so the search must pass over it and
        // take the realm name from the second.
        CompoundSecMechListImpl gssup = list(mech(0x40, KRB5, null, 0, KRB5),
            mech(0x40, GSSUP, realm, 0x400, GSSUP));
        assertTrue(gssup.hasGSSUP());
        assertTrue(gssup.hasGSSUPIdentity());
        assertArrayEquals(realm, gssup.getGSSUPTargetName());

        // no AS support, another mechanism, identity assertion without the GSSUP naming
        // mechanism or without the assertion bit
        CompoundSecMechListImpl other = list(mech(0, GSSUP, null, 0x400, KRB5),
            mech(0x40, KRB5, null, 0x200, GSSUP));
        // The first mechanism names GSSUP with AS support 0; the second has 0x40 but KRB5, and SAS
        // value 0x200 rather than the 0x400 of the accepted list.
        assertFalse(other.hasGSSUP());
        assertFalse(other.hasGSSUPIdentity());
        assertNull(other.getGSSUPTargetName());
        // A list from the no-argument constructor has no mechanisms set and still answers false.
        assertFalse(new CompoundSecMechListImpl(new CompoundSecMechList(), null).hasGSSUP());
    }

    @Test
    public void establishContextAuthenticatesAssertsOrStaysAnonymous() throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        ORB orb = ORB.init(new String[0], props);
        Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
            .create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));
        byte[] realm = GSSUtil.createGSSUPGSSNTExportedName("realm");
        CompoundSecMechListImpl csml = list(mech(0x40, GSSUP, realm, 0x400, GSSUP));

        // a password: GSSUP token with the quoted user name, no identity token
        Subject withPassword = new Subject();
        withPassword.getPrivateCredentials().add(new PasswordCredential("a@b", "pw"));
        EstablishContext ec = new EstablishContextImpl(csml, withPassword, codec, orb).getContext();
        assertEquals(ITTAbsent.value, ec.identity_token.discriminator());
        byte[] token = ec.client_authentication_token;
        // Token layout: 0x60, a one-byte length covering the rest (token.length - 2), the eight
        // OID bytes at 2 to 9, then from index 10 the encoded InitialContextToken decoded below.
        assertEquals(0x60, token[0]);
        assertEquals(token.length - 2, token[1]);
        assertArrayEquals(GSSUP, Arrays.copyOfRange(token, 2, 10));
        InitialContextToken ict = InitialContextTokenHelper.extract(codec.decode_value(
            Arrays.copyOfRange(token, 10, token.length), InitialContextTokenHelper.type()));
        assertEquals("a\\@b", new String(ict.username, "UTF-8"));
        assertEquals("pw", new String(ict.password, "UTF-8"));
        assertArrayEquals(realm, ict.target_name);
        // Two contexts built from the same list and subject carry the same client_context_id.
        assertEquals(ec.client_context_id,
            new EstablishContextImpl(csml, withPassword, codec, orb).getContext().client_context_id);

        // a principal only: asserted as principal@target name, no authentication token
        Subject principalOnly = new Subject();
        // A lambda serves as a Principal because getName is its only abstract method; this subject
        // has no password credential.
        principalOnly.getPrincipals().add((Principal) () -> "user1");
        ec = new EstablishContextImpl(csml, principalOnly, codec, orb).getContext();
        // The asserted name joins the principal with the name taken from the target name: user1
        // and realm give user1@realm, re-encoded as an exported name.
        assertArrayEquals(GSSUtil.createGSSUPGSSNTExportedName("user1@realm"),
            ec.identity_token.principal_name());
        assertEquals(0, ec.client_authentication_token.length);

        // no subject: anonymous
        ec = new EstablishContextImpl(csml, null, codec, orb).getContext();
        assertTrue(ec.identity_token.anonymous());
        assertEquals(0, ec.client_authentication_token.length);
        orb.destroy();
    }

    @Test
    public void gssEncodings() {
        // RFC 2743 3.2: 04 01, OID length, DER OID, 4-byte name length, name
        byte[] name = GSSUtil.createGSSUPGSSNTExportedName("ab");
        // Here the OID length field is 0, 8 and the name length 0, 0, 0, 2 for "ab", 18 bytes in
        // all.
        assertArrayEquals(new byte[] { 4, 1, 0, 8, 0x06, 0x06, 0x67, (byte) 0x81, 2, 1, 1, 1,
            0, 0, 0, 2, 'a', 'b' }, name);
        assertEquals("ab", GSSUtil.extractGSSUPGSSNTExportedName(name));
        // Dropping the last byte leaves a stated length of 2 with one byte present, so extraction
        // gives null rather than a short name.
        assertNull(GSSUtil.extractGSSUPGSSNTExportedName(Arrays.copyOf(name, name.length - 1)));
        byte[] otherMech = name.clone();
        // The OID fills indices 4 to 11, so changing index 11 makes a different mechanism, which
        // extraction also rejects.
        otherMech[11] = 2;
        assertNull(GSSUtil.extractGSSUPGSSNTExportedName(otherMech));
        assertTrue(GSSUtil.isGSSUPMech(GSSUP));
        assertFalse(GSSUtil.isGSSUPMech(KRB5));

        // RFC 2743 3.1: 0x60, DER length of OID + inner token, OID, inner token
        assertArrayEquals(new byte[] { 0x60, 10, 0x06, 0x06, 0x67, (byte) 0x81, 2, 1, 1, 1, 7, 9 },
            GSSUtil.getGSSUPToken(new byte[] { 7, 9 }));
        // 300 inner bytes plus 8 OID bytes make 308 = 0x134, too big for the one-byte form, hence
        // 0x82 and two length bytes; with the 2-byte head, 4 + 308 in total, while the short case
        // above used 10 = 8 + 2.
        byte[] longForm = GSSUtil.getGSSUPToken(new byte[300]);
        assertArrayEquals(new byte[] { 0x60, (byte) 0x82, 0x01, 0x34, 0x06 },
            Arrays.copyOf(longForm, 5));
        assertEquals(4 + 308, longForm.length);

        // Both @ and backslash are escaped with a backslash.
        assertEquals("a\\@b\\\\c", GSSUtil.getQuotedGSSUserName("a@b\\c"));
    }
}
