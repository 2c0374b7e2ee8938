package weblogic.corba.cos.security;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * GSS-API encodings used by CSIv2 with the GSSUP (username/password) mechanism: the mechanism OID,
 * exported names (RFC 2743 section 3.2), the initial context token framing (RFC 2743 section 3.1)
 * and the scoped-username quoting of the CSIv2 specification.
 */
public final class GSSUtil
{
    /** GSSUP mechanism OID 2.23.130.1.1.1, DER encoded (tag, length, value). */
    private static final byte[] GSSUP_MECH_OID_DER =
        { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

    /** Token identifier of an exported name: 04 01. */
    private static final byte EXPORTED_NAME_TOK_ID_0 = 0x04;
    private static final byte EXPORTED_NAME_TOK_ID_1 = 0x01;

    /** Tag starting an InitialContextToken: [APPLICATION 0] IMPLICIT SEQUENCE. */
    private static final byte INITIAL_CONTEXT_TOKEN_TAG = 0x60;

    private GSSUtil()
    {
    }

    /**
     * @return true if oid is the DER encoding of the GSSUP mechanism OID
     */
    public static boolean isGSSUPMech(byte[] oid)
    {
        return oid != null && Arrays.equals(oid, GSSUP_MECH_OID_DER);
    }

    /**
     * Encodes name as a GSS exported name of the GSSUP mechanism:
     * 04 01, 2-byte OID length, DER OID, 4-byte name length, UTF-8 name.
     */
    public static byte[] createGSSUPGSSNTExportedName(String name)
    {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // 8 covers the 2-byte token id, 2-byte OID length and 4-byte name length; e.g. "bob" gives
        // 8 + 8 + 3 = 19 bytes.
        ByteArrayOutputStream out =
            new ByteArrayOutputStream(8 + GSSUP_MECH_OID_DER.length + nameBytes.length);
        out.write(EXPORTED_NAME_TOK_ID_0);
        out.write(EXPORTED_NAME_TOK_ID_1);
        // Lengths are big-endian; the 8-byte OID gives 00 08.
        out.write((GSSUP_MECH_OID_DER.length >>> 8) & 0xFF);
        out.write(GSSUP_MECH_OID_DER.length & 0xFF);
        out.write(GSSUP_MECH_OID_DER, 0, GSSUP_MECH_OID_DER.length);
        out.write((nameBytes.length >>> 24) & 0xFF);
        out.write((nameBytes.length >>> 16) & 0xFF);
        out.write((nameBytes.length >>> 8) & 0xFF);
        out.write(nameBytes.length & 0xFF);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /**
     * Decodes a GSS exported name of the GSSUP mechanism.
     *
     * @return the name, or null if exportedName is null, malformed or of another mechanism
     */
    public static String extractGSSUPGSSNTExportedName(byte[] exportedName)
    {
        // Four bytes are needed for the token id and the OID length read next.
        if (exportedName == null || exportedName.length < 4
            || exportedName[0] != EXPORTED_NAME_TOK_ID_0 || exportedName[1] != EXPORTED_NAME_TOK_ID_1)
        {
            return null;
        }
        int pos = 2;
        int oidLen = ((exportedName[pos] & 0xFF) << 8) | (exportedName[pos + 1] & 0xFF);
        pos += 2;
        // Also requires the 4-byte name length after the OID to be present.
        if (exportedName.length < pos + oidLen + 4)
        {
            return null;
        }
        if (!isGSSUPMech(Arrays.copyOfRange(exportedName, pos, pos + oidLen)))
        {
            return null;
        }
        pos += oidLen;
        // Built as a long so the length stays unsigned. FF FF FF FF gives 4294967295, which fails
        // the check below; as an int it would be -1 and pass.
        long nameLen = ((long) (exportedName[pos] & 0xFF) << 24) | ((exportedName[pos + 1] & 0xFF) << 16)
            | ((exportedName[pos + 2] & 0xFF) << 8) | (exportedName[pos + 3] & 0xFF);
        pos += 4;
        // Bytes after the name are ignored.
        if (nameLen > exportedName.length - pos)
        {
            return null;
        }
        // The cast cannot overflow, since nameLen fits in the remaining array.
        return new String(exportedName, pos, (int) nameLen, StandardCharsets.UTF_8);
    }

    /**
     * Quotes a user name for a GSSUP scoped username, where '@' separates the name from its scope:
     * every '@' and '\' in the name is preceded by '\'.
     */
    public static String getQuotedGSSUserName(String userName)
    {
        if (userName == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(userName.length() + 4);
        for (int i = 0; i < userName.length(); i++)
        {
            char c = userName.charAt(i);
            // E.g. a@b\c becomes a\@b\\c.
            if (c == '@' || c == '\\')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Frames a CDR-encoded GSSUP::InitialContextToken as a GSS InitialContextToken:
     * 0x60, DER length, GSSUP mechanism OID, inner token.
     */
    public static byte[] getGSSUPToken(byte[] encodedInitialContextToken)
    {
        int bodyLen = GSSUP_MECH_OID_DER.length + encodedInitialContextToken.length;
        // 6 is the tag plus at most five length bytes (0x84 and four bytes).
        ByteArrayOutputStream out = new ByteArrayOutputStream(bodyLen + 6);
        out.write(INITIAL_CONTEXT_TOKEN_TAG);
        writeDERLength(out, bodyLen);
        out.write(GSSUP_MECH_OID_DER, 0, GSSUP_MECH_OID_DER.length);
        out.write(encodedInitialContextToken, 0, encodedInitialContextToken.length);
        return out.toByteArray();
    }

    /**
     * DER definite length: short form below 128, else 0x80 | count followed by count big-endian
     * bytes.
     */
    private static void writeDERLength(ByteArrayOutputStream out, int len)
    {
        if (len < 0x80)
        {
            out.write(len);
            return;
        }
        // Counts the fewest bytes that hold len: 300 needs two, written 82 01 2C; 128 gives 81 80.
        int count = 0;
        for (int v = len; v != 0; v >>>= 8)
        {
            count++;
        }
        out.write(0x80 | count);
        for (int i = count - 1; i >= 0; i--)
        {
            out.write((len >>> (8 * i)) & 0xFF);
        }
    }
}
