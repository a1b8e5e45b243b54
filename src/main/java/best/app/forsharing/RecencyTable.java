/*
 * Keeps use counts per integer key in a list ordered by count, highest first, and turns a key's
 * place in that list into a priority value. The table round-trips through a newline-separated text
 * of key=count lines: parse reads and sorts it, touch records a use and restores the order with a
 * single shift, and toString writes it back. Priorities are reported only while the table is
 * enabled.
 */
package best.app.forsharing;

import java.util.ArrayList;
import java.util.Collections;

public final class RecencyTable {
    /**
     * ORed into every priority while the table is enabled.
     */
    private final int sizeLimit;
    private boolean enabled = false;
    /**
     * Returned for every key while the table is disabled.
     */
    private final int defaultValue = 0;
    private final ArrayList<Entry> entries = new ArrayList<>();

    public RecencyTable() {
        this(262144);
    }

    public RecencyTable(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public static final RecencyTable parse(String str) {
        return parse(str, 262144);
    }

    public static final RecencyTable parse(String str, int sizeLimit) {
        RecencyTable recencyTable = new RecencyTable(sizeLimit);
        if (str != null) {
            // Lines that are not exactly key=count with numeric parts are dropped instead of
            // failing the whole parse.
            String[] split = str.split("\n");
            if (split != null) {
                for (String str2 : split) {
                    Entry parse = Entry.parse(str2);
                    if (parse != null) {
                        recencyTable.entries.add(parse);
                    }
                }
            }
            // Stored lines may come in any order; sorting here restores the order that touch
            // relies on. A key listed twice stays twice, and indexOfKey then finds only the first.
            Collections.sort(recencyTable.entries);
            return recencyTable;
        }
        return recencyTable;
    }

    /**
     * Linear scan that returns the first matching index or -1.
     */
    private final int indexOfKey(int key) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).key == key) {
                return i;
            }
        }
        return -1;
    }

    public final int priorityOf(int key) {
        if (!this.enabled) {
            return this.defaultValue;
        }
        int indexOfKey = indexOfKey(key);
        // Unknown keys use 65535 in place of an index. Example with sizeLimit 262144: a key at
        // index 2 gives 262146, and an unknown key gives 327679.
        int i = 65535;
        if (indexOfKey != -1) {
            i = indexOfKey;
        }
        return this.sizeLimit | i;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Counts a use of the key and moves its entry up to keep the list ordered;
    // returns whether the order changed.
    public final boolean touch(int key) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey != -1) {
            // The count only grows, so the entry can only move toward the front; the loop walks
            // left from its old slot while it sorts before its left neighbour.
            Entry remove = this.entries.remove(indexOfKey);
            remove.increment();
            int i = indexOfKey;
            do {
                i--;
            } while (i >= 0 && remove.compareWith(this.entries.get(i)) < 0);
            // Example: entries 7=5, 3=4, 9=4 and touch(9): 9 becomes 5, passes 3=4, stops at 7=5
            // because key 9 is larger, lands at index 1 and returns true since it moved from 2.
            i++;
            this.entries.add(i, remove);
            return indexOfKey != i;
        }
        // A new key starts at count 1 and is placed after every entry with a higher count or the
        // same count and a smaller key.
        Entry entry = new Entry(key, 1L);
        int i2 = 0;
        while (i2 < this.entries.size() && entry.compareWith(this.entries.get(i2)) > 0) {
            i2++;
        }
        this.entries.add(i2, entry);
        return true;
    }

    public final String toString() {
        if (this.entries.isEmpty()) {
            // An empty table gives null, not an empty string.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Entry entry : this.entries) {
            sb.append(entry.toString());
            sb.append("\n");
        }
        // Drops the trailing newline added after the last entry.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * The raw Comparable lets Collections.sort use compareWith; comparing with anything other than
     * an Entry throws ClassCastException.
     */
    public static final class Entry implements Comparable {
        private long count;
        private final int key;

        public Entry(int key, long count) {
            this.key = key;
            this.count = count;
        }

        public static final Entry parse(String str) {
            if (str != null) {
                String[] split = str.split("=");
                // A line such as 12=3 gives key 12 with count 3; a=b=c or a non-numeric part
                // yields null.
                if (split != null && split.length == 2) {
                    try {
                        return new Entry(Integer.parseInt(split[0]), Long.parseLong(split[1]));
                    } catch (Throwable unused) {
                        return null;
                    }
                }
                return null;
            }
            return null;
        }

        // Higher counts sort first; equal counts are ordered by key.
        public final int compareWith(Entry entry) {
            long j = this.count;
            long j2 = entry.count;
            if (j != j2) {
                return j > j2 ? -1 : 1;
            } else if (this.key == entry.key) {
                return 0;
            } else {
                return this.key < entry.key ? -1 : 1;
            }
        }

        public final void increment() {
            this.count++;
        }

        @Override
        public int compareTo(Object obj) {
            return compareWith((Entry) obj);
        }

        public final String toString() {
            return Integer.toString(this.key) + "=" + Long.toString(this.count);
        }
    }
}
