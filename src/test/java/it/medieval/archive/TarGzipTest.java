/*
 * Round-trip tests of the project's tar and gzip writers and readers, plus a tar entry larger than
 * 2 GiB and a resource tar with an extended header. A writer is opened, gets one prepareEntry with
 * encoder writes and finish per entry, and is then closed. Readers are built from the file and its
 * length and must be opened before entries are listed or streamed.
 */
package it.medieval.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static it.medieval.archive.zip.ZipArchiveTest.readAll;

import it.medieval.archive.core.ArchiveReader;
import it.medieval.archive.core.ArchiveWriter;
import it.medieval.archive.core.EntryEncoder;
import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.gzip.GzipReader;
import it.medieval.archive.gzip.GzipWriter;
import it.medieval.archive.tar.TarReader;
import it.medieval.archive.tar.TarWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarGzipTest
{
	private static final byte[] DATA = "tar and gzip data ".repeat(40).getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void add(ArchiveWriter writer, String name, byte[] data) throws IOException
	{
		EntryEncoder enc = writer.prepareEntry(name, null, data.length, 1600000000000L, 8, 6);
		enc.write(data, 0, data.length);
		enc.finish();
	}

	@Test
	public void writesAndReadsBackATar() throws Exception
	{
		File file = tmp.newFile();
		TarWriter writer = new TarWriter(file);
		writer.open();
		add(writer, "dir/a.txt", DATA);
		add(writer, "b.txt", "bee".getBytes(StandardCharsets.UTF_8));
		// A trailing slash makes a folder entry, which still counts among the 3 entries.
		add(writer, "empty/", new byte[0]);
		writer.close();

		ArchiveReader reader = new TarReader(file, file.length());
		reader.open();
		assertEquals(3, reader.getEntryCount());
		assertArrayEquals(DATA, readAll(reader.openEntryStream("dir/a.txt", null)));
		assertEquals("bee", new String(readAll(reader.openEntryStream("b.txt", null)), StandardCharsets.UTF_8));

		// Testing the archive opens every entry, folders too
		for (int i = 0; i < reader.getEntryCount(); i++)
		{
			EntryInfo entry = reader.getEntry(i);
			// Each entry's stream must yield exactly its recorded size, so even the folder's
			// stream has to open and match.
			assertEquals(entry.name, entry.size, readAll(reader.openEntryStream(entry.name, null)).length);
		}
	}

	@Test
	public void readsAnEntryOverTwoGigabytes() throws Exception
	{
		// The header is the project's; the 3 GiB of data are a hole in a sparse file
		File file = tmp.newFile();
		TarWriter writer = new TarWriter(file);
		writer.open();
		// 3L << 30 = 3221225472 bytes, more than Integer.MAX_VALUE, so the reader must keep sizes
		// and offsets in long.
		long size = 3L << 30;
		writer.prepareEntry("big.bin", null, size, 1600000000000L, 8, 6);
		// Only the header is written before the output is closed; none of the entry data is
		// written.
		writer.closeOutput();
		// 512 bytes of header, then the data as a hole that reads as zeros, then 1024 zero bytes
		// after it.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { raf.setLength(512 + size + 1024); }

		ArchiveReader reader = new TarReader(file, file.length());
		reader.open();
		assertEquals(size, reader.getEntry(0).size);
		InputStream in = reader.openEntryStream("big.bin", null);
		// The hole's first byte reads 0; skipping size - 2 leaves one byte, so the 8-byte read
		// returns 1 and the next read reaches end of stream.
		assertEquals(0, in.read());
		assertEquals(size - 2, in.skip(size - 2));
		assertEquals(1, in.read(new byte[8]));
		assertEquals(-1, in.read());
	}

	@Test
	public void readsAPosixTarThatGnuTarWrote() throws Exception
	{
		// tar --format=posix: its extended header gives mtime=1704164645.5 (seconds with a fraction)
		File file = new File(getClass().getResource("tar/posix-gnutar.tar").toURI());
		ArchiveReader reader = new TarReader(file, file.length());
		reader.open();
		// 1704164645.5 seconds become 1704164645500 ms, so the fraction is kept as 500 ms.
		assertEquals(1704164645500L, reader.getEntry(0).date.getTime());
		assertEquals("pax data\n", new String(readAll(reader.openEntryStream("p.txt", null)), StandardCharsets.UTF_8));
	}

	@Test
	public void writesAndReadsBackAGzip() throws Exception
	{
		File file = tmp.newFile();
		GzipWriter writer = new GzipWriter(file);
		writer.open();
		add(writer, "data.txt", DATA);
		writer.close();

		ArchiveReader reader = new GzipReader(file, file.length());
		reader.open();
		assertEquals("data.txt", reader.getEntry(0).name);
		assertArrayEquals(DATA, readAll(reader.openEntryStream("data.txt", null)));
		// The JDK's GZIPInputStream must decode the same file to the same data.
		assertArrayEquals(DATA, readAll(new GZIPInputStream(new FileInputStream(file))));
	}
}
