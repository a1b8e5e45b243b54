/*
 * Robolectric tests of the transfer tasks on a temporary tree: checksums of a file, counts of a
 * folder, deletion, packing into zip and tar, verification of packed and damaged archives, and
 * password handling in an encrypted zip. setUp builds the same source tree for every test. Each
 * task's summaries reach Recorder, and results are read from TransferSpec fields; label is empty
 * on success and "none" in the wrong-password case.
 */
package it.medieval.a.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import best.app.forsharing.ConnectionInfo;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LocalFileProvider local = LocalFileProvider.getInstance();
    private File src, out;
    private FilePath srcPath, outPath;

    /** Keeps every summary the task publishes. */
    static final class Recorder implements TaskListener {
        /**
         * Every onSummary call is appended in order; progress calls are ignored.
         */
        final List<TransferSpec> specs = new ArrayList<>();
        @Override public void onProgress(TransferSpec spec) { }
        @Override public void onSummary(TransferSpec spec) { specs.add(spec); }
        /**
         * Throws IndexOutOfBoundsException when no summary was published, which fails the calling
         * test.
         */
        TransferSpec last() { return specs.get(specs.size() - 1); }
    }

    @Before
    public void setUp() throws Exception {
        src = tmp.newFolder("src");
        out = tmp.newFolder("out");
        srcPath = new FilePath(src.getAbsolutePath());
        outPath = new FilePath(out.getAbsolutePath());
        new File(src, "sub").mkdir();
        new File(src, "empty").mkdir();
        // abc.txt holds 3 bytes and sub/big.txt 12 × 300 = 3600 bytes, the sizes that the folder
        // and archive tests check; the folder empty keeps no children.
        write(new File(src, "abc.txt"), "abc");
        write(new File(src, "sub/big.txt"), "lorem ipsum ".repeat(300));
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static FsEntry find(FsFolder folder, String name) {
        // Linear search by exact name; returns null when nothing matches, so a missing entry fails
        // the caller's assertion or dereference.
        for (FsEntry e : folder.getChildren())
            if (e.getName().equals(name))
                return e;
        return null;
    }

    private ArchiveProvider pack(String name, ArchiveType type, String password, int strength) throws Exception {
        // start returns true when packing succeeds; snapshot then gives the written file's name,
        // which is numbered when that name already exists in out.
        final ArchiveBuilder builder = new ArchiveBuilder(local.listFolder(srcPath), new ConnectionInfo(type, name, password, strength, 6), local, outPath);
        assertTrue(builder.start(new Recorder()));
        return new ArchiveProvider(find(local.listFolder(outPath), builder.snapshot()), type);
    }

    @Test
    public void checksumsOfAKnownFile() {
        final Recorder r = new Recorder();
        final ChecksumTask task = new ChecksumTask(find(local.listFolder(srcPath), "abc.txt"));
        assertTrue(task.isFile && !task.isFolder);
        assertTrue(task.start(r));
        final TransferSpec spec = r.last();
        assertEquals("", spec.label);
        // fromName and toName each end with a newline; toName holds the CRC-32 as 8 lowercase hex
        // digits, the same form HexCrc produces.
        assertEquals("900150983cd24fb0d6963f7d28e17f72\n", spec.fromName.toString());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", spec.fromDir.getPath());
        assertEquals("352441c2\n", spec.toName.toString());
    }

    @Test
    public void folderInfoCountsFoldersFilesAndSize() {
        final Recorder r = new Recorder();
        final ChecksumTask task = new ChecksumTask(find(local.listFolder(new FilePath(tmp.getRoot().getAbsolutePath())), "src"));
        assertTrue(task.isFolder && !task.isFile);
        task.start(r);
        assertEquals("", r.last().label);
        // toSize packs two counts into one long, one per 32-bit half: 2 folders (sub, empty) and 2
        // files (abc.txt, sub/big.txt) give (2L << 32) | 2 = 8589934594; fromSize is the bytes of
        // both files, 3 + 3600 = 3603.
        assertEquals((2L << 32) | 2, r.last().toSize);
        assertEquals(3 + 3600, r.last().fromSize);
    }

    @Test
    public void deleteRemovesFilesAndFullFolders() {
        final FsFolder selection = new FsFolder(local, srcPath);
        final FsFolder listing = local.listFolder(srcPath);
        selection.add(find(listing, "sub"));
        selection.add(find(listing, "abc.txt"));
        // Only the selected sub, together with its file, and abc.txt are removed; empty was not
        // selected and must remain.
        assertTrue(new MirrorTask(selection).start(new Recorder()));
        assertFalse(new File(src, "sub").exists());
        assertFalse(new File(src, "abc.txt").exists());
        assertTrue(new File(src, "empty").exists());
    }

    @Test
    public void packThenTestThenRead() throws Exception {
        // Each archive type goes through pack, listing, verification and a checksum of an entry
        // read back out of the archive.
        for (ArchiveType type : new ArchiveType[] { ArchiveType.Zip, ArchiveType.Tar }) {
            final ArchiveProvider archive = pack("pack." + type.name().toLowerCase(), type, null, 0);
            final FsFolder top = archive.listFolder(null);
            // The empty source folder must still appear in the archive listing; the type name
            // serves as the failure message.
            assertNotNull(type.name(), find(top, "empty"));
            assertTrue(find(top, "sub").isDirectory());
            final ArchiveVerifier verifier = new ArchiveVerifier(archive);
            assertTrue(verifier.start(new Recorder()));
            // A null snapshot after verification means no damaged entry was reported;
            // verifierReportsADamagedEntry covers the non-null case.
            assertNull(verifier.snapshot());

            final FsEntry big = find(archive.listFolder(new FilePath("sub")), "big.txt");
            assertEquals(3600, big.getSize());
            final Recorder r = new Recorder();
            new ChecksumTask(big).start(r);
            // The CRC of big.txt as read from the archive must equal the CRC of its source text.
            assertEquals(HexCrc.of("lorem ipsum ".repeat(300)) + "\n", r.last().toName.toString());
        }
        // a second archive of the same name is numbered
        assertEquals("[1] pack.zip", new ArchiveBuilder(local.listFolder(srcPath), new ConnectionInfo(ArchiveType.Zip, "pack.zip", null, 0, 6), local, outPath).snapshot());
    }

    @Test
    public void verifierReportsADamagedEntry() throws Exception {
        pack("bad.zip", ArchiveType.Zip, null, 0);
        try (RandomAccessFile f = new RandomAccessFile(new File(out, "bad.zip"), "rw")) {
            // stored data of the first file entry follows its local header
            final byte[] all = new byte[(int) f.length()];
            f.readFully(all);
            // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset;
            // adding the 7 chars of abc.txt lands just past the name's first occurrence.
            final int at = new String(all, StandardCharsets.ISO_8859_1).indexOf("abc.txt") + 7;
            f.seek(at);
            // Six zero bytes overwrite the entry's data, so the archive still opens but that entry
            // fails its check.
            f.write(new byte[] { 0, 0, 0, 0, 0, 0 });
        }
        final ArchiveVerifier verifier = new ArchiveVerifier(new ArchiveProvider(find(local.listFolder(outPath), "bad.zip"), ArchiveType.Zip));
        verifier.start(new Recorder());
        // The report must start with the damaged entry as abc.txt: and a newline; the whole report
        // serves as the failure message.
        assertTrue(verifier.snapshot(), verifier.snapshot().startsWith("abc.txt:\n"));
    }

    @Test
    public void encryptedArchiveNeedsTheRightPassword() throws Exception {
        final ArchiveProvider archive = pack("secret.zip", ArchiveType.Zip, "s3cret", 3);
        assertFalse(archive.canExtract("wrong"));
        assertTrue(archive.canExtract("s3cret"));

        // With wrong set through setEncoding, the checksum task cannot read abc.txt, and its
        // summary label is none.
        archive.setEncoding("wrong");
        final FsEntry abc = find(archive.listFolder(null), "abc.txt");
        final Recorder failed = new Recorder();
        new ChecksumTask(abc).start(failed);
        assertEquals("none", failed.last().label);

        archive.setEncoding("s3cret");
        // abc.txt is small: its AES version 2 entry stores no CRC, its authentication code is checked
        final ArchiveVerifier verifier = new ArchiveVerifier(archive);
        verifier.start(new Recorder());
        assertNull(verifier.snapshot());
        final Recorder r = new Recorder();
        new ChecksumTask(abc).start(r);
        // Each field holds two lines here: the first is the digest of the decrypted data, the
        // second an authentication code.
        final String[] crc = r.last().toName.toString().split("\n");
        final String[] md5 = r.last().fromName.toString().split("\n");
        assertEquals("352441c2", crc[0]);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5[0]);
        // stored and computed authentication codes
        assertEquals(20, crc[1].length());
        assertEquals(crc[1], md5[1]);
    }

    static final class HexCrc {
        /**
         * CRC-32 of the UTF-8 bytes as 8 zero-padded lowercase hex digits; for abc it gives
         * 352441c2, the value checksumsOfAKnownFile expects.
         */
        static String of(String text) {
            final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%08x", crc.getValue());
        }
    }
}
