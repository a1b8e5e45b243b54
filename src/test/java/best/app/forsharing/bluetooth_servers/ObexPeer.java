/*
 * Plays the remote OBEX client. It connects a fake remote device to one of the app's Bluetooth
 * server sockets through Robolectric's shadow, writes raw request packets into the app's input
 * side and reads whole responses from its output side. Tests build headers with header, send with
 * request or setPath, and read the latest response through body, since each response replaces the
 * last. Static helpers reach private fields, clear preference holders and wait for notifications.
 */
package best.app.forsharing.bluetooth_servers;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The remote OBEX client of the tests: raw packets over a Robolectric shadow socket. */
public final class ObexPeer {

	private final OutputStream toApp;
	private final InputStream fromApp;
	private byte[] response;

	/** Connects a remote device to the platform server socket found at the end of the field path. */
	public ObexPeer(final Object owner, final String... path) throws Exception {
		// Each name in path is a field of the previous object, and the last must hold the
		// BluetoothServerSocket, as with server, serverSocket, serverSocket in FtpServiceTest.
		Object server = owner;
		for (final String name : path)
			server = field(server, name);
		final ShadowBluetoothServerSocket shadow = Shadow.extract((BluetoothServerSocket) server);
		final BluetoothSocket socket = shadow.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		final ShadowBluetoothSocket s = Shadow.extract(socket);
		toApp = s.getInputStreamFeeder();
		fromApp = s.getOutputStreamSink();
	}

	/**
	 * Searches the object's class and then each superclass, so inherited private fields are found.
	 * It throws only after the whole chain misses.
	 */
	public static Object field(final Object owner, final String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (final NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Forgets the preferences that static holders took from an earlier test's application. */
	public static void resetStatics() throws Exception {
		((AtomicReference<?>) staticField(Class.forName("best.app.forsharing.Prefs"), "prefs").get(null)).set(null);
		staticField(Class.forName("best.app.forsharing.bluetooth_servers.opp_server.OppSettings"), "init").set(null, null);
		staticField(Class.forName("best.app.forsharing.bluetooth_servers.ftp_server.FtpSettings"), "prefs").set(null, null);
	}

	private static Field staticField(final Class<?> c, final String name) throws Exception {
		final Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits for the notification whose tap opens the given activity. */
	public static Notification awaitNotification(final Context app, final Class<?> opens) throws Exception {
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks every 10 ms, up to 500 times, for a notification whose content intent's saved
		// intent names the activity class.
		for (int i = 0; i < 500; i++) {
			for (final Notification n : Shadows.shadowOf(nm).getAllNotifications())
				if (n.contentIntent != null && opens.getName().equals(Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()))
					return n;
			Thread.sleep(10);
		}
		throw new AssertionError("no notification opening " + opens.getSimpleName());
	}

	/**
	 * The top two bits of id pick the form of a String header: 00 gives null-ended UTF-16BE text,
	 * and other ids give null-ended ASCII. An Integer gives the id plus four big-endian bytes, and
	 * a byte array is copied as is. For example, header(0x01, "docs") is 0x01, 0x00, 0x0D followed
	 * by 10 text bytes, and an empty 0x01 name is only 0x01, 0x00, 0x03.
	 */
	public static byte[] header(final int id, final Object value) {
		final byte[] data;
		if (value instanceof String) {
			final String s = (String) value;
			data = (s.isEmpty() && (id & 0xC0) == 0) ? new byte[0] : ((id & 0xC0) == 0 ? (s + "\0").getBytes(StandardCharsets.UTF_16BE) : (s + "\0").getBytes(StandardCharsets.US_ASCII));
		} else if (value instanceof Integer) {
			final int v = (Integer) value;
			return new byte[] { (byte) id, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
		} else
			data = (byte[]) value;
		final byte[] h = new byte[data.length + 3];
		h[0] = (byte) id;
		h[1] = (byte) (h.length >> 8);
		h[2] = (byte) h.length;
		System.arraycopy(data, 0, h, 3, data.length);
		return h;
	}

	/** Sends one request (CONNECT gets its version, flags and packet size) and returns the response code. */
	public int request(final int opcode, final byte[]... headers) throws Exception {
		// CONNECT's prefix is version 0x10, flags 0 and a maximum packet size of 0x2000, which is
		// 8192 bytes.
		return send(opcode, opcode == 0x80 ? new byte[] { 0x10, 0, 0x20, 0 } : new byte[0], headers);
	}

	public int setPath(final int flags, final byte[]... headers) throws Exception {
		return send(0x85, new byte[] { (byte) flags, 0 }, headers);
	}

	private int send(final int opcode, final byte[] prefix, final byte[]... headers) throws Exception {
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(prefix);
		for (final byte[] h : headers)
			packet.write(h);
		// The length counts the 3-byte opcode and length head too, so a CONNECT with only its
		// prefix is 7.
		final int length = packet.size() + 3;
		toApp.write(new byte[] { (byte) opcode, (byte) (length >> 8), (byte) length });
		packet.writeTo(toApp);
		toApp.flush();
		final byte[] head = read(3);
		// The response length also counts its 3-byte head. For CONNECT, its 4 version, flags and
		// size bytes are dropped so body sees headers only.
		response = read(((head[1] & 0xFF) << 8 | (head[2] & 0xFF)) - 3);
		if (opcode == 0x80)
			response = java.util.Arrays.copyOfRange(response, 4, response.length);
		return head[0] & 0xFF;
	}

	/** The body and end-of-body bytes of the last response. */
	public String body() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < response.length; ) {
			final int id = response[i] & 0xFF;
			// Header size follows the top two bits of id: 11 means 5 bytes, 10 means 2, and
			// otherwise it is the 2-byte length after the id.
			final int len = (id & 0xC0) == 0xC0 ? 5 : (id & 0xC0) == 0x80 ? 2 : ((response[i + 1] & 0xFF) << 8 | (response[i + 2] & 0xFF));
			if (id == 0x48 || id == 0x49)
				out.write(response, i + 3, len - 3);
			i += len;
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private byte[] read(final int n) throws Exception {
		final byte[] b = new byte[n];
		// Polls instead of blocking and fails after 20 s. A read may return fewer bytes than
		// asked, so it loops until n bytes have arrived.
		final long deadline = System.currentTimeMillis() + 20000;
		for (int got = 0; got < n; ) {
			if (fromApp.available() == 0) {
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("no response from the app");
				Thread.sleep(10);
				continue;
			}
			got += fromApp.read(b, got, n - got);
		}
		return b;
	}
}
