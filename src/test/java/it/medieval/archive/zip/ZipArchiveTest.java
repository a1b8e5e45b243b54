/*
 * Tests of the project's ZIP reader and writer: round trips, archives from java.util.zip and from
 * another tool, traditional and AES encryption, the AES authentication code, split archives and
 * damaged files. zip() writes the entries with ZipWriter, open() builds and opens a ZipReader, and
 * verify() recomputes each entry's CRC and size. readAll is also used by the tar and gzip tests.
 */
package it.medieval.archive.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.medieval.archive.core.ArchiveEntry;
import it.medieval.archive.core.EntryEncoder;
import it.medieval.archive.core.EntryInfo;
import it.medieval.fs.error.FileReadException;
import it.medieval.fs.error.FileSystemException;
import it.medieval.zip.aes.AesDecryptor;
import it.medieval.zip.aes.AesEncryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest
{
	/**
	 * Month 5 is June, since Calendar months start at 0; every round-tripped date is compared with
	 * this value.
	 */
	private static final long TIME = new GregorianCalendar(2021, 5, 14, 10, 20, 30).getTimeInMillis();
	private static final byte[] SMALL = "small text\n".getBytes(StandardCharsets.UTF_8);
	/**
	 * 18 × 100 = 1800 bytes of repeating text, which compresses to less than its own size.
	 */
	private static final byte[] BIG = "lorem ipsum dolor ".repeat(100).getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes name/data pairs as ArchiveBuilder does: folders with options 0, files with the given options. */

	private File zip(String password, int options, Object... items) throws IOException
	{
		File file = tmp.newFile();
		ZipWriter writer = new ZipWriter(file);
		writer.open();
		for (int i = 0; i < items.length; i += 2)
		{
			String name = (String)items[i];
			byte[] data = (byte[])items[i + 1];
			// Names ending in / get options 0; prepareEntry can return null, and then no data is
			// written for that entry.
			EntryEncoder enc = writer.prepareEntry(name, password, data.length, TIME, name.endsWith("/") ? 0 : options, 6);
			if (enc != null)
			{
				enc.write(data, 0, data.length);
				enc.finish();
			}
		}
		writer.close();
		return file;
	}

	private static ZipReader open(File file) throws IOException
	{
		ZipReader reader = new ZipReader(file, file.length());
		reader.open();
		return reader;
	}

	/** Reads a stream to its end in small reads, then closes it. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];
		// Reads 100 bytes at a time, so larger entries take many reads; the loop stops at the
		// first read that returns 0 or -1.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static TreeSet<String> names(ZipReader reader, String folder)
	{
		TreeSet<String> result = new TreeSet<String>();
		for (ArchiveEntry entry : reader.listEntries(folder).getEntries())
			result.add(entry.toString() + (entry.isFolder() ? "/" : ""));
		return result;
	}

	/** Tests the archive as ArchiveVerifier does: each entry's data against its CRC and size. */

	private static void verify(ZipReader reader, String password) throws Exception
	{
		for (int i = 0; i < reader.getEntryCount(); i++)
		{
			EntryInfo entry = reader.getEntry(i);
			InputStream in = reader.openEntryStream(entry.name, password);
			// A null stream counts as empty data and is checked against CRC and size like any
			// other entry.
			byte[] data = in != null ? readAll(in) : new byte[0];
			CRC32 crc = new CRC32();
			crc.update(data);
			// The CRC32 value is cast to int to compare with entry.crc.
			assertEquals(entry.name, entry.crc, (int)crc.getValue());
			assertEquals(entry.name, entry.size, data.length);
		}
	}

	@Test
	public void writesAndReadsBackAZip() throws Exception
	{
		File file = zip(null, 8, "a.txt", SMALL, "docs/b.txt", BIG, "empty/", new byte[0]);
		ZipReader reader = open(file);

		assertEquals(3, reader.getEntryCount());
		// docs/ appears as a folder even though only docs/b.txt was written; the reader derives it
		// from the path.
		assertEquals(new TreeSet<String>(Arrays.asList("a.txt", "docs/", "empty/")), names(reader, ""));
		assertEquals(new TreeSet<String>(Arrays.asList("b.txt")), names(reader, "docs/"));
		assertArrayEquals(BIG, readAll(reader.openEntryStream("docs/b.txt", null)));
		assertEquals(TIME, reader.getEntry(0).date.getTime());
		// A packed size below 1800 shows that BIG was compressed.
		assertTrue(reader.getEntry(1).packedSize < BIG.length);
		assertFalse(reader.isEncrypted());
		assertEquals(file.toString(), reader.getPath());
		assertNotNull(reader.getComment());
		verify(reader, null);

		// Another reader takes it too
		try (ZipFile other = new ZipFile(file))
		{
			assertArrayEquals(SMALL, readAll(other.getInputStream(other.getEntry("a.txt"))));
			assertTrue(other.getEntry("empty/").isDirectory());
		}
	}

	@Test
	public void readsAZipThatJavaUtilZipWrote() throws Exception
	{
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Non-ASCII names check that names written by java.util.zip are read back unchanged.
			ZipEntry deflated = new ZipEntry("d\u00fcr/\u00df.txt");
			deflated.setTime(TIME);
			out.putNextEntry(deflated);
			out.write(BIG);
			ZipEntry stored = new ZipEntry("s.txt");
			// java.util.zip requires a stored entry's CRC and size to be set before the entry is
			// written.
			stored.setMethod(ZipEntry.STORED);
			CRC32 crc = new CRC32();
			crc.update(SMALL);
			stored.setCrc(crc.getValue());
			stored.setSize(SMALL.length);
			out.putNextEntry(stored);
			out.write(SMALL);
		}
		ZipReader reader = open(file);

		assertEquals(new TreeSet<String>(Arrays.asList("d\u00fcr/", "s.txt")), names(reader, ""));
		assertArrayEquals(BIG, readAll(reader.openEntryStream("d\u00fcr/\u00df.txt", null)));
		assertArrayEquals(SMALL, readAll(reader.openEntryStream("s.txt", null)));
		assertEquals(TIME, reader.getEntry(0).date.getTime());
		verify(reader, null);
	}

	@Test
	public void traditionalEncryptionNeedsTheRightPassword() throws Exception
	{
		ZipReader reader = open(zip("p\u00e4ss", 8, "secret.txt", BIG, "empty/", new byte[0]));

		assertTrue(reader.isEncrypted());
		// authMode is 0 for traditional encryption, against 1 and 2 for the AES entries below.
		assertEquals(0, ((ZipArchiveEntry)reader.getEntry(0)).authMode);
		assertArrayEquals(BIG, readAll(reader.openEntryStream("secret.txt", "p\u00e4ss")));
		verify(reader, "p\u00e4ss");
		assertTrue(reader.canExtract("p\u00e4ss"));
		assertFalse(reader.canExtract("wrong"));
		try
		{
			// A wrong password fails with FileReadException as soon as the stream is opened; a
			// null password fails with FileSystemException.
			reader.openEntryStream("secret.txt", "wrong");
			fail();
		}
		catch (FileReadException expected)
		{
		}
		try
		{
			reader.openEntryStream("secret.txt", null);
			fail();
		}
		catch (FileSystemException expected)
		{
		}
	}

	@Test
	public void aesEncryptionWithEachKeySize() throws Exception
	{
		for (int strength = 1; strength <= 3; strength++)
		{
			// Strength goes into bits 16 and up: strengths 1 to 3 give options (1 << 16) | 8 =
			// 65544 up to (3 << 16) | 8 = 196616.
			ZipReader reader = open(zip("pw", (strength << 16) | 8, "big.txt", BIG, "small.txt", SMALL));

			assertTrue(reader.isEncrypted());
			assertArrayEquals(BIG, readAll(reader.openEntryStream("big.txt", "pw")));
			assertArrayEquals(SMALL, readAll(reader.openEntryStream("small.txt", "pw")));

			// Version 1 (big entries) keeps the CRC, version 2 stores none
			ZipArchiveEntry big = (ZipArchiveEntry)reader.getEntry(0);
			ZipArchiveEntry small = (ZipArchiveEntry)reader.getEntry(1);
			assertEquals(1, big.authMode);
			assertEquals(2, small.authMode);
			// The version 2 entry records 0 as its CRC, while the big entry keeps the real CRC of
			// BIG.
			assertEquals(0, small.crc);
			CRC32 crc = new CRC32();
			crc.update(BIG);
			assertEquals((int)crc.getValue(), big.crc);
			assertFalse(reader.canExtract("wrong"));
		}
	}

	@Test
	public void readsAnAesZipThatP7zipWrote() throws Exception
	{
		// A resource archive written by another tool; entry 1 must be a version 2 AES entry.
		ZipReader reader = open(new File(getClass().getResource("aes256-p7zip.zip").toURI()));

		assertTrue(reader.isEncrypted());
		assertEquals(new TreeSet<String>(Arrays.asList("hello.txt")), names(reader, "docs/"));
		assertEquals("Hello from p7zip, AES inside.\n",
			new String(readAll(reader.openEntryStream("docs/hello.txt", "secret")), StandardCharsets.UTF_8));
		assertEquals(2, ((ZipArchiveEntry)reader.getEntry(1)).authMode);
		try
		{
			// Passwords are case-sensitive, so Secret must fail.
			reader.openEntryStream("docs/hello.txt", "Secret");
			fail();
		}
		catch (FileReadException expected)
		{
		}
	}

	@Test
	public void aesAuthenticationCodeTellsDamagedData() throws Exception
	{
		AesEncryptor encryptor = new AesEncryptor(256);
		encryptor.initEncryption("pw");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipAesEncryptingStream stream = new ZipAesEncryptingStream(out, encryptor);
		// Two writes, 1000 and then 800 bytes, check that encryption carries on correctly across
		// write calls.
		stream.write(BIG, 0, 1000);
		stream.write(BIG, 1000, BIG.length - 1000);
		stream.finish();
		byte[] data = out.toByteArray();
		// The output is 1800 encrypted bytes plus 10 more, 1810 in all; salt and password check
		// are taken from the encryptor and handed to the decryptor.
		assertEquals(BIG.length + 10, data.length);

		for (int damage = 0; damage < 2; damage++)
		{
			// XOR with 0 leaves the data intact on the first pass; the second pass flips the
			// lowest bit of byte 5, which must change the output and make the two hashes differ.
			data[5] ^= damage;
			AesDecryptor decryptor = new AesDecryptor(256);
			decryptor.initDecryption("pw", encryptor.getSalt(), encryptor.getPasswordCheck());
			// ArchiveHashes decrypts the 1800-byte body; its two hashes must compare equal only
			// for undamaged data.
			ArchiveHashes hashes = new ArchiveHashes(new ByteArrayInputStream(data), decryptor, BIG.length);
			assertEquals(damage == 0, Arrays.equals(BIG, readAll(hashes)));
			assertEquals(damage == 0, Arrays.equals(hashes.getFirstHash(), hashes.getSecondHash()));
		}
	}

	@Test
	public void readsASplitZip() throws Exception
	{
		// Cuts a zip into name.z01 and name.zip inside the entry data, and makes its end record tell two disks
		byte[] whole = Files.readAllBytes(zip(null, 8, "a.txt", BIG).toPath());
		// The end record is 22 bytes plus its comment; only the low byte of the comment length is
		// read, which holds for comments under 256 bytes.
		int end = whole.length - 22 - (whole[whole.length - 2] & 0xFF);
		// The central directory offset is read from its low two bytes, which is enough for this
		// small archive.
		int cd = (whole[end + 16] & 0xFF) | (whole[end + 17] & 0xFF) << 8;
		// Cutting 20 bytes before the central directory puts the tail of the entry data into the
		// second file.
		int cut = cd - 20;
		// Disk number and central-directory disk become 1, and the offset becomes 20, where the
		// central directory now starts inside split.zip.
		whole[end + 4] = 1;
		whole[end + 6] = 1;
		whole[end + 16] = 20;
		whole[end + 17] = 0;
		File folder = tmp.newFolder();
		// split.z01 holds the first part; the reader is opened on split.zip and must find
		// split.z01 beside it.
		Files.write(new File(folder, "split.z01").toPath(), Arrays.copyOfRange(whole, 0, cut));
		File last = new File(folder, "split.zip");
		Files.write(last.toPath(), Arrays.copyOfRange(whole, cut, whole.length));

		ZipReader reader = open(last);
		assertArrayEquals(BIG, readAll(reader.openEntryStream("a.txt", null)));
		verify(reader, null);
	}

	@Test
	public void damagedOrTruncatedZipFails() throws Exception
	{
		File file = zip(null, 8, "docs/b.txt", BIG);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// A flipped byte early in the file must make verify fail, either through a CRC or size
		// assertion or through an IOException.
		bytes[45] ^= 0x55;
		Files.write(file.toPath(), bytes);
		boolean failed = false;
		try
		{
			verify(open(file), null);
		}
		catch (AssertionError | IOException expected)
		{
			failed = true;
		}
		assertTrue(failed);

		// Dropping the last 30 bytes cuts into the end of the archive, where the end record is
		// sought, so opening must throw IOException.
		Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 30));
		try
		{
			open(file);
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}
