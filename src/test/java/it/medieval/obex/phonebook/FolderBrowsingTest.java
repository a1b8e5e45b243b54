/*
 * Drives the remote-folder and phonebook layers against TestObexServer. Each test starts its own
 * server with the target its client needs and stops it in finally. The first test reads a folder
 * listing into a ByteBuffer, mends it with FolderListing.patchTrailer and parses it into an
 * FsFolder, then gets, puts, creates and deletes. The second lets PhonebookProvider turn the
 * server's telecom folders and vcard listing into display names and files. The third checks
 * patchTrailer alone on a broken closing tag.
 */
package it.medieval.obex.phonebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.lib.io.ByteBuffer;
import it.medieval.obex.ObexBytes;
import it.medieval.obex.TestObexServer;
import it.medieval.obex.client.FolderBrowserClient;
import it.medieval.obex.client.FolderManagerClient;
import it.medieval.util.io.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browsing a remote folder over OBEX File Transfer, the steps ObexFileSystem takes: SETPATH, the
 * folder-listing GET parsed by FolderListing, then get, put, create folder and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowsingTest {

	@Test
	public void listsGetsPutsCreatesAndDeletes() throws Exception {
		// The same target bytes as FTP_TARGET in ObexClientServerTest.
		final TestObexServer server = TestObexServer.start(HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09"));
		try {
			server.folders.add("docs");
			server.folders.add("docs/sub");
			server.files.put("docs/a.txt", "hello".getBytes());
			final FolderManagerClient client = new FolderManagerClient();
			client.connect(server.socket());

			client.enterFolder("docs");
			final ByteBuffer buffer = new ByteBuffer(4096);
			// The type starts with "x-obex/folder-listing" and cwd is now "docs", so the server
			// generates the listing of docs into buffer.
			assertTrue(client.getConnection().getStream(buffer, null, -1, "x-obex/folder-listing\0".getBytes(), null));
			FolderListing.patchTrailer(buffer);
			final FsFolder listing = FolderListing.parse(null, new FilePath("docs"), buffer.toInputStream());
			// Only one folder and one file are direct children of docs. The size 5 comes from
			// "hello" and the time from the server's fixed stamp.
			assertEquals("sub", listing.getFolders().get(0).getName());
			final FsEntry file = listing.getFiles().get(0);
			assertEquals("a.txt", file.getName());
			assertEquals(5, file.getSize());
			assertEquals(ObexBytes.parseTime("20240102T030405Z"), file.getLastModified());

			final InputStream in = client.openReadStream("a.txt", -1);
			final ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				got.write(b);
			}
			in.close();
			assertArrayEquals("hello".getBytes(), got.toByteArray());

			// The name resolves against cwd, so the file lands under the key "docs/b.txt".
			final OutputStream out = client.openWriteStream("b.txt", FormatType.DEFAULT, 3, 1704164645000L);
			out.write("xyz".getBytes());
			out.close();
			assertArrayEquals("xyz".getBytes(), server.files.get("docs/b.txt"));

			// Creating "made" also enters it, so goToParent is needed to get back to docs before
			// "a.txt" resolves to "docs/a.txt".
			client.createFolder("made");
			assertTrue(server.folders.contains("docs/made"));
			client.goToParent();
			// The server removes a file only on a final PUT with no body, so that is how the
			// delete arrives.
			client.deleteItem("a.txt");
			assertFalse(server.files.containsKey("docs/a.txt"));
		}
		finally {
			server.stop();
		}
	}

	/** The phonebook source WorkerFactory builds over PBAP: storages, phonebooks, a vcard-listing and its cards. */
	@Test
	public void phonebookProviderListsAndPullsCards() throws Exception {
		final TestObexServer server = TestObexServer.start(HexUtils.hexToBytes("796135f0f0c511d809660800200c9a66"));
		try {
			server.folders.add("telecom");
			server.folders.add("telecom/pb");
			server.files.put("telecom/pb.vcf", "ALL".getBytes());
			// The file under the folder's own key "telecom/pb" is the vcard-listing a GET of that
			// name returns.
			server.files.put("telecom/pb", "<vcard-listing version=\"1.0\"><card handle=\"1.vcf\" name=\"Doe/John\"/></vcard-listing>".getBytes());
			server.files.put("telecom/pb/1.vcf", "CARD".getBytes());
			final FolderBrowserClient client = new FolderBrowserClient();
			client.connect(server.socket());
			final PhonebookProvider phonebook = new PhonebookProvider(client, 0, 0);

			// The root lists storages, and "Internal memory" is the first one shown.
			assertEquals("Internal memory", phonebook.listFolder(new FilePath()).getFolders().get(0).getName());
			// the whole phonebook by its absolute name (asked from the root here, as the test server reads names relative)
			assertArrayEquals("ALL".getBytes(), readAll(phonebook.openInput(new FilePath("Internal memory"), new FileName("[FULL] Phone Book (PB).vcf"), -1)));
			assertEquals("[FULL] Phone Book (PB).vcf", phonebook.listFolder(new FilePath("Internal memory")).getFiles().get(0).getName());

			final FilePath pb = new FilePath("Internal memory/Phone Book (PB)");
			final FsEntry card = phonebook.listFolder(pb).getFiles().get(0);
			// The '/' in the listed name comes back as U+2044, and handle "1.vcf" becomes "[0001]"
			// in the file name.
			assertEquals("Doe\u2044John [0001].vcf", card.getName());
			assertArrayEquals("CARD".getBytes(), readAll(phonebook.openInput(pb, card.getFileName(), -1)));
		}
		finally {
			server.stop();
		}
	}

	/**
	 * Reads one byte at a time until -1, then closes the stream.
	 */
	private static byte[] readAll(final InputStream in) throws Exception {
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; ) {
			got.write(b);
		}
		in.close();
		return got.toByteArray();
	}

	@Test
	public void patchTrailerMendsTheClosingTag() throws Exception {
		final ByteBuffer buffer = new ByteBuffer(64);
		// The closing tag has a space where the hyphen belongs. After patchTrailer, the parse
		// gives an empty folder instead of failing.
		buffer.write("<folder-listing></folder listing>".getBytes());
		FolderListing.patchTrailer(buffer);
		assertEquals(0, FolderListing.parse(null, new FilePath(), buffer.toInputStream()).getChildren().size());
	}
}
