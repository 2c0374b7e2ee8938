/*
 * Round-trips values through the work-context streams in order. A writer fills an Any, the codec
 * encodes it, and a reader takes the values back from a CORBA input stream. A second test feeds
 * readUTF hand-built, length-prefixed UTF-16 data with and without a byte-order mark.
 */
package weblogic.corba.client.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAnyFactoryHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.Encoding;

import weblogic.workarea.StringWorkContext;

/**
 * Every value kind written with ContextOutputImpl, encoded as ContextInterceptor sends it, read
 * back with ContextInputImpl the way ContextInterceptor reads a reply; with both ORBs.
 */
public class ContextStreamsTest {

    /**
     * Picks the ORB implementation by class name; callers destroy each ORB when done.
     */
    private static ORB orb(String orbClass) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", orbClass);
        return ORB.init(new String[0], props);
    }

    @Test
    public void everyValueKindRoundTrips() throws Exception {
        for (String orbClass : new String[] {"com.sun.corba.se.impl.orb.ORBImpl", "com.sun.corba.ee.impl.orb.ORBImpl"}) {
            ORB orb = orb(orbClass);
            Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
                    .create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));
            ContextOutputImpl co = new ContextOutputImpl(orb,
                    DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory")));
            co.writeInt(-7);
            co.writeLong(1L << 40);
            // 40000 overflows a signed short and 0xF0 a signed byte; the unsigned reads below must
            // return 40000 and 240.
            co.writeShort(40000);
            co.writeByte(0xF0);
            co.write(5);
            co.write(new byte[] {1, 2});
            // Writes bytes 8 and 7 (offset 1, length 2); reading them into offset 1 of a zeroed
            // three-byte array gives 0, 8, 7.
            co.write(new byte[] {9, 8, 7, 6}, 1, 2);
            co.writeBoolean(true);
            co.writeFloat(1.5f);
            co.writeDouble(-2.25);
            co.writeChar('\u0416');
            co.writeUTF("gr\u00fc\u00dfe \u2713");
            co.writeASCII("ascii");
            co.writeContext(new StringWorkContext("nested"));
            // A trailing int shows the reader stops exactly at the end of the nested context.
            co.writeInt(42);
            byte[] data = codec.encode_value(co.get_any());

            OutputStream out = orb.create_output_stream();
            out.write_octet_array(data, 0, data.length);
            // The encoded bytes are copied raw, with no length prefix, so the new stream starts at
            // the encapsulation's first octet.
            InputStream stream = out.create_input_stream();
            // That first octet is the encapsulation's byte-order flag; reading it leaves the
            // stream at the encoded Any.
            stream.read_boolean();
            ContextInputImpl in = new ContextInputImpl(stream);
            assertEquals(-7, in.readInt());
            assertEquals(1L << 40, in.readLong());
            assertEquals(40000, in.readUnsignedShort());
            assertEquals(0xF0, in.readUnsignedByte());
            assertEquals(5, in.readByte());
            byte[] two = new byte[2];
            in.readFully(two);
            assertArrayEquals(new byte[] {1, 2}, two);
            byte[] three = new byte[3];
            in.readFully(three, 1, 2);
            assertArrayEquals(new byte[] {0, 8, 7}, three);
            assertTrue(in.readBoolean());
            assertEquals(1.5f, in.readFloat(), 0f);
            assertEquals(-2.25, in.readDouble(), 0);
            assertEquals('\u0416', in.readChar());
            assertEquals("gr\u00fc\u00dfe \u2713", in.readUTF());
            assertEquals("ascii", in.readASCII());
            assertEquals("nested", ((StringWorkContext) in.readContext()).get());
            // orbClass is the failure message, naming the ORB that broke the round trip.
            assertEquals(orbClass, 42, in.readInt());
            orb.destroy();
        }
    }

    @Test
    public void readUtfWithAndWithoutByteOrderMark() throws Exception {
        ORB orb = orb("com.sun.corba.se.impl.orb.ORBImpl");
        OutputStream out = orb.create_output_stream();
        out.write_long(6);              // length in bytes: the mark and two characters
        // 0xFEFF is a byte-order mark; readUTF drops it, giving "hi" from the three 2-byte units
        // counted in the 6 bytes.
        out.write_short((short) 0xFEFF);
        out.write_short((short) 'h');
        out.write_short((short) 'i');
        // Without a mark the two units are taken as they are, giving "hé"; the final length of 0
        // yields an empty string.
        out.write_long(4);
        out.write_short((short) 'h');
        out.write_short((short) '\u00e9');
        out.write_long(0);
        ContextInputImpl in = new ContextInputImpl(out.create_input_stream());
        assertEquals("hi", in.readUTF());
        assertEquals("h\u00e9", in.readUTF());
        assertEquals("", in.readUTF());
        orb.destroy();
    }
}
