/*
 * Serves one OBEX request per serveOnce call over a pair of streams. It reads and parses a packet
 * with a PacketReader, starts a response in a PacketBuilder, and passes both to the handler method
 * chosen by opcode. It then writes the response with the code that handler returned. Subclasses
 * override the handle methods, whose defaults refuse the request, and the beforeRequest and
 * afterRequest hooks, which run around every handler call. A CONNECT request also rebuilds the
 * response builder at the packet size the client announced, and that size is kept for later
 * requests.
 */
package it.medieval.obex;

import java.io.InputStream;
import java.io.OutputStream;

public class ObexRequestHandler {
	
	/**
	 * Shared by all instances; it starts at -1 so the first nextSessionId call returns 0.
	 */
	private static int sessionCounter = -1;
	
	private InputStream input;
	private OutputStream output;
	private PacketBuilder writer;
	private PacketReader reader;
	private boolean connected;
	private int localMaxPacket;
	private int connectionId;
	
	public ObexRequestHandler(final InputStream inputStream,
			  				  final OutputStream outputStream) {
		this.input = inputStream;
		this.output = outputStream;
		
		this.connectionId = -1;
		this.localMaxPacket = 255;
		// The reader accepts requests up to 16384 bytes, while responses stay at 255 bytes until a
		// CONNECT sets a new size.
		this.reader = new PacketReader(16384);
		this.writer = new PacketBuilder(255);
	}
	
	private final int readConnectParams() throws Exception {
		try {
			return this.reader.parseConnect();
		}
		catch (Exception error) {
			throw new Exception(
							"Can't parse CONNECT specific parameters." +
							"\n\n" +
							"Reason:" +
							"\n" +
							error.getMessage());
		}
	}
	
	/**
	 * Rewinds the source first so the scan always starts from the first header. Returns the first
	 * header with the wanted id, or null if none matches or the source is null.
	 */
	protected static final ObexHeader awaitPacket(final HeaderSource source,
											      final int targetHeaderId) throws Exception {
		if (source != null) {
			source.rewind();
			
			while (source.hasMoreHeaders()) {
				final ObexHeader header = source.readHeader();

				if ((header != null) &&
					(header.getId() ==  targetHeaderId)) {
					return header;
				}
			}
		}
		
		return null;
	}
	
	private final void receiveRequest() throws Exception {
		try {
			this.reader.readPacket(this.input);
		}
		catch (Exception ex) {
			throw new Exception(
							"Can't receive \"request\"" + 
							" packet from client." +
							"\n\n" +
							"Reason:" +
							"\n" +
							ex.getMessage());
		}
	}

	private final void parseRequest() throws Exception {
		try {
			this.reader.parsePacketHeader();
		}
		catch (Exception ex) {
			throw new Exception("Can't parse \"request\" packet from client." +
								"\n\n" +
								"Reason:" +
								"\n" +
								ex.getMessage());
		}		
	}
	
	/**
	 * When the counter has wrapped through the negative range and would reach -1, it restarts at
	 * 0, so -1 is never returned.
	 */
	protected final synchronized static int nextSessionId() {
		if (++sessionCounter == -1) {
			sessionCounter = 0;
		}
		
		return sessionCounter;			
	}

	protected void afterRequest(final HeaderSource source,
							    final HeaderSink sink,
							    final int opcode) {
	}

	// Default response codes: 0xD0 (internal server error, final bit set).
	protected int handleConnect(final HeaderSource source,
							    final HeaderSink sink,
							    final int clientMax) {
		return 0xD0;
	}

	protected int handleDisconnect(final HeaderSource source,
							       final HeaderSink sink) {
		return 0xD0;
	}
	
	protected void beforeRequest(final HeaderSource source,
							     final HeaderSink sink,
							     final int opcode) {
	}
		
	protected int handleGet(final HeaderSource source,
						    final HeaderSink sink,
						    final boolean isFinal) {
		return 0xD0;
	}

	protected final synchronized void setConnected(final boolean connectedState) {
		this.connected = connectedState;
	}

	protected int handlePut(final HeaderSource source,
						    final HeaderSink sink,
						    final boolean isFinal) {
		return 0xD0;
	}

	protected int handleAbort(final HeaderSource source,
							  final HeaderSink sink) {
		return 0xD0;
	}

	// 0xD1: not implemented, final bit set.
	protected int handleUnknown(final HeaderSource source,
							    final HeaderSink sink,
							    final int opcode) {
		return 0xD1;
	}

	protected final synchronized void setConnectionId(final int connectionId) {
		this.connectionId = connectionId;
	}
	
	protected int handleSetPath(final HeaderSource source,
							    final HeaderSink sink,
							    final boolean backOperation,
							    final boolean doCreate) {
		return 0xD0;
	}
	
	protected final void sendOpcodeHeader(final int opcode) throws Exception {
		try {
			this.writer.beginPacket(opcode);
		}
		catch (Exception ex) {
			throw new Exception("Can't parse \"request\" packet from client.\n\nReason:\n" + ex.getMessage());
		}
	}
	
	public final synchronized boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * Order matters: the request must be received and parsed before getOpcode and the CONNECT and
	 * SETPATH parameter parsers give valid results. The response packet is also started before any
	 * handler writes headers into it.
	 */
	public final void serveOnce() throws Exception {
		this.receiveRequest();
		this.parseRequest();
		
		final int opcode = this.reader.getOpcode();
		// 0x80: CONNECT, 0x85: SETPATH (final bit set)
		final boolean isConnect = (opcode == 0x80);
		final boolean isSetPath = (opcode == 0x85);
		int clientMax = 0;
		
		if (isConnect) {
			// The client's announced size is clamped to 255..16384 for the builder; e.g. 8000
			// stays 8000, 100 becomes 255 and 65535 becomes 16384. The unclamped value still goes
			// to handleConnect.
			clientMax = this.localMaxPacket = this.readConnectParams();
			
			if (this.localMaxPacket < 255) {
				this.localMaxPacket = 255;
			}
						
			if (this.localMaxPacket > 16384) {
				this.localMaxPacket = 16384;
			}
			
			this.writer = new PacketBuilder(this.localMaxPacket);
		}
		
		boolean create = false;
		boolean backup = false;
		
		if (isSetPath) {
			// Bit 0 set selects going back to the parent, and bit 1 clear allows creating the
			// folder; e.g. flags 0x03 means back without create.
			final int flags = this.reader.parseSetPath();
						
			backup = ((flags & 0x01) == 0x01);
			create = ((flags & 0x02) == 0);
		}
				
		// The opcode byte is a placeholder; setOpcode overwrites it with the handler's response
		// code once all headers are written.
		this.sendOpcodeHeader(0);
		
		if (isConnect) {
			// CONNECT responses carry version, flags and this server's own maximum of 16384 ahead
			// of any headers the handler adds.
			this.writer.writeMaxPacketLength(16384);
		}
					
		int responseCode = 0;
		
		this.beforeRequest(this.reader, this.writer, opcode);
		
		switch (opcode) {
			case 0x80:	// CONNECT
				responseCode = this.handleConnect(this.reader, this.writer, clientMax);
				break;
			
			case 0x81:	// DISCONNECT
				responseCode = this.handleDisconnect(this.reader, this.writer);
				break;
				
			case 0x02:	// PUT
			case 0x82:
				// PUT and GET each share one handler for both opcodes; the variant with the top
				// bit set is reported as the final packet.
				responseCode = this.handlePut(this.reader, this.writer, (opcode == 0x82));
	        	break;
			
			case 0x03:	// GET
			case 0x83:
				responseCode = this.handleGet(this.reader, this.writer, (opcode == 0x83));
				break;
							
			case 0x85:	// SETPATH
				responseCode = this.handleSetPath(this.reader, this.writer, backup, create);
				break;
				
			case 0xFF:	// ABORT
				responseCode = this.handleAbort(this.reader, this.writer);				
				break;
				
			default:
				responseCode = this.handleUnknown(this.reader, this.writer, opcode);				 
				break;
		}
		
		this.afterRequest(this.reader, this.writer, opcode);
		
		this.writer.setOpcode(responseCode);
				
		this.sendResponse();
	}

	protected final synchronized int getConnectionId() {
		return this.connectionId;
	}
	
	protected final void sendResponse() throws Exception {
		try {
			this.writer.writeTo(this.output);
		}
		catch (Exception ex) {
			throw new Exception(
							"Can't send \"response\" packet to client." +
							"\n\n" +
							"Reason:" +
							"\n" +
							ex.getMessage());
		}

	}
	
}
