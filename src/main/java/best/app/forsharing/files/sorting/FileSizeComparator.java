/*
 * Orders entries by size, smallest first. Negative sizes are clamped to 0, so they tie with empty
 * entries. A three-way comparison avoids the overflow that subtracting longs into an int could
 * cause.
 */
package best.app.forsharing.files.sorting;

import it.medieval.fs.core.FsEntry;

import java.util.Comparator;

final class FileSizeComparator implements Comparator<FsEntry>
	{
	// ======================================================================
	// METHODS
	// ======================================================================
	
	public final int compareBySize(final FsEntry o1, final FsEntry o2)
		{
		// Compare size
		long s1 = o1.getSize(), s2 = o2.getSize();
		s1 = (s1 < 0 ? 0 : s1); s2 = (s2 < 0 ? 0 : s2);
		return (s1 > s2 ? 1 : (s1 == s2 ? 0 : -1));
		}
	
	@Override
	public int compare(final FsEntry o1, final FsEntry o2) { return this.compareBySize(o1, o2); }
	}

//EOF
