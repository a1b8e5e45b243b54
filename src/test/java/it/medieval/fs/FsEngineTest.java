/*
 * Exercises the file-system layer on a temporary folder. LocalFileProvider lists, creates, renames
 * and opens real files, and FsNavigator walks in and out of folders. The navigator can also stack
 * other providers over the local one: ArchiveProvider shows a zip as a read-only folder tree, and
 * VirtualFileSystem shows collected entries under names kept distinct. setUp rebuilds the same
 * tree before each test. The helpers turn listings into sorted name sets, so assertions do not
 * depend on listing order.
 */
package it.medieval.fs;

import best.app.forsharing.ResourceHelper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.medieval.a.e.virtual.VirtualFileSystem;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsNavigator;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FsEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same provider object is the base of every navigator below, and opensArchiveAsFolder
     * compares against it by identity after popping back.
     */
    private final LocalFileProvider local = LocalFileProvider.getInstance();
    private File root;
    private FilePath rootPath;

    @Before
    public void setUp() throws Exception {
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        root = tmp.getRoot();
        rootPath = new FilePath(root.getAbsolutePath());
        new File(root, "sub").mkdir();
        write(new File(root, "sub/a.txt"), "alpha");
        write(new File(root, "b.txt"), "bravo");
        // This empty file with a leading dot is the entry that entryFlagsCarryTheirOwnMeaning
        // expects to be hidden.
        write(new File(root, ".h"), "");
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(InputStream in) throws Exception {
        // try-with-resources closes the stream that was passed in, so callers hand the stream over
        // and must not reuse it.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * TreeSet sorts in String order and drops duplicate names. '.' sorts before letters, which
     * gives "[.h, b.txt]", and '[' sorts before 'a', which gives "[[1] a.txt, a.txt, sub]".
     */
    static TreeSet<String> names(Iterable<FsEntry> entries) {
        final TreeSet<String> set = new TreeSet<>();
        for (FsEntry e : entries)
            set.add(e.getName());
        return set;
    }

    /**
     * Returns the first entry whose name matches exactly, or null.
     */
    static FsEntry find(FsFolder folder, String name) {
        for (FsEntry e : folder.getChildren())
            if (e.getName().equals(name))
                return e;
        return null;
    }

    @Test
    public void listsLocalFolderAndWalksInAndOut() throws Exception {
        final FsNavigator nav = new FsNavigator(local, rootPath);
        // The child listing is loaded by reloadChildren before getChildFolder is read.
        assertTrue(nav.reloadChildren());
        assertEquals("[sub]", names(nav.getChildFolder().getFolders()).toString());
        assertEquals("[.h, b.txt]", names(nav.getChildFolder().getFiles()).toString());
        assertTrue(nav.isWritable());

        nav.enter("sub");
        assertEquals("[a.txt]", names(nav.getChildFolder().getChildren()).toString());
        // Entering a child appends "/" and its name to the current path.
        assertEquals(rootPath.getPath() + "/sub", nav.getPathCopy().getPath());

        nav.goUp();
        assertEquals(rootPath, nav.getPathCopy());
        // Entering a missing folder throws, and the catch checks that the navigator is still at
        // the root.
        try {
            nav.enter("missing");
            fail();
        } catch (Exception expected) {
            assertEquals(rootPath, nav.getPathCopy());
        }
    }

    @Test
    public void entryFlagsCarryTheirOwnMeaning() {
        final FsFolder list = local.listFolder(rootPath);
        final FsEntry file = find(list, "b.txt"), dir = find(list, "sub"), hidden = find(list, ".h");
        assertTrue(file.isFile());
        assertFalse(dir.isFile());
        assertTrue(dir.isDirectory());
        assertTrue(hidden.isHidden());
        assertFalse(file.isHidden());
        assertTrue(file.canRead() && file.canWrite() && file.canDelete());
    }

    @Test
    public void createsFoldersAndRenames() throws Exception {
        assertTrue(local.createFolder(rootPath, "made"));
        assertTrue(new File(root, "made").isDirectory());
        // Creating a folder that already exists still returns true, but creating one over an
        // existing file's name returns false.
        assertTrue(local.createFolder(rootPath, "made"));
        assertFalse(local.createFolder(rootPath, "b.txt"));

        assertTrue(local.rename(rootPath, "b.txt", "c.txt"));
        assertEquals("bravo", read(local.openInput(rootPath, new FileName("c.txt"), 0)));
        // a change of case only goes through a temporary name
        assertTrue(local.rename(rootPath, "c.txt", "C.txt"));
        assertTrue(names(local.listFolder(rootPath).getFiles()).contains("C.txt"));
        // Renaming onto the name of an existing folder throws rather than returning false.
        try {
            local.rename(rootPath, "C.txt", "sub");
            fail();
        } catch (Exception expected) {
        }
        // A folder that does not exist lists as null, not as an empty folder.
        assertNull(local.listFolder(new FilePath(root.getAbsolutePath() + "/none")));
    }

    @Test
    public void opensArchiveAsFolder() throws Exception {
        final File zip = new File(root, "pack.zip");
        // The zip has an explicit "dir/" entry plus a file inside it. Closing the stream finishes
        // the archive before it is read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("top.txt"));
            out.write("top".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/in.txt"));
            out.write("inner".getBytes(StandardCharsets.UTF_8));
        }
        final FsNavigator nav = new FsNavigator(local, rootPath);
        final FsEntry entry = find(local.listFolder(rootPath), "pack.zip");
        // The archive type is chosen from the entry's file extension.
        assertEquals(ArchiveType.Zip, ArchiveProvider.typeForExtension(entry.getFileName().getExtension(true)));

        final ArchiveProvider archive = new ArchiveProvider(entry, ArchiveType.Zip);
        // The archive provider is pushed over the local one. Later, the first goUp leaves "dir"
        // and the second pops the archive, returning to the local provider at rootPath.
        nav.push(archive, null);
        assertTrue(nav.reloadChildren());
        assertEquals("[dir, top.txt]", names(nav.getChildFolder().getChildren()).toString());
        // Everything inside the archive is read-only: the navigator is not writable, and entries
        // can be read but not written or deleted.
        assertFalse(nav.isWritable());
        final FsEntry top = find(nav.getChildFolder(), "top.txt");
        assertTrue(top.isFile() && top.canRead() && !top.canWrite() && !top.canDelete());

        nav.enter("dir");
        // The pattern requires "Archive", then non-digits, then "/dir/" at the end. The display
        // path is also the failure message.
        assertTrue(nav.getDisplayPath(), nav.getDisplayPath().matches("Archive\\D*/dir/"));
        final FsEntry inner = find(nav.getChildFolder(), "in.txt");
        // The entry is read through its own source provider, using its path, name and size.
        assertEquals("inner", read(inner.getSource().openInput(inner.copyPath(), inner.getFileName(), inner.getSize())));

        nav.goUp();
        nav.goUp();
        assertTrue(nav.getCurrent() == local);
        assertEquals(rootPath, nav.getPathCopy());
    }

    @Test
    public void virtualFolderShowsResultsUnderUniqueNames() throws Exception {
        // A folder with no path of its own, collecting entries taken from different local folders.
        final FsFolder results = new FsFolder(local, null);
        results.add(find(local.listFolder(rootPath), "sub"));
        results.add(find(local.listFolder(new FilePath(rootPath.getPath() + "/sub")), "a.txt"));
        // A second a.txt at the root gives the results two entries with the same name.
        write(new File(root, "a.txt"), "other");
        results.add(find(local.listFolder(rootPath), "a.txt"));

        final VirtualFileSystem vfs = new VirtualFileSystem(results);
        final FsNavigator nav = new FsNavigator(local, rootPath);
        nav.push(vfs, null);
        assertTrue(nav.reloadChildren());
        // The first a.txt keeps its name, and the later duplicate is shown as "[1] a.txt". Opening
        // that name returns "other", the root copy added third.
        assertEquals("[[1] a.txt, a.txt, sub]", names(nav.getChildFolder().getChildren()).toString());
        assertEquals("other", read(vfs.openInput(new FilePath(), new FileName("[1] a.txt"), 0)));
        // The results view itself is not writable. After entering "sub" it is, because that
        // listing is the real local folder.
        assertTrue(nav.isWritable() == false);

        nav.enter("sub");
        // Expects "Search", then non-digits, "1", non-digits, and "/sub/" at the end.
        assertTrue(nav.getDisplayPath(), nav.getDisplayPath().matches("Search\\D*1\\D*/sub/"));
        final FsEntry a = find(nav.getChildFolder(), "a.txt");
        assertEquals("alpha", read(vfs.openInput(a.copyPath(), a.getFileName(), 0)));
        assertTrue(nav.isWritable());

        // Removing the virtual name deletes the real root a.txt. The next listing drops the
        // duplicate and its "[1]" prefix.
        assertTrue(vfs.remove(new FilePath(), "[1] a.txt"));
        assertFalse(new File(root, "a.txt").exists());
        assertEquals("[a.txt, sub]", names(vfs.listFolder(null).getChildren()).toString());
    }
}
