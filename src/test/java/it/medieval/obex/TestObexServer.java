/*
 * AbstractAuthenticator calls these handlers once per request packet on the server thread. A PUT
 * body builds up in putBody across packets until the final one. A GET's data waits in pending and
 * goes out in packet-sized chunks over successive calls. Names resolve against cwd through path,
 * which SETPATH changes, so files, folders and listings all use "folder/name" keys relative to the
 * root. The public fields are filled by the server thread and read by the test thread.
 */
package it.medieval.obex;

import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.auth.AbstractAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory OBEX server for the tests: the project's AbstractAuthenticator answers CONNECT and
 * DISCONNECT, this class keeps files ("folder/name" keys) and folders, and serves PUT, GET, SETPATH
 * and ABORT. It runs on its own thread over piped streams; socket() is the client's end.
 */
public class TestObexServer extends AbstractAuthenticator {
	/**
	 * Keys are full paths from the root, such as "docs/a.txt".
	 */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Set<String> folders = new HashSet<String>();
	/**
	 * Keyed by the bare name from the PUT, without the cwd prefix.
	 */
	public final Map<String, byte[]> times = new HashMap<String, byte[]>();
	/**
	 * Gets one entry per handled packet: "PUT" or "PUT final", "GET key", "SETPATH" with its
	 * flags, or "ABORT".
	 */
	public final List<String> log = new ArrayList<String>();
	/**
	 * The raw bytes of the last GET's header 76, or null when that GET had none.
	 */
	public byte[] lastParams;
	/**
	 * "" is the root; folder segments are joined with '/'.
	 */
	public String cwd = "";

	private final byte[] target;
	private final PipedOutputStream toClient;
	private final PipedOutputStream toServer;
	private final PipedInputStream clientIn;
	private final Thread thread;
	/**
	 * Stays null until a body header arrives. If it is still null at the final packet, the PUT
	 * deletes the named item.
	 */
	private ByteArrayOutputStream putBody;
	private String putName;
	/**
	 * The data still to send for an unfinished GET. It is non-null only between the packets of one
	 * GET.
	 */
	private InputStream pending;

	/**
	 * Builds two pipes, each buffering 65536 bytes. The client writes toServer and the server
	 * reads its paired input; the server writes toClient and the client reads clientIn. A writer
	 * blocks while its pipe's buffer is full.
	 */
	public static TestObexServer start(final byte[] target) throws IOException {
		final PipedOutputStream toServer = new PipedOutputStream();
		final PipedOutputStream toClient = new PipedOutputStream();
		return new TestObexServer(target, new PipedInputStream(toServer, 65536), toServer, toClient, new PipedInputStream(toClient, 65536));
	}

	private TestObexServer(final byte[] target, final InputStream in, final PipedOutputStream toServer, final PipedOutputStream toClient, final PipedInputStream clientIn) {
		super(in, toClient);
		this.target = target;
		this.toServer = toServer;
		this.toClient = toClient;
		this.clientIn = clientIn;
		// The same loop as OppReceiveThread: serve until the peer disconnects.
		this.thread = new Thread(() -> {
			// The do-while serves at least once, so CONNECT is handled before isConnected is
			// checked. Any exception, such as the pipe closing in stop, also ends the loop.
			do {
				try {
					serveOnce();
				} catch (final Exception e) {
					break;
				}
			} while (isConnected());
		});
		this.thread.start();
	}

	/**
	 * Closing toServer first lets the server thread's read fail and its loop end. join waits at
	 * most 5000 ms, and closing toClient afterwards ends the client's input.
	 */
	public final void stop() throws Exception {
		this.toServer.close();
		this.thread.join(5000);
		this.toClient.close();
	}

	/**
	 * Each call returns a new wrapper over the same pipes. Its close does nothing, so only stop
	 * ends the pipes.
	 */
	public final ClientSocket socket() {
		return new ClientSocket() {
			public int getChannel() { return 1; }
			public boolean awaitData(final int timeoutMs) { return true; }
			public boolean connect() { return true; }
			public boolean isConnected() { return true; }
			public InputStream getInputStream() { return clientIn; }
			public OutputStream getOutputStream() { return toServer; }
			public String getRemoteAddress() { return "00:00:00:00:00:00"; }
			public void close() {}
		};
	}

	/**
	 * With cwd "docs", "a.txt" becomes "docs/a.txt"; at the root the name is returned unchanged.
	 */
	private final String path(final String name) {
		return this.cwd.isEmpty() ? name : (this.cwd + "/" + name);
	}

	@Override
	protected byte[] readConnectParams() {
		return this.target;
	}

	@Override
	protected int handlePut(final HeaderSource in, final HeaderSink out, final boolean fin) {
		// Header 1 sets putName, and header 68 is stored in times under the most recently read
		// name. Headers 72 and 73 are appended to the body through writeTo, and any other header
		// is read and ignored.
		this.log.add("PUT" + (fin ? " final" : ""));
		try {
			while (in.hasMoreHeaders()) {
				final ObexHeader h = in.readHeader();
				if (h.getId() == 1) {
					this.putName = h.readString();
				} else if (h.getId() == 68) {
					this.times.put(this.putName, h.readBytes());
				} else if ((h.getId() == 72) || (h.getId() == 73)) {
					if (this.putBody == null) {
						this.putBody = new ByteArrayOutputStream();
					}
					h.writeTo(this.putBody);
				}
			}
			if (fin) {
				// A final PUT with no body at all deletes the named item.
				if (this.putBody == null) {
					this.files.remove(path(this.putName));
				} else {
					this.files.put(path(this.putName), this.putBody.toByteArray());
				}
				// Clearing the body lets the next PUT start fresh.
				this.putBody = null;
			}
			// 0x90 answers a non-final packet and 0xA0 the final one; any exception gives 0xD0.
			return fin ? 0xA0 : 0x90;
		} catch (final Exception e) {
			return 0xD0;
		}
	}

	@Override
	protected int handleGet(final HeaderSource in, final HeaderSink out, final boolean fin) {
		try {
			// A null pending means this packet starts a new GET, so its name, type and params
			// headers are looked up. Each lookup may give null.
			if (this.pending == null) {
				final ObexHeader name = awaitPacket(in, 1);
				final ObexHeader type = awaitPacket(in, 66);
				final ObexHeader params = awaitPacket(in, 76);
				this.lastParams = (params != null) ? params.readBytes() : null;
				// With no name header, the key is the current folder itself.
				final String key = (name != null) ? path(name.readString()) : this.cwd;
				// A type beginning with "x-obex/folder-listing" gets a generated listing of cwd
				// whatever the key is. Any other type gets the stored bytes.
				final byte[] data = ((type != null) && new String(type.readBytes()).startsWith("x-obex/folder-listing")) ? listing() : this.files.get(key);
				this.log.add("GET " + key);
				// An unknown key is logged and then answered with 0xC4, without setting pending.
				if (data == null) {
					return 0xC4;
				}
				this.pending = new ByteArrayInputStream(data);
				// The total length in header 195 is added only to the first reply.
				out.addIntHeader(195, data.length);
			}
			// Each reply carries at most one packet's worth of data, and available() on a
			// ByteArrayInputStream is the exact count left, so read fills the chunk. "hello" fits
			// in one reply marked 73 with 0xA0. Empty data gives a zero-length last chunk right
			// away.
			final byte[] chunk = new byte[Math.min(this.pending.available(), out.getPacketSize())];
			this.pending.read(chunk);
			final boolean last = (this.pending.available() == 0);
			out.addBytesHeader(last ? 73 : 72, chunk);
			if (last) {
				this.pending = null;
			}
			return last ? 0xA0 : 0x90;
		} catch (final Exception e) {
			return 0xD0;
		}
	}

	/**
	 * Lists only the direct children of cwd: a key matches when it equals path of its own last
	 * segment. With cwd "docs", "docs/sub" matches but "docs/sub/x" does not. Folders are listed
	 * before files, and each file carries the same fixed modified stamp.
	 */
	private final byte[] listing() {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<folder-listing version=\"1.0\">\n");
		for (final String folder : this.folders) {
			if (folder.equals(path(folder.substring(folder.lastIndexOf('/') + 1)))) {
				xml.append("<folder name=\"").append(folder.substring(folder.lastIndexOf('/') + 1)).append("\"/>\n");
			}
		}
		for (final Map.Entry<String, byte[]> file : this.files.entrySet()) {
			final String name = file.getKey().substring(file.getKey().lastIndexOf('/') + 1);
			if (file.getKey().equals(path(name))) {
				xml.append("<file name=\"").append(name).append("\" size=\"").append(file.getValue().length).append("\" modified=\"20240102T030405Z\"/>\n");
			}
		}
		return xml.append("</folder-listing>").toString().getBytes();
	}

	@Override
	protected int handleSetPath(final HeaderSource in, final HeaderSink out, final boolean backup, final boolean create) {
		// The log text puts the backup flag before the create flag.
		this.log.add("SETPATH" + (backup ? " backup" : "") + (create ? " create" : ""));
		try {
			final ObexHeader h = awaitPacket(in, 1);
			final String name = (h != null) ? h.readString() : null;
			// backup drops the last segment, and at the root cwd stays "". A missing name without
			// backup resets to the root. create adds the folder, even if it already exists, and
			// enters it. An unknown folder returns 0xC4 and leaves cwd unchanged.
			if (backup) {
				this.cwd = this.cwd.contains("/") ? this.cwd.substring(0, this.cwd.lastIndexOf('/')) : "";
			} else if (name == null) {
				this.cwd = "";
			} else if (create) {
				this.folders.add(path(name));
				this.cwd = path(name);
			} else if (this.folders.contains(path(name))) {
				this.cwd = path(name);
			} else {
				return 0xC4;
			}
			return 0xA0;
		} catch (final Exception e) {
			return 0xD0;
		}
	}

	@Override
	protected int handleAbort(final HeaderSource in, final HeaderSink out) {
		this.log.add("ABORT");
		// Dropping pending makes the next GET read its headers again instead of continuing the
		// aborted data.
		this.pending = null;
		return 0xA0;
	}
}
