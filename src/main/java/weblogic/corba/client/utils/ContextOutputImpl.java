/*
 * Collects values written through WorkContextOutput as unnamed Any members, one per write call,
 * kept in call order. get_any then builds a struct TypeCode whose member types match those Anys,
 * creates a DynStruct for it through the DynAnyFactory, fills it and returns it as one Any ready
 * for encoding. A nested work context becomes a class-name string member followed by a nested
 * struct built by a separate instance. The ORB creates every Any and TypeCode.
 */
package weblogic.corba.client.utils;

import java.io.IOException;
import java.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.DynStructHelper;
import org.omg.DynamicAny.NameValuePair;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextOutput;

/**
 * An implementation of <code>weblogic.workarea.WorkContextOutput</code>
 * which collects every written value as an unnamed member and turns them
 * into a struct <code>Any</code> via {@link #get_any()}.
 *
 * NOTE: writeBytes and writeChars are not supported.
 *
 * @see weblogic.workarea.WorkContextOutput
 */
class ContextOutputImpl implements WorkContextOutput
{
    /**
     * Holds NameValuePairs in write order. The reader consumes fields by position, so the order of
     * write calls is the wire layout.
     */
    private ArrayList members = new ArrayList();

    private ORB orb;

    private DynAnyFactory factory;

    /**
     * The ORB and factory are kept for the lifetime of the instance and are reused for nested
     * contexts.
     */
    ContextOutputImpl( ORB orb, DynAnyFactory factory )
    {
        this.orb = orb;
        this.factory = factory;
    }

    Any get_any()
            throws InvalidTypeForEncoding
    {
        try {
            NameValuePair[] nvp =
                (NameValuePair[]) members.toArray(new NameValuePair[0]);
            StructMember[] mem = new StructMember[nvp.length];
            for (int i = 0; i < nvp.length; i++) {
                // Each member is unnamed and takes its type from its value; for example, writeInt
                // then writeASCII gives a struct of {long, string}. With no writes the struct has
                // no members.
                mem[i] = new StructMember("", nvp[i].value.type(), null);
            }
            // The struct TypeCode is always named "MyStruct"; only the member types vary.
            DynStruct dynany =
                DynStructHelper.narrow(
                    factory.create_dyn_any_from_type_code(
                        orb.create_struct_tc("MyStruct", "MyStruct", mem)));
            // set_members checks each value against the struct's member types. Any mismatch is
            // raised as InvalidTypeForEncoding with the original exception as its cause.
            dynany.set_members(nvp);
            return dynany.to_any();
        } catch (TypeMismatch tm) {
            throw (InvalidTypeForEncoding)
                new InvalidTypeForEncoding().initCause(tm);
        } catch (InvalidValue iv) {
            throw (InvalidTypeForEncoding)
                new InvalidTypeForEncoding().initCause(iv);
        } catch (InconsistentTypeCode itc) {
            throw (InvalidTypeForEncoding)
                new InvalidTypeForEncoding().initCause(itc);
        }
    }

    public void write(byte[] byteArray)
            throws IOException
    {
        // Writes the whole array as one octet-array member.
        write(byteArray, 0, byteArray.length);
    }

    public void write(byte[] byteArray, int off, int len)
            throws IOException
    {
        Any any = orb.create_any();
        // The array TypeCode has a fixed length equal to len, so writing 4 bytes produces
        // octet[4].
        TypeCode tc =
            orb.create_array_tc(len, orb.get_primitive_tc(TCKind.tk_octet));
        any.type(tc);
        // The octets go through a stream, and read_value then loads them into the Any under that
        // TypeCode, which sets the Any's value.
        OutputStream out = any.create_output_stream();
        out.write_octet_array(byteArray, off, len);
        any.read_value(out.create_input_stream(), tc);
        members.add(new NameValuePair("", any));
    }

    public void write(int value)
            throws IOException
    {
        // Same as writeByte, so only the low 8 bits are kept.
        writeByte(value);
    }

    public void writeInt(int value)
            throws IOException
    {
        Any any = orb.create_any();
        // A CORBA long is 32 bits, matching a Java int.
        any.insert_long(value);
        members.add(new NameValuePair("", any));
    }

    public void writeUTF(String string)
            throws IOException
    {
        Any any = orb.create_any();
        any.insert_wstring(string);
        members.add(new NameValuePair("", any));
    }

    public void writeLong(long value)
            throws IOException
    {
        Any any = orb.create_any();
        // A CORBA longlong is 64 bits, matching a Java long.
        any.insert_longlong(value);
        members.add(new NameValuePair("", any));
    }

    public void writeByte(int value)
            throws IOException
    {
        // Masks to the low 8 bits and then narrows the value; for example, 0x1FF becomes 0xFF,
        // which is stored as the byte -1.
        write((byte) (value & 0xFF));
    }

    private void write(byte value)
    {
        Any any = orb.create_any();
        any.insert_octet(value);
        members.add(new NameValuePair("", any));
    }

    public void writeShort(int value)
            throws IOException
    {
        Any any = orb.create_any();
        // Keeps the low 16 bits; for example, 0x12345 is stored as 0x2345.
        any.insert_short((short)(value & 0x0000FFFF));
        members.add(new NameValuePair("", any));
    }

    public void writeBytes(String text)
            throws IOException
    {
        // Callers must use writeASCII or writeUTF for strings.
        throw new UnsupportedOperationException("writeBytes()");
    }

    public void writeFloat(float value)
            throws IOException
    {
        Any any = orb.create_any();
        any.insert_float(value);
        members.add(new NameValuePair("", any));
    }

    public void writeChar(int value)
            throws IOException
    {
        Any any = orb.create_any();
        // first 0xFFFF mask, then cast to a 16-bit char
        any.insert_wchar((char)(value & 0x0000FFFF));
        members.add(new NameValuePair("", any));
    }

    public void writeBoolean(boolean flag)
            throws IOException
    {
        Any any = orb.create_any();
        any.insert_boolean(flag);
        members.add(new NameValuePair("", any));
    }

    public void writeDouble(double value)
            throws IOException
    {
        Any any = orb.create_any();
        any.insert_double(value);
        members.add(new NameValuePair("", any));
    }

    public void writeChars(String text)
            throws IOException
    {
        throw new UnsupportedOperationException("writeChars()");
    }

    public void writeASCII(String string)
            throws IOException
    {
        Any any = orb.create_any();
        // insert_string stores a narrow CORBA string, unlike writeUTF, which stores a wide string.
        any.insert_string(string);
        members.add(new NameValuePair("", any));
    }

    public void writeContext(WorkContext runtimeContext)
            throws IOException
    {
        // the class name is written first, followed by the context's
        // own data as a nested struct
        try {
            // The class name goes first so that the reader can load the class and create an
            // instance before reading the context's own data.
            writeASCII(runtimeContext.getClass().getName());
            // A separate instance keeps the nested context's fields in their own struct instead of
            // mixing them into this member list.
            ContextOutputImpl co = new ContextOutputImpl(orb, factory);
            runtimeContext.writeContext(co);
            Any any = co.get_any();
            members.add(new NameValuePair("", any));
        } catch (InvalidTypeForEncoding ite) {
            // Turns the encoding failure into an IOException, keeping the cause, to fit the
            // WorkContextOutput signature.
            throw (IOException) new IOException( ite.getMessage() )
                .initCause(ite);
        }
    }
}
