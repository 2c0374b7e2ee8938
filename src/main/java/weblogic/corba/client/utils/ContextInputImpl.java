package weblogic.corba.client.utils;

import java.io.IOException;
import java.io.NotSerializableException;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.InputStream;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextInput;

/**
 * A delegate for org.omg.CORBA.portable.InputStream which implements
 * weblogic.workarea.WorkContextInput.<p>
 *
 * NOTE: the following WorkContextInput methods not supported:
 * <ul>
 * <li>skipBytes
 * <li>readLine
 * </ul>
 *
 * @see org.omg.CORBA.portable.InputStream
 * @see weblogic.workarea.WorkContextInput
 */
class ContextInputImpl implements WorkContextInput {

    private InputStream delegate;
    /**
     * The Unicode byte-order "magic number" for big-endian UTF-16 data.
     * @see #readBigEndianUTF16String()
     */
    private static final long BIG_ENDIAN_MARKER = 0xfeff;
    
    /**
     * All reads go straight to delegate in call order. The order must match the order in which the
     * sender wrote the values.
     */
    ContextInputImpl(InputStream delegateStream) {
	delegate = delegateStream;
    }

    public String readASCII() throws IOException {
	return delegate.read_string();
    }

    public WorkContext readContext() throws IOException, ClassNotFoundException {
	// The class is named by the stream. It must be a WorkContext with a public no-arg constructor;
	// otherwise a NotSerializableException is thrown.
	Class rcClass = Util.loadClass(readASCII(), null, null);
	if (!WorkContext.class.isAssignableFrom(rcClass)) {
	    throw new NotSerializableException(rcClass.getName() + " is not a WorkContext");
	}
	try {
	    WorkContext runtimeContext = (WorkContext) rcClass.newInstance();
	    // The context reads its own fields from this same stream, so they follow the class name
	    // directly.
	    runtimeContext.readContext(this);
	    return runtimeContext;
	} catch (InstantiationException ie) {
	    throw (IOException)
		new NotSerializableException("WorkContext must have a public no-arg constructor").initCause(ie);
	} catch (IllegalAccessException iae) {
	    throw (IOException)
		new NotSerializableException("WorkContext must have a public no-arg constructor").initCause(iae);
	}
    }

    public String readLine() throws IOException {
	throw new UnsupportedOperationException("readLine");
    }

    public int readInt() throws IOException {
	// A CORBA long is 32 bits, so it maps to a Java int; readLong uses longlong for 64 bits.
	return delegate.read_long();
    }

    /**
     * Pairs with ContextOutputImpl.writeUTF, which inserts a wstring.
     */
    public String readUTF() throws IOException {
	return readBigEndianUTF16String();
    }

    /**
     * Reads a length-prefixed string of 16-bit big-endian characters,
     * dropping a leading byte-order mark if present.
     * @return unmarshalled UTF-16BE character data
     */
    private String readBigEndianUTF16String() {
        // note: this is length in bytes, i.e. 2*strlen with the returned string
        int length = delegate.read_long() / 2;
        
        // An odd byte count is truncated by the division. For example, 10 bytes gives 5 units; if
        // the first unit is the mark 0xFEFF, the result has 4 chars.
        if (0 == length) return "";
        
        StringBuilder sb = new StringBuilder();
        
        // read only unsigned 16 bits big-endian, and interpret
        // the byte-order mark as magic number for network order
        long firstChar = delegate.read_short() & 0x0000FFFF;
        
        // one 16-bit value was used for the first character or byte-order mark
        --length;
        // check whether first 16-bit is an actual character
        if (firstChar != BIG_ENDIAN_MARKER)
            // no byte-order mark, add first two bytes as character
            sb.append((char) firstChar);
        while (length-- > 0) { // continue with the data
            sb.append((char)(delegate.read_short() & 0x0000FFFF));
        }
        return sb.toString();
    }

    public long readLong() throws IOException {
	return delegate.read_longlong();
    }

    public byte readByte() throws IOException {
	return delegate.read_octet();
    }

    public short readShort() throws IOException {
	return delegate.read_short();
    }

    public float readFloat() throws IOException {
	return delegate.read_float();
    }

    public char readChar() throws IOException {
	return delegate.read_wchar();
    }

    public void readFully(byte[] byteArray) throws IOException {
	delegate.read_octet_array(byteArray, 0, byteArray.length);
    }

    public void readFully(byte[] byteArray, int off, int len) throws IOException {
	delegate.read_octet_array(byteArray, off, len);
    }

    public int skipBytes(int count) throws IOException {
	throw new UnsupportedOperationException("skip()");
    }

    public boolean readBoolean() throws IOException {
	return delegate.read_boolean();
    }

    public int readUnsignedByte() throws IOException {
	// Masking undoes sign extension; octet 0xF0 is read as byte -16 and returned as 240.
	return delegate.read_octet() & 0xFF;
    }

    public int readUnsignedShort() throws IOException {
	// For example, a short of -1 is returned as 65535.
	return delegate.read_short() & 0xFFFF;
    }

    public double readDouble() throws IOException {
	return delegate.read_double();
    }
}
