package it.medieval.obex;

import it.medieval.util.io.HexUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The <b>PacketReader</b> class extends <b>ByteArrayInputStream</b>
 * in order to parse an input OBEX packet and wrap it to a
 * binary view.
 */
public final class PacketReader extends ByteArrayInputStream implements HeaderSource {
    private int packetLength, declaredLength;
    private int opcode, headersStart;
    private DataInputStream dataIn;
    private final byte[] chunk;

    /**
     * Create a new OBEX "reader" packet with the given
     * max packet size.
     */
    public PacketReader(int maxPacketSize) {
        // The buffer holds maxPacketSize plus 64 bytes, and readPacket rejects any declared length
        // above that.
        super(new byte[maxPacketSize + 64]);
        chunk = new byte[maxPacketSize + 64];
    }

    /*
     * Get the amount of bytes that can be safely read without overflow readen buffer.
     */
    private final int remaining() {
        // This is bounded by the received length, not the buffer size.
        return packetLength - super.pos;
    }

    /**
     * Rewind all packet for read from header begin.
     */
    @Override
    public final void rewind() {
        // parsePacketHeader sets headersStart, and parseConnect or parseSetPath move it past
        // command fields.
        super.pos = headersStart;
    }

    /**
     * Read a new packet from the given input stream.
     */
    public final void readPacket(InputStream input) throws IOException {
        int read, minLength;

        if (input != null) {
            // Reset previous packet bytes.
            super.reset();
            packetLength = 0;
            minLength = Integer.MAX_VALUE;

            // Each read is capped at the buffer's free space. The loop runs until the declared
            // length is reached; extra bytes stay counted and fail the length check in
            // parsePacketHeader.
            do {
                // Read bytes from socket.
                read = input.read(chunk, 0, Math.min(chunk.length, super.buf.length - packetLength));
                // An ended stream leaves a short packetLength, which parsePacketHeader rejects.
                if (read <= 0) {
                    // Connection terminated.
                    return;
                }

                // Copy received bytes to packet.
                System.arraycopy(chunk, 0, super.buf, packetLength, read);
                packetLength += read;

                // Elaborate packet min length.
                if (minLength == Integer.MAX_VALUE) {
                    // Bytes 1 and 2 hold the big-endian total length including the 3-byte prefix;
                    // for example, 0x00 0x1F means 31 bytes.
                    if (packetLength >= 3) {
                        minLength = (((int)super.buf[1] << 8) & 0xFF00) |
                                    (((int)super.buf[2]) & 0xFF);
                        if (minLength > super.buf.length) {
                            throw new IOException(HexUtils.replacePlaceholders(
                                "Declared packet length (%1 bytes) is greater than buffer size (%2 bytes).",
                                minLength,
                                super.buf.length));
                        }
                    }
                }
            } while (packetLength < minLength);
        }
    }

    /**
     * Check if readen packet contains more headers to parse.
     */
    @Override
    public final boolean hasMoreHeaders() {
        // At least two bytes are needed: a header id plus a value or length byte.
        return remaining() >= 2;
    }

    /**
     * Read a new OBEX header from packet.
     *
     * @return  A valid ObexHeader fully filled with informations if successfully completed.
     *
     * @throws  Exception  if an error occurred.
     */
    @Override
    public final ObexHeader readHeader() throws Exception {
        int id, length, encoding, pos;

        // Extract header ID.
        id = dataIn.readUnsignedByte();

        // Extract value length based on ID encoding.
        encoding = ObexHeader.getEncoding(id);
        // A variable length field counts the id byte and itself, so a field of 10 gives 7 value
        // bytes. A field below 3 gives a negative length, which is rejected below.
        switch (encoding) {
            case 128:
                length = 1;
                break;
            case 192:
                length = 4;
                break;
            default:
                // Variable size field. Length bytes are included.
                length = dataIn.readUnsignedShort() - 3;
                break;
        }

        // Validate the extracted length.
        if (length > remaining()) {
            throw new Exception(HexUtils.replacePlaceholders("Header value length (%1 bytes) is greater than available data (%2 bytes).",
                                                             length,
                                                             remaining()));
        }
        if (length < 0) {
            throw new Exception(HexUtils.replacePlaceholder("Header value length (%1 bytes) is wrong.", length));
        }

        // Create an ObexHeader to store readen data.
        pos = super.pos;
        // dataIn reads from this stream, so skipping moves pos to the next header.
        dataIn.skipBytes(length);
        // The header shares this buffer and is overwritten by the next readPacket.
        return new ObexHeader(id, super.buf, pos, length);
    }

    /**
     * Get packet opcode.
     */
    public final int getOpcode() {
        return opcode;
    }

    /**
     * Parse and validate current readen packet header.
     *
     * @throws  Exception  if an error occurred.
     */
    public final void parsePacketHeader() throws Exception {
        int packetMinLength = 3;

        if (packetLength < packetMinLength) {
            throw new Exception(HexUtils.replacePlaceholder("Readen packet length (%1 bytes) is too small.", packetLength));
        }
        // dataIn is rebuilt here, so readHeader and the parse methods depend on this call first.
        super.reset();
        dataIn = new DataInputStream(this);
        opcode = dataIn.readUnsignedByte();
        declaredLength = dataIn.readUnsignedShort();
        // An exact match is required: a short read and bytes from a following packet both fail
        // here.
        if (declaredLength != packetLength) {
            throw new Exception(HexUtils.replacePlaceholders(
                "Readen packet length (%1 bytes) different from declared packet length (%2 bytes).",
                packetLength,
                declaredLength));
        }
        headersStart = super.pos;
    }

    /**
     * Parse and validate "connect" specific fields.
     * Function will extract from packet: version, flags
     * and peer max packet length.
     * @return  The peer max packet length if valid, or an exception raised if wrong.
     *
     * @throws  Exception  if an error occurred.
     */
    public final int parseConnect() throws Exception {
        int version, maxLength;

        // Four bytes are needed after the packet header: version, flags and a 2-byte max length.
        if (remaining() < 4) {
            throw new Exception(HexUtils.replacePlaceholder(
                "Packet length for CONNECT command (%1 bytes) is too small.",
                packetLength));
        }

        // Extract version and peer max packet length.
        version = dataIn.readUnsignedByte();
        // The flags byte is not used.
        dataIn.skipBytes(1);
        maxLength = dataIn.readUnsignedShort();

        // Validate values.
        if (version < 0x10) {
            throw new Exception("Invalid OBEX version parsed - 0x" + Integer.toHexString(version));
        }

        // Headers start after the CONNECT fields.
        headersStart = super.pos;
        return maxLength;
    }

    /**
     * Parse and validate SETPATH fields.
     * Function will extract from packet: flags.
     *
     * @return  The flags field.
     *
     * @throws  Exception  if an error occurred.
     */
    public final int parseSetPath() throws Exception {
        if (remaining() < 2) {
            throw new Exception(HexUtils.replacePlaceholder(
                "Packet length for SETPATH command (%1 bytes) is too small.",
                packetLength));
        }
        // The flags byte is followed by a constants byte, which is skipped.
        int flags = dataIn.readUnsignedByte();
        dataIn.skipBytes(1);
        headersStart = super.pos;
        return flags;
    }
}
