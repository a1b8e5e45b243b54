/*
 * Holds a slash-separated path in normalized form, with no leading or trailing slash, where the
 * empty string means the root. The constructors and setPath run normalize. appendPath,
 * removeLevels and setSegment edit the single path field in place, so instances are mutable and
 * FsNavigator moves by editing them. toString and toAbsolute add the outer slashes back, and
 * equality compares the stored text, normalizing a String argument first.
 */
package it.medieval.fs.core;

public final class FilePath {

    /**
     * Stored without outer slashes, and empty means root. Assigning it directly skips normalize.
     */
    public String path;

    public FilePath() {
        path = "";
    }

    public FilePath(FilePath copy) {
        path = copy != null ? copy.path : "";
    }

    public FilePath(String path) {
        setPath(path);
    }

    public static final FilePath copyOf(FilePath original) {
        // A null original yields a new root path, not null.
        return original != null ? original.copy() : new FilePath();
    }

    public static final boolean isNullOrEmpty(FilePath path) {
        // A root path counts as empty, the same as null.
        return path == null || path.isRoot();
    }

    // Strips leading and trailing slashes
    public static final String normalize(String path) {
        if (path != null) {
            int p1 = 0;

            // Example: "//a/b/" becomes "a/b" and "///" becomes empty. Repeated slashes inside the
            // path are left as they are.
            while (p1 < path.length()) {
                if (path.charAt(p1) != '/') {
                    break;
                }

                p1++;
            }

            if (p1 > 0) {
                path = path.substring(p1);
            }

            final int len1 = path.length();
            int p2 = len1 - 1;

            while (p2 >= 0) {
                if (path.charAt(p2) != '/') {
                    break;
                }

                p2--;
            }

            // p2 is the last non-slash index, so adding one makes it the exclusive end for
            // substring.
            if (p2 < len1 - 1) {
                p2++;
                path = path.substring(0, p2);
            }
        } else {
            path = "";
        }

        return path;
    }

    private static final boolean isEmptyText(String pathString) {
        return pathString.length() <= 0;
    }

    // Removes up to the given number of trailing segments; returns how many steps were taken
    public final int removeLevels(int number) {
        int index;
        int count = 0;

        if (number > 0 && !isEmptyText(path)) {
            index = path.length();

            // Each pass moves index to the previous slash; "a/b/c" with number 2 stops at index 1
            // and leaves "a". Reaching the start counts as one more step and empties the path, so
            // "a/b" with number 5 returns 2.
            do {
                index = path.lastIndexOf('/', index - 1);
            } while (++count < number && index != -1);

            path = index != -1 ? path.substring(0, index) : "";
        }

        return count;
    }

    public final FilePath copy() {
        return new FilePath(path);
    }

    public final String toAbsolute() {
        // Example: "a/b" gives "/a/b/", and root gives "/".
        return isRoot() ? "/" : "/" + path + "/";
    }

    public final boolean appendPath(String normalPath) {
        boolean result;

        // The argument is normalized first, so "/c/" appended to "a" gives "a/c". An empty result
        // is rejected: it returns false and leaves the path unchanged.
        final String term = normalize(normalPath);

        if (isEmptyText(term)) {
            result = false;
        } else {
            if (isRoot()) {
                path = term;
            } else {
                path += "/" + term;
            }

            result = true;
        }

        return result;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = normalize(path);
    }

    public final boolean appendPathOf(FilePath filePath) {
        // Returns false for null without changing anything.
        return filePath != null && appendPath(filePath.path);
    }

    public final boolean isRoot() {
        return isEmptyText(path);
    }

    public final boolean startsWithPath(FilePath filePath) {
        boolean result;

        if (filePath != null && !filePath.isRoot()) {
            // A plain text prefix is not enough: "a/bc" does not start with "a/b", because the
            // next character must be a slash. A null or root argument matches every path.
            final int len = filePath.path.length();
            boolean res = path.startsWith(filePath.path);

            if (res && path.length() != len) {
                if (path.charAt(len) != '/') {
                    res = false;
                }
            }

            result = res;
        } else {
            result = true;
        }

        return result;
    }

    public final void clear() {
        path = "";
    }

    public final String getName() {
        // Root has no last segment, so callers get null here.
        if (path.isEmpty()) {
            return null;
        }

        int index = path.lastIndexOf('/');

        return index != -1 ? path.substring(index + 1) : path;
    }

    public final boolean goUp() {
        // removeLevels(1) returns 1 for any non-empty path and 0 at root, so this is false only at
        // root.
        if (removeLevels(1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final int getDepth() {
        int depth = 0;

        if (!isEmptyText(path)) {
            // The depth is the number of slashes plus one, so "a/b/c" is 3 and root is 0.
            depth = 1;

            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '/') {
                    depth++;
                }
            }
        }

        return depth;
    }

    public final boolean setSegment(String segment, int index) {
        boolean result = true;

        String[] segments = getSegments();

        // An out-of-range index returns false and changes nothing; on root every index is out of
        // range. Otherwise the segments are joined again with single slashes.
        if (index >= 0 && index < segments.length) {
            segments[index] = segment;
            path = segments[0];

            for (int i = 1; i < segments.length; i++) {
                path = path + "/" + segments[i];
            }
        } else {
            result = false;
        }

        return result;
    }

    public final String[] getSegments() {
        if (isEmptyText(path)) {
            return new String[0];
        }

        // A normalized path has no outer slash, so split yields no empty first or last entry.
        return path.split("/");
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;

        if (obj == this) {
            result = true;
        } else if (obj != null) {
            if (obj instanceof FilePath) {
                result = path.equals(((FilePath) obj).path);
            } else if (obj instanceof String) {
                // A String argument is normalized before comparing, so "/a/b/" equals a FilePath
                // holding "a/b".
                result = path.equals(normalize((String) obj));
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        return path.hashCode();
    }

    @Override
    public final String toString() {
        // Shows the absolute form with outer slashes, not the stored text.
        return toAbsolute();
    }
}
