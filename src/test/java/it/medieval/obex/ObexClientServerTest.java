/*
 * Runs OBEX clients against TestObexServer over in-memory pipes. The tests cover an object push of
 * two files, a phonebook pull with parameters, SETPATH flags, an abort midway through a GET, and a
 * refused CONNECT. A last test checks the timestamp conversions in ObexBytes. connect starts a
 * fresh server with the target each test needs and keeps it in a field. The assertions read the
 * server's files, times, log and cwd directly, and stopServer stops the server after each test.
 */
package it.medieval.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.obex.client.FolderBrowserClient;
import it.medieval.obex.client.FolderManagerClient;
import it.medieval.obex.client.ObexClient;
import it.medieval.obex.client.PlainTargetClient;
import it.medieval.util.io.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class ObexClientServerTest {
	/**
	 * Each target is handed to TestObexServer.start, which returns it from readConnectParams. A
	 * FolderManagerClient is refused when the server holds PBAP_TARGET.
	 */
	static final byte[] FTP_TARGET = HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
	static final byte[] PBAP_TARGET = HexUtils.hexToBytes("796135f0f0c511d809660800200c9a66");

	private TestObexServer server;

	@After
	public void stopServer() throws Exception {
		if (this.server != null) {
			this.server.stop();
		}
	}

	/**
	 * Reads in blocks of up to 1000 bytes until -1, then closes the stream.
	 */
	static byte[] readAll(final InputStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] b = new byte[1000];
		for (int n; (n = in.read(b)) != -1; ) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Gives a repeatable pattern where i * 31 wraps when cast to byte. For example, i = 9 gives
	 * 279, stored as 23, and the first byte is always 0.
	 */
	static byte[] bytes(final int size) {
		final byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31);
		}
		return data;
	}

	/**
	 * The server field is set before client.connect, so even when connecting throws, stopServer
	 * still stops the server and the test can still query it.
	 */
	private <T extends ObexClient> T connect(final T client, final byte[] target) throws Exception {
		this.server = TestObexServer.start(target);
		client.connect(this.server.socket());
		return client;
	}

	@Test
	public void pushesTwoFilesOverObjectPush() throws Exception {
		final PlainTargetClient client = connect(new PlainTargetClient(), null);
		final byte[] big = bytes(20000);
		final long time = 1704164645000L; // 2024-01-02 03:04:05 UTC

		// A nonzero time makes the client send a Time header, which the server stores raw in
		// times.
		OutputStream out = client.openWriteStreamWithPath("big.bin", new FilePath("Pictures"), FormatType.DEFAULT, big.length, time);
		out.write(big);
		out.close();
		out = client.openWriteStreamWithPath("card.vcf", null, FormatType.VCARD, 3, 0);
		out.write("abc".getBytes());
		out.close();
		// Disconnecting ends the server's serving loop, which the isConnected check below
		// confirms.
		client.disconnect();

		assertArrayEquals(big, this.server.files.get("big.bin"));
		assertArrayEquals("abc".getBytes(), this.server.files.get("card.vcf"));
		// The 20000 bytes go over several PUT packets of at most 8192 bytes.
		assertTrue(Collections.frequency(this.server.log, "PUT") >= 3);
		// The server stores the header's bytes as received, so this compares against the UTC text
		// form of time.
		assertEquals("20240102T030405Z", new String(this.server.times.get("big.bin")));
		// Time 0 sends no Time header.
		assertFalse(this.server.times.containsKey("card.vcf"));
		assertFalse(this.server.isConnected());
	}

	@Test
	public void pullsPhonebookAndEmptyPhonebook() throws Exception {
		final FolderBrowserClient client = connect(new FolderBrowserClient(), PBAP_TARGET);
		final byte[] vcards = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\nEND:VCARD\r\n".getBytes();
		this.server.files.put("telecom/pb.vcf", vcards);
		// An empty body under a second folder, so an empty result can be checked.
		this.server.files.put("SIM1/telecom/pb.vcf", new byte[0]);
		final HeaderList params = new HeaderList();
		// The parameters are sent as tag, length and value. addByte(7, 0) becomes 7, 1, 0 and
		// addShort(4, 0xFFFF) becomes 4, 2, 0xFF, 0xFF, which is what lastParams holds below.
		params.addByte(7, 0);
		params.addShort(4, 0xFFFF);
		// The type string carries its trailing NUL as part of the bytes.
		final byte[] type = "x-bt/phonebook\0".getBytes();

		assertArrayEquals(vcards, readAll(client.openReadStreamWithHeaders("telecom/pb.vcf", -1, type, params)));
		assertArrayEquals(new byte[] { 7, 1, 0, 4, 2, (byte) 0xFF, (byte) 0xFF }, this.server.lastParams);
		// An empty body opens as an empty stream.
		assertEquals(0, readAll(client.openReadStreamWithHeaders("SIM1/telecom/pb.vcf", -1, type, params)).length);
	}

	@Test
	public void setPathSendsEnterCreateAndParentFlags() throws Exception {
		final FolderManagerClient client = connect(new FolderManagerClient(), FTP_TARGET);
		// Only "docs" exists. createFolder then adds "docs/new" and moves into it, which is why
		// cwd is "docs/new".
		this.server.folders.add("docs");

		client.enterFolder("docs");
		client.createFolder("new");
		assertEquals("docs/new", this.server.cwd);
		client.goToParent();
		assertEquals("docs", this.server.cwd);
		client.goToRoot();
		assertEquals("", this.server.cwd);
		// goToParent sets the backup flag. goToRoot sends a plain SETPATH with no name, which the
		// server treats as a return to the root.
		assertEquals(Arrays.asList("SETPATH", "SETPATH create", "SETPATH backup", "SETPATH"), this.server.log);
		try {
			client.enterFolder("missing");
			fail();
		} catch (final Exception e) {
			// For an unknown folder the server answers 0xC4 and leaves cwd as it was, and the
			// client's exception message carries "NOT FOUND".
			assertTrue(e.getMessage().contains("NOT FOUND"));
		}
	}

	@Test
	public void abortPartWayEndsTheGetAndKeepsTheSession() throws Exception {
		final FolderManagerClient client = connect(new FolderManagerClient(), FTP_TARGET);
		this.server.files.put("big.bin", bytes(30000));
		this.server.files.put("small.txt", "hello".getBytes());

		// 30000 bytes do not finish in the first reply. Closing the stream after one byte sends
		// ABORT, and the log shows no further GET packet.
		final InputStream in = client.openReadStream("big.bin", -1);
		assertEquals(bytes(1)[0], in.read());
		in.close();
		assertEquals(Arrays.asList("GET big.bin", "ABORT"), this.server.log);

		// After the abort the same session still serves a complete GET.
		assertArrayEquals("hello".getBytes(), readAll(client.openReadStream("small.txt", -1)));
	}

	@Test
	public void connectIsRefusedForAnotherTarget() throws Exception {
		try {
			connect(new FolderManagerClient(), PBAP_TARGET);
			fail();
		} catch (final Exception e) {
			assertTrue(e.getMessage().contains("SERVICE UNAVAILABLE"));
		}
		// The refused CONNECT leaves the server not connected.
		assertFalse(this.server.isConnected());
	}

	@Test
	public void timeHeaderBothWays() {
		final long time = 1704164645000L;
		// Round-trips one instant through the byte, long and string forms.
		assertEquals("20240102T030405Z", new String(ObexBytes.toTimestampBytes(time)));
		assertEquals(time, ObexBytes.parseTimestamp(ObexBytes.fromLong(time)));
		assertEquals(time, ObexBytes.toLong("20240102T030405Z".getBytes()));
		assertEquals(time, ObexBytes.parseTime(ObexBytes.formatTimestamp(time)));
		// Without Z the time is local.
		final Calendar local = Calendar.getInstance();
		local.clear();
		// Calendar months are zero-based, so 0 is the first month; clear() also zeroes the
		// milliseconds.
		local.set(2024, 0, 2, 3, 4, 5);
		assertEquals(local.getTimeInMillis(), ObexBytes.parseTime("20240102T030405"));
		// A time of 0 produces no timestamp bytes. Malformed input parses to 0: a dashed date,
		// month 13, or null.
		assertNull(ObexBytes.toTimestampBytes(0));
		assertEquals(0, ObexBytes.parseTime("2024-01-02"));
		assertEquals(0, ObexBytes.parseTime("20241302T030405Z"));
		assertEquals(0, ObexBytes.parseTimestamp(null));
	}
}
