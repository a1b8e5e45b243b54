package it.medieval.obex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The <b>ObexHeader</b> class extends <b>ByteArrayInputStream</b> class in
 * order to handle OBEX header decoding.
 */
public final class ObexHeader extends ByteArrayInputStream {
    private int id, length;

    /**
     * Create a new OBEX header with the specified ID, data and length.
     */
    public ObexHeader(int id, byte[] data, int offset, int length) {
        // The superclass sets mark to offset, so reset() returns to the start of the value and
        // writeTo copies from there.
        super(data, offset, length);
        this.id = id;
        this.length = length;
    }

    /**
     * Get the encoding of the given header "id".
     */
    public static final int getEncoding(int id) {
        // The top two bits select the format: 0x00 and 0x40 are variable length, 0x80 is one byte
        // and 0xC0 is four bytes. For example, 195 & 0xC0 gives 0xC0.
        return id & 0xC0;
    }

    /**
     * Return the ID of this OBEX header.
     */
    public final int getId() {
        return id;
    }

    /**
     * Copy the content of this OBEX header to the given
     * OutputStream.
     */
    public final void writeTo(OutputStream os) throws IOException {
        if (os != null
         && length > 0) {
            os.write(super.buf,
                     super.mark,
                     length);
            os.flush();
        }
    }

    /**
     * Get the value length (in bytes) of this OBEX header.
     */
    public final int getLength() {
        return length;
    }

    /**
     * Read all bytes of this OBEX header as UNICODE string and
     * return it excluding all null chars.
     */
    public final String readString() throws IOException {
        String result;
        if (length > 0) {
            super.reset();
            DataInputStream dis = new DataInputStream(this);
            StringBuilder sb = new StringBuilder();
            // Each char is two big-endian bytes, so length 10 gives 5 chars and an odd trailing
            // byte is ignored. NUL chars, the terminator included, are dropped.
            int i = (length >> 1);
            while (i-- > 0) {
                char c = dis.readChar();
                if (c != 0) {
                    sb.append(c);
                }
            }
            result = sb.toString();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Read all bytes of this OBEX header and
     * return it (an empty array for an empty value).
     */
    public final byte[] readBytes() throws IOException {
        byte[] result;
        if (length < 0) {
            result = null;
        } else {
            result = new byte[length];
            super.reset();
            super.read(result);
        }
        return result;
    }

    /**
     * Read bytes of this OBEX header as integer value
     * and return it.
     */
    public final int readInt2() throws IOException {
        // Four bytes are read from the value start whatever the length.
        super.reset();
        DataInputStream dis = new DataInputStream(this);
        return dis.readInt();
    }
}
