/*
 * Deletes everything inside a folder without removing the folder itself: files are removed
 * directly, and each subfolder is removed, or emptied recursively and removed again when the first
 * attempt fails. Errors are swallowed, so the walk continues past entries it cannot delete.
 */
package it.medieval.a.transfer;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;

public final class MirrorTask extends Task {
    private final FsFolder root;

    public MirrorTask(FsFolder folder) {
        this.root = folder;
    }

    private final void deleteItem(FsEntry f) {
        if (isRunning()) {
            setSource(f.copyPath());
            setDetail(f.getFileName());
            publish(false);
            try {
                f.getSource().remove(f.copyPath(), f.getName());
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Subfolders are handled before files, and each entry is skipped once the task has stopped.
     */
    private final void mirrorContents(FsFolder f) {
        for (FsEntry fsEntry : f.getFolders()) {
            if (isRunning()) {
                copyItem(fsEntry);
            }
        }
        for (FsEntry fsEntry2 : f.getFiles()) {
            if (isRunning()) {
                deleteItem(fsEntry2);
            }
        }
    }

    /**
     * Publishes the folder's path first; if removing it fails, its contents are cleared through
     * mirrorContents and the source is reset to the parent before the retry.
     */
    private final void copyItem(FsEntry f) {
        boolean deleted = false;
        if (isRunning()) {
            setSource(f.copyPath());
            setDetail(null);
            publish(false);
            try {
                deleted = f.getSource().remove(f.copyPath(), f.getName());
            } catch (Throwable th) {
            }
            // folder not removable as it is: empty it first, then retry
            if (!deleted) {
                FilePath nxt = f.copyPath();
                try {
                    nxt.appendPath(f.getName());
                    setSource(nxt);
                    setDetail(null);
                    publish(false);
                    try {
                        mirrorContents(f.getSource().listFolder(nxt));
                    } catch (Throwable th2) {
                    }
                    nxt.goUp();
                    setSource(nxt);
                    setDetail(null);
                    publish(false);
                    f.getSource().remove(f.copyPath(), f.getName());
                } catch (Throwable th3) {
                }
            }
        }
    }

    @Override
    public final boolean start(TaskListener listener) {
        if (!super.start(listener)) {
            return false;
        }
        // Always true once started; failures on single entries are not reported.
        mirrorContents(this.root);
        return true;
    }
}
