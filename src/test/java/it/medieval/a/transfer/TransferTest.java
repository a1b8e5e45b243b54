/*
 * Robolectric tests of FileTransfer copying, moving and extracting a temporary tree, of how each
 * answer to a name clash is carried out, and of TreeCopier searching both the tree and a zip
 * inside it. setUp builds src with abc.txt, given a fixed modification time, and sub/big.txt.
 * Every task runs through start with the shared Recorder, and listings come from
 * LocalFileProvider.
 */
package it.medieval.a.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import best.app.forsharing.FileFilter;
import best.app.forsharing.FileIcons;
import it.medieval.a.e.virtual.VirtualFileSystem;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LocalFileProvider local = LocalFileProvider.getInstance();
    /**
     * JUnit makes a new test instance per test method, so this recorder never mixes summaries
     * across tests.
     */
    private final ArchiveTasksTest.Recorder recorder = new ArchiveTasksTest.Recorder();
    private File src, dst;
    private FilePath srcPath, dstPath;

    @Before
    public void setUp() throws Exception {
        src = tmp.newFolder("src");
        dst = tmp.newFolder("dst");
        srcPath = new FilePath(src.getAbsolutePath());
        dstPath = new FilePath(dst.getAbsolutePath());
        new File(src, "sub").mkdir();
        write(new File(src, "abc.txt"), "abc");
        write(new File(src, "sub/big.txt"), "big data");
        // The fixed modification time that copiesFilesAndFolders expects to find preserved on the
        // copy.
        new File(src, "abc.txt").setLastModified(1600000000000L);
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private FsFolder all() {
        return local.listFolder(srcPath);
    }

    @Test
    public void copiesFilesAndFolders() throws Exception {
        // The first argument is the clash listener, null here because dst starts empty; the last
        // argument false makes this a copy, so the sources stay.
        assertTrue(new FileTransfer(null, all(), local, dstPath, false).start(recorder));
        assertEquals("abc", read(new File(dst, "abc.txt")));
        assertEquals("big data", read(new File(dst, "sub/big.txt")));
        assertEquals(1600000000000L, new File(dst, "abc.txt").lastModified());
        assertTrue(new File(src, "abc.txt").exists());
    }

    @Test
    public void movesFilesAndFolders() throws Exception {
        // true moves: afterwards src must be empty, with abc.txt and the sub folder both gone.
        new FileTransfer(null, all(), local, dstPath, true).start(recorder);
        assertEquals("big data", read(new File(dst, "sub/big.txt")));
        assertEquals("abc", read(new File(dst, "abc.txt")));
        assertEquals(0, src.list().length);
    }

    /** Answers every clash with one action and keeps the prompts. */
    static final class Answer implements ConflictListener {
        final ConflictPrompt.ConflictAction action;
        final List<ConflictPrompt> prompts = new ArrayList<>();
        Answer(ConflictPrompt.ConflictAction action) { this.action = action; }
        /**
         * Each prompt is recorded, then answered on the spot with the fixed action.
         */
        @Override public void onConflict(ConflictPrompt prompt) {
            prompts.add(prompt);
            prompt.answer(action, false);
        }
    }

    private Answer copyOnClash(ConflictPrompt.ConflictAction action) throws Exception {
        // Pre-fills the target with old, so that copying abc.txt clashes.
        write(new File(dst, "abc.txt"), "old");
        final FsFolder one = new FsFolder(local, srcPath);
        // getFiles leaves out the sub folder, so only abc.txt is copied and exactly one clash,
        // with one prompt, occurs.
        for (FsEntry e : all().getFiles())
            one.add(e);
        final Answer answer = new Answer(action);
        new FileTransfer(answer, one, local, dstPath, false).start(recorder);
        assertEquals(1, answer.prompts.size());
        return answer;
    }

    @Test
    public void clashAnsweredSkip() throws Exception {
        final ConflictPrompt prompt = copyOnClash(ConflictPrompt.ConflictAction.SKIP).prompts.get(0);
        // source side: the entry being copied; target side: the one already there
        assertEquals(srcPath, prompt.copied.copyPath());
        assertEquals(dstPath, prompt.existing.copyPath());
        // SKIP leaves the existing file's content untouched.
        assertEquals("old", read(new File(dst, "abc.txt")));
    }

    @Test
    public void clashAnsweredOverwrite() throws Exception {
        copyOnClash(ConflictPrompt.ConflictAction.OVERWRITE);
        assertEquals("abc", read(new File(dst, "abc.txt")));
    }

    @Test
    public void clashAnsweredRename() throws Exception {
        copyOnClash(ConflictPrompt.ConflictAction.RENAME);
        assertEquals("old", read(new File(dst, "abc.txt")));
        // RENAME keeps the old file and writes the copy under the numbered name [1] abc.txt.
        assertEquals("abc", read(new File(dst, "[1] abc.txt")));
    }

    private File zip() throws Exception {
        // Written inside src, so pack.zip is itself part of the tree that all() lists and that the
        // search walks.
        final File zip = new File(src, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("top.txt"));
            out.write("top".getBytes(StandardCharsets.UTF_8));
            // No dir/ entry is written; the folder exists only through this entry's path.
            out.putNextEntry(new ZipEntry("dir/big-note.txt"));
            out.write("inner".getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    @Test
    public void extractsAnArchive() throws Exception {
        zip();
        // Picks pack.zip out of the listing; if it were absent, entry would stay null.
        FsEntry entry = null;
        for (FsEntry e : all().getFiles())
            if (e.getName().equals("pack.zip"))
                entry = e;
        final ArchiveProvider archive = new ArchiveProvider(entry, ArchiveType.Zip);
        // Copies the archive's top level out, so dst gains a dir folder for the nested entry.
        new FileTransfer(null, archive.listFolder(null), local, dstPath, false).start(recorder);
        assertEquals("top", read(new File(dst, "top.txt")));
        assertEquals("inner", read(new File(dst, "dir/big-note.txt")));
    }

    @Test
    public void searchesTreeAndArchivesByName() throws Exception {
        zip();
        // Filters on big across every file category; the other arguments are passed as given.
        final FileFilter filter = new FileFilter("big", true, Arrays.asList(FileIcons.FileCategory.values()), true, -1, -1, 0, 0);
        final TreeCopier search = new TreeCopier(local, srcPath, filter);
        assertTrue(search.start(recorder));

        final TreeSet<String> found = new TreeSet<>();
        for (FsEntry e : search.snapshot().getChildren())
            found.add(e.copyPathWithName().getPath().replace(srcPath.getPath(), "~"));
        assertEquals("[dir/big-note.txt, ~/sub/big.txt]", found.toString());

        final TreeSet<String> shown = new TreeSet<>();
        // The VirtualFileSystem over the results lists them flat, by name alone.
        for (FsEntry e : new VirtualFileSystem(search.snapshot()).listFolder(null).getChildren())
            shown.add(e.getName());
        assertEquals("[big-note.txt, big.txt]", shown.toString());
    }
}
