/*
 * Holds a list of small tagged values and converts the whole list to and from one byte array. Each
 * value is stored as an id byte, a length byte and that many content bytes. parse walks the array
 * one triplet at a time until it runs out, and toBytes concatenates each triplet's own encoding in
 * list order.
 */
package it.medieval.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("serial")
public final class HeaderList
					extends ArrayList<HeaderList.Triplet> {
	/**
	 * One id/content pair; content may be null, which encodes as length 0.
	 */
	public static final class Triplet {
		public final int id;
		
		private final byte[] data;
		
		private Triplet(final int id, final byte[] content) {
			this.id = id;
			this.data = content;
		}
		
		/**
		 * Content keeps only the low 8 bits of the value.
		 */
		public static final HeaderList.Triplet ofByte(final int id, 
													  final int content) {
			return new HeaderList.Triplet(id, new byte[] {
																(byte) content
														 });
		}
		
		/**
		 * Stores the low 16 bits big-endian, so 0x1234 becomes {0x12, 0x34}.
		 */
		public static final HeaderList.Triplet ofShort(final int id, 
													   final int content) {
			return new HeaderList.Triplet(id, new byte[] {
																(byte) (content >>> 8),
																(byte) content
														 });
		}
		
		/**
		 * Layout is id, length, content; e.g. ofShort(7, 0x1234) gives {7, 2, 0x12, 0x34}. Both id
		 * and length are cut to their low byte.
		 */
		protected final byte[] toBytes() {
			final int contentLength = ((this.data != null) ? this.data.length : 0);
			final byte[] triplet = new byte[2 + contentLength];
			
			triplet[0] = (byte) this.id;
			triplet[1] = (byte) contentLength;
			
			if (contentLength > 0) {
				System.arraycopy(this.data, 0, triplet, 2, contentLength);
			}
			
			return triplet;
		}
		
		@Override
		public final boolean equals(final Object obj) {
			boolean equals = false;
			
			if (obj != null) {				
				if (obj == this) {
					equals = true;
				}
				else if (obj instanceof HeaderList.Triplet) {
					final HeaderList.Triplet t = (HeaderList.Triplet) obj;
					
					// Content is compared by value, so two triplets built separately with the same
					// bytes are equal; a null content only equals another null.
					equals = ((this.id == t.id) && (Arrays.equals(this.data, t.data)));
				}
			}
			
			return equals;
		}
		
		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + this.id;
			result = prime * result + Arrays.hashCode(this.data);
			return result;
		}
	}
	
	public HeaderList() {
		super();
	}
	
	/**
	 * Returns null, not an empty list, for null or empty input. Each loop pass reads an id. End of
	 * data at an id boundary ends the loop normally, while end of data before the length byte or
	 * inside the content throws IOException.
	 */
	protected static final HeaderList parse(final byte[] rawData) throws IOException {
		HeaderList output = null;
		
		if ((rawData != null) && (rawData.length > 0)) {
			output = new HeaderList();
			
			final ByteArrayInputStream input = new ByteArrayInputStream(rawData);
			
			while (true) {
				final int id = input.read();
				
				if (id == -1) {
					break;
				}
				
				final int length = input.read();
				
				if (length < 0) {
					throw new IOException(
									"Unexpected end of triplet data (length).");					
				}
				
				byte[] content = null;
				
				// A length of 0 leaves content null and consumes no bytes, so the next byte is
				// read as the next id.
				if ((length > 0) && (length < 256)) {
					content = new byte[length];
										
					if (input.read(content) != length) {
						throw new IOException(
										"Unexpected end of triplet data (content).");
					}
				}
				
				output.add(new HeaderList.Triplet(id, content));
			}
		}
		
		return output;
	}
	
	public final boolean addByte(final int id, final int content) {
		return this.add(HeaderList.Triplet.ofByte(id, content));
	}
	
	public final boolean addShort(final int id, final int content) {
		return this.add(HeaderList.Triplet.ofShort(id, content));
	}
	
	/**
	 * Null list entries are skipped rather than encoded.
	 */
	protected final byte[] toBytes() throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			for (HeaderList.Triplet t : this) {
				if (t != null) {
					output.write(t.toBytes());
				}
			}
		
			return output.toByteArray();
		}
		finally {
			output.close();
		}
	}	
}
