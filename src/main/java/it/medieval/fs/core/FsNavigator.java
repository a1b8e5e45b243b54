/*
 * Tracks where a browser stands across nested file sources: the current source and path, plus
 * parallel stacks of the sources and paths left behind. push saves the current pair and switches,
 * popState restores the last saved pair, and goUp walks up the path first, popping a source only
 * at its root. Pushing an ArchiveProvider sets the searching flag and leaving one clears it, while
 * each VirtualFileSystem level adds one to searchDepth. reloadChildren lists the current folder
 * through the current source and keeps the result for getChildFolder.
 */
package it.medieval.fs.core;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.a.e.virtual.VirtualFileSystem;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FsNavigator implements Closeable {

    /**
     * Guards current, currentPath, searchDepth and both history stacks.
     */
    private final Object lock;
    private final AtomicBoolean searching;
    /**
     * Pushed and popped together with pathHistory, so entry i of each stack describes the same
     * saved location.
     */
    private final Stack<FsSource> history;
    private final Stack<FilePath> pathHistory;
    private final AtomicReference<FsFolder> lastChildren;
    /**
     * Counts the VirtualFileSystem levels entered; it is shown in the display path.
     */
    private int searchDepth;
    private FsSource current;
    private FilePath currentPath;

    {
        lock = new Object();
    }

    public FsNavigator(FsSource sourceRoot, FilePath path) {
        current = sourceRoot;
        searching = new AtomicBoolean();
        currentPath = FilePath.copyOf(path);
        history = new Stack<>();
        pathHistory = new Stack<>();
        lastChildren = new AtomicReference<>();
    }

    private final boolean popState() {
        boolean result = false;

        synchronized (lock) {
            if (!history.isEmpty() && !pathHistory.isEmpty()) {
                // Checks the source being left, before it is replaced by the popped one.
                if (current instanceof ArchiveProvider) {
                    searching.set(false);
                }

                if (current instanceof VirtualFileSystem) {
                    searchDepth--;
                }

                current = history.pop();
                currentPath = pathHistory.pop();

                result = true;
            }
        }

        return result;
    }

    private final FilePath getCurrentPath() {
        synchronized (lock) {
            return currentPath;
        }
    }

    private final int getSearchDepth() {
        synchronized (lock) {
            return searchDepth;
        }
    }

    public final void push(FsSource fsSource, FilePath path) {
        // Copied, so later navigation does not change the caller's FilePath; null gives root.
        final FilePath newPath = new FilePath(path);

        synchronized (lock) {
            if (fsSource instanceof ArchiveProvider) {
                searching.set(true);
            }

            if (fsSource instanceof VirtualFileSystem) {
                searchDepth++;
            }

            // Saves a copy, because enter, open and goUp edit the live currentPath object in
            // place.
            final FilePath copy = new FilePath(currentPath);

            history.push(current);
            pathHistory.push(copy);
            current = fsSource;
            currentPath = newPath;
        }
    }

    public final void enter(String folder) throws Exception {
        // getCurrentPath returns the live object, so appendPath moves the navigator itself. An
        // empty name leaves it in place, and nothing is loaded.
        final FilePath path = getCurrentPath();

        if (path.appendPath(folder)) {
            try {
                if (!reloadChildren()) {
                    throw new Exception("Can't enter into \"" + folder
                            + "\" folder: maybe it is not readable?");
                }
            } catch (Exception exc) {
                // Undoes the append when the folder cannot be listed and rethrows, so the
                // navigator stays where it was.
                getCurrentPath().goUp();
                throw exc;
            }
        }
    }

    public final boolean isSearching() {
        return searching.get();
    }

    public final boolean navigateTo(FsSource fsSource) {
        synchronized (lock) {
            if (current != fsSource) {
                // A source already on the stack is reached by popping until it is current;
                // otherwise the current source is replaced by the new one at its root. The lock is
                // reentrant, so popState and push can take it again.
                if (history.contains(fsSource)) {
                    do {
                        popState();
                    } while (current != fsSource);
                } else {
                    popState();
                    push(fsSource, null);
                }
            }
        }

        return true;
    }

    public final FsSource getRoot() {
        synchronized (lock) {
            // The bottom of the stack is the first source left; with no history, the current
            // source is the root.
            return !history.isEmpty() ? history.get(0) : current;
        }
    }

    public final void open(String path) {
        // Replaces the live path in place. A failed listing is not reported here, only stored as
        // null.
        getCurrentPath().setPath(path);
        reloadChildren();
    }

    public final FsSource getCurrent() {
        synchronized (lock) {
            return current;
        }
    }

    @Override
    public final void close() throws IOException {
        final FsSource betweenHistory;
        final ArrayList<FsSource> copy;

        synchronized (lock) {
            // Takes a snapshot and clears under the lock, then closes outside it. Errors from
            // history sources are ignored, while an error from the current source propagates.
            betweenHistory = current;
            copy = new ArrayList<>(history);
            searchDepth = 0;
            history.clear();
            pathHistory.clear();
        }

        for (FsSource item : copy) {
            try {
                item.close();
            } catch (Throwable exc) {
            }
        }

        betweenHistory.close();
    }

    public final FilePath getRootPath() {
        synchronized (lock) {
            return !pathHistory.isEmpty() ? pathHistory.get(0) : currentPath;
        }
    }

    public final FilePath getPathCopy() {
        return new FilePath(getCurrentPath());
    }

    public final String getDisplayPath() {
        String newRes;

        if (getCurrent() instanceof VirtualFileSystem) {
            // The search label is a format string that takes the depth count.
            newRes = String.format(ResourceHelper.getString(R.string.path_search), getSearchDepth()) + getCurrentPath().toString();
        } else if (getCurrent() instanceof ArchiveProvider) {
            newRes = ResourceHelper.getString(R.string.path_archive) + getCurrentPath().toString();
        } else {
            newRes = getCurrentPath().toString();
        }

        return newRes;
    }

    public final boolean isAtRoot() {
        synchronized (lock) {
            // True only with no saved sources and an empty path, so the root of a pushed source is
            // not the navigator's root.
            return pathHistory.isEmpty() && currentPath.isRoot();
        }
    }

    public final FsFolder getChildFolder() {
        return lastChildren.get();
    }

    public final void goUp() {
        if (!getCurrentPath().isRoot()) {
            if (getCurrentPath().goUp()) {
                reloadChildren();
            }
        } else {
            // At the path root, returns to the previous source and its saved path instead.
            if (popState()) {
                reloadChildren();
            }
        }
    }

    public final boolean reloadChildren() {
        // A null listing is stored too, so getChildFolder returns null after a failed reload.
        lastChildren.set(getCurrent().listFolder(getCurrentPath()));

        return lastChildren.get() != null;
    }

    public final boolean isWritable() {
        return getCurrent().isWritable(getCurrentPath());
    }
}
