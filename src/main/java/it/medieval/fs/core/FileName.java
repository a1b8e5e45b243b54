/*
 * Wraps one file-name string, never null, and cuts it at dots counted from the end.
 * indexOfSeparator finds the cut point, and every prefix, suffix and extension getter or setter
 * builds on it. Setters rewrite the single value field in place, so a FileName is mutable.
 * Equality and hashing use only the text, case-sensitively.
 */
package it.medieval.fs.core;

public final class FileName {

    /**
     * Never null: the constructors and setValue replace null with an empty string, and the setters
     * always build a non-null result.
     */
    private String value;

    public FileName() {
        value = "";
    }

    public FileName(FileName copy) {
        value = copy != null ? copy.value : "";
    }

    public FileName(String fileName) {
        setValue(fileName);
    }

    // Index of the position-th dot counted from the end, ignoring a leading dot; -1 if none
    private static final int indexOfSeparator(String text, int position) {
        int index = -1;

        if (text != null) {
            int previous = -1;

            // Example "a.tar.gz": position 1 gives 5 and position 2 gives 1. A dot at index 0, as
            // in ".profile", stops the search. If there are fewer dots than position asks for, the
            // leftmost dot found is returned instead of -1. A position of zero or less returns -1.
            while (position > 0) {
                previous = previous != -1 ? text.lastIndexOf('.', previous - 1) : text.lastIndexOf('.');

                if (previous > 0) {
                    index = previous;
                    position--;
                } else {
                    break;
                }
            }
        }

        return index;
    }

    private static final String ensureDot(String extension) {
        if (extension == null) {
            extension = "";
        } else if (!extension.startsWith(".")) {
            extension = "." + extension;
        }

        return extension;
    }

    public final FileName copy() {
        // new String gives the copy its own string instance, though strings are immutable, so
        // sharing the same one would behave the same.
        return new FileName(new String(value));
    }

    public final String getPrefix(int position) {
        final int index = indexOfSeparator(value, position);

        // Returns everything before the chosen dot, or the whole value when there is none;
        // "a.tar.gz" with position 2 gives "a".
        return index != -1 ? value.substring(0, index) : value;
    }

    public final String getSuffix(int position, boolean addDot) {
        final int index = indexOfSeparator(value, position);
        final String extension;

        if (index != -1) {
            // addDot true skips the dot and false keeps it: "a.tar.gz" at position 1 gives "gz" or
            // ".gz".
            extension = value.substring(addDot ? index + 1 : index);
        } else {
            extension = "";
        }

        return extension;
    }

    public final String getExtension(boolean addDot) {
        return getSuffix(1, addDot);
    }

    public final void setPrefix(int position, String prefix) {
        final int index = indexOfSeparator(value, position);

        if (prefix == null) {
            prefix = "";
        }

        // Keeps the chosen dot and everything after it: "a.b.c" with position 1 and "x" gives
        // "x.c". With no dot, the whole value becomes the prefix.
        value = prefix + (index != -1 ? value.substring(index) : "");
    }

    public final void setBaseName(String baseName) {
        setPrefix(1, baseName);
    }

    public final String getBaseName() {
        return getPrefix(1);
    }

    public final void setExtension(int position, String extension) {
        final int index;

        if (extension != null) {
            extension = ensureDot(extension);
        } else {
            extension = "";
        }

        index = indexOfSeparator(value, position);

        // Cuts at the chosen dot and appends the new extension: "a.b.c" with position 1 and "txt"
        // gives "a.b.txt". A null extension only removes the old one, and with no dot the
        // extension is appended to the whole value.
        value = (index != -1 ? value.substring(0, index) : value) + extension;
    }

    public final void setExtensionWithDot(String extensionWithDot) {
        setExtension(1, extensionWithDot);
    }

    public final String getExtensionText() {
        // Passes false, so the result keeps the dot, for example ".gz".
        return getExtension(false);
    }

    public final void setValue(String newValue) {
        if (newValue == null) {
            newValue = "";
        }

        value = newValue;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public final String getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;

        if (obj == this) {
            result = true;
        } else if (obj != null) {
            if (obj instanceof String) {
                // A plain String with identical text also counts as equal.
                result = value.equals((String) obj);
            } else if (obj instanceof FileName) {
                result = value.equals(((FileName) obj).value);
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
        // Built from the same text that equals compares, so equal FileName objects share a hash.
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return getValue();
    }
}
