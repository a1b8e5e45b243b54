/*
 * Describes a list sort as ordered (field, ascending) keys plus a mixed flag, stored in a named
 * SharedPreferences file. save writes num, mix and per-index keys f<i> (field ordinal) and a<i>
 * (direction), and load reads them back. If num is missing or negative, load returns defaultOrder,
 * which is Name ascending. toString encodes the order as text: "t" or "f", then ",a<ordinal>" or
 * ",d<ordinal>" for each entry.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Sort order descriptor.
 */
public final class SortOrder {

	public enum SortField {
		Type, Name, Size, Date, Ext
	}

	public static final class SortEntry {

		public final SortField field;
		public final boolean ascending;

		public SortEntry(final SortField field, final boolean ascending) {
			this.field = field;
			this.ascending = ascending;
		}
	}

	private final SortEntry[] entries;
	private final boolean mixed;

	public SortOrder(final SortEntry[] entries, final boolean mixed) {
		// A null array becomes an empty order.
		this.entries = new SortEntry[(entries != null) ? entries.length : 0];
		this.mixed = mixed;
		if (this.entries.length > 0) {
			System.arraycopy(entries, 0, this.entries, 0, this.entries.length);
		}
	}

	public static final SortOrder load(final Context context, final String id) {
		SortOrder so = null;
		if ((context != null) && (id != null)) {
			final SharedPreferences sp = context.getSharedPreferences(id, Context.MODE_PRIVATE);
			final int num = sp.getInt("num", -1);
			if (num >= 0) {
				final boolean mix = sp.getBoolean("mix", false);
				final SortField[] fields = SortField.values();
				final SortEntry[] entries = new SortEntry[num];
				for (int i = 0; i < num; i++) {
					// Fields are stored as enum ordinals, so reordering SortField changes what
					// saved orders mean. A missing f<i> reads as 0, which is Type.
					final SortField f = fields[sp.getInt('f' + Integer.toString(i), 0)];
					final boolean a = sp.getBoolean('a' + Integer.toString(i), true);
					entries[i] = new SortEntry(f, a);
				}
				so = new SortOrder(entries, mix);
			}
		}
		return (so != null) ? so : defaultOrder();
	}

	public static final boolean save(final Context context, final String id, final SortOrder so) {
		boolean result = false;
		if ((context != null) && (id != null) && (so != null)) {
			final SharedPreferences sp = context.getSharedPreferences(id, Context.MODE_PRIVATE);
			final Editor edit = sp.edit();
			// Clearing first removes keys left over from an earlier, longer order.
			edit.clear();
			final SortEntry[] entries = so.getEntries();
			final boolean mixed = so.isMixed();
			edit.putInt("num", (entries != null) ? entries.length : 0);
			if (entries != null) {
				SortEntry entry;
				int i = 0;
				for (int num = entries.length, j = 0; j < num; j++) {
					// Null entries are skipped, and i counts only the written entries, so the
					// saved indices stay contiguous.
					if ((entry = entries[j]) != null) {
						edit.putInt('f' + Integer.toString(i), entry.field.ordinal());
						edit.putBoolean('a' + Integer.toString(i), entry.ascending);
						i++;
					}
				}
			}
			edit.putBoolean("mix", mixed);
			// The commit result is ignored, so true means only that the arguments were non-null.
			edit.commit();
			result = true;
		}
		return result;
	}

	public static final SortOrder defaultOrder() {
		return new SortOrder(new SortEntry[] {
			new SortEntry(SortField.Name, true)
		}, false);
	}

	public final SortEntry[] getEntries() {
		return entries.clone();
	}

	public final boolean isMixed() {
		return mixed;
	}

	@Override
	public final String toString() {
		// Example: mixed false with Name ascending gives "f,a1".
		final StringBuilder result = new StringBuilder(mixed ? "t" : "f");
		if (entries != null) {
			for (final SortEntry entry : entries) {
				if (entry != null) {
					result.append(',');
					result.append(entry.ascending ? 'a' : 'd');
					result.append(entry.field.ordinal());
				}
			}
		}
		return result.toString();
	}
}
