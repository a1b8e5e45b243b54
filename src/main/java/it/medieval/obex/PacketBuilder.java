/*
 * Assembles one outgoing OBEX packet in its own byte buffer. beginPacket writes the opcode byte
 * and a two-byte length placeholder, and the add and write methods append parameters and headers
 * through a DataOutputStream over the same buffer. writeTo then fills in the real length and sends
 * the bytes. beginPacket must run before any append, since it resets the buffer and creates the
 * stream those methods write through. Only remaining and the stream-header methods consult
 * maxLength.
 */
package it.medieval.obex;

import it.medieval.util.io.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PacketBuilder
				extends ByteArrayOutputStream
				implements HeaderSink {
	private final int maxLength;
	
	private DataOutputStream packetStream;
					
	/**
	 * The backing array gets 64 bytes beyond the packet size as slack.
	 */
	public PacketBuilder(final int size) {
		super(size + 64);
		
		this.maxLength = size;
	}
	
	// Stores the packet length in bytes 1-2, right after the opcode.
	private final void updateLength() {
		this.buf[1] = (byte) (this.count >>> 8);
		this.buf[2] = (byte) this.count;
	}

	@Override
	public final int getPacketSize() {
		// Number of payload bytes that fit in one more header after its 3-byte id and length
		// prefix.
		return (this.remaining() - 3);
	}

	@Override
	public final int addStreamHeader(final int hdrCode,
									 final InputStream inputStream)
									 throws Exception {
		return (this.readIntoHeader(hdrCode,
									inputStream,
									this.remaining()));
	}
	
	/**
	 * Reads the payload straight into the buffer, leaving a gap for the prefix, then writes the id
	 * and total length (payload + 3) into that gap; e.g. 100 bytes read gives length 103. Returns
	 * the byte count read. If nothing is read, nothing is appended and the result is 0, or -1 at
	 * stream end. A maximum below 3 throws.
	 */
	public final int readIntoHeader(final int hdrCode,
									final InputStream inputStream,
									final int maximum)
									throws Exception {
		int readSize = 0;
		
		if (inputStream != null) {
			if (maximum < 3) {
				throw new Exception(
							HexUtils.replacePlaceholder(
								"Invalid maximum header length (%1 bytes) given.",
								maximum));
			}
			
			int remaining = maximum - 3;
			
			if (remaining > 0) {
				this.flush();
				
				// The payload is read in place after the 3-byte header prefix,
				// which is written afterwards in front of it.
				readSize = inputStream.read(this.buf,
											this.count + 3,
											remaining);
				
				if (readSize > 0) {
					packetStream.writeByte(hdrCode);
					packetStream.writeShort(readSize + 3);
										
					// Only the payload is added here, because writing the prefix through
					// packetStream already advanced count by 3.
					this.count += readSize;
				}
			}
		}
				
		return readSize;
	}

	public final void setOpcode(final int opcode) {
		this.buf[0] = (byte) opcode;
	}
	
	@Override
	public final void addIntHeader(final int id, final int value) throws IOException {
		packetStream.writeByte(id);
		packetStream.writeInt(value);
	}
	
	@Override
	public final void addStringHeader(final int id, final String value) throws IOException {
		// Strings are sent as UTF-16 big-endian with a two-byte null terminator, so "ab" gives 6
		// data bytes and length 9. A null value writes a bare 3-byte header.
		final int dataLengthValue = ((value != null) ? ((value.length() + 1) * 2) : 0);
		
		packetStream.writeByte(id);
		packetStream.writeShort(3 + dataLengthValue);
		
		if (dataLengthValue > 0) {
			packetStream.writeChars(value);
			packetStream.writeShort(0);
		}
	}
	
	@Override
	public final void addBytesHeader(final int id, final byte[] value) throws IOException {
		final int dataLengthValue = ((value != null) ? (value.length) : 0);
		
		packetStream.writeByte(id);
		packetStream.writeShort(3 + dataLengthValue);
		
		if (dataLengthValue > 0) {
			packetStream.write(value);
		}
	}
	
	/**
	 * The length is patched only at send time so it covers every appended byte; an empty buffer or
	 * a null stream sends nothing.
	 */
	public final void writeTo(final OutputStream outputStream) throws IOException {
		if (outputStream != null) {
			if (this.count > 0) {
				this.flush();
				this.updateLength();
										
				outputStream.write(this.buf, 0, this.count);
				outputStream.flush();
			}
		}
	}

	public final void writeConnectFlags(final boolean secondFlag,
										final boolean thirdFlag) throws IOException {
		// E.g. secondFlag true and thirdFlag false give 0x03; the second byte is always 0.
		packetStream.writeByte((thirdFlag ? 0 : 2) | (secondFlag ? 1 : 0));
		packetStream.writeByte(0);
	}

	public final int getCapacity() {
		return this.maxLength;
	}
	
	public final void beginPacket(final int opcode) throws IOException {
		this.reset();
		
		packetStream = new DataOutputStream(this);			
		packetStream.writeByte(opcode);
		packetStream.writeShort(0);
	}
	
	public final int remaining() {
		return (this.getCapacity() - this.size());
	}
	
	// Version byte, flags byte, then the maximum packet length.
	public final void writeMaxPacketLength(final int length) throws IOException {
		packetStream.writeByte(16);
		packetStream.writeByte(0);
		packetStream.writeShort(length);
	}
			
	/**
	 * Writes an empty value for the id's encoding: one zero byte, a zero int, or a 3-byte length
	 * with no data.
	 */
	public final void writeHeaderPlaceholder(final int id) throws IOException {
		packetStream.writeByte(id);
		
		switch (ObexHeader.getEncoding(id)) {
			case 128:	packetStream.writeByte(0); break;
			case 192:	packetStream.writeInt(0); break;
			default:	packetStream.writeShort(3); break;									
		}					
	}
}
