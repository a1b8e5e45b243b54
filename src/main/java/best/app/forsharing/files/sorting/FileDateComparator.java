/*
 * Orders entries by modification time, oldest first. Negative times are clamped to 0, so they tie
 * with 0 and sort first. A three-way comparison is used because subtracting two longs and
 * narrowing to int could overflow.
 */
package best.app.forsharing.files.sorting;

import it.medieval.fs.core.FsEntry;

import java.util.Comparator;

final class FileDateComparator implements Comparator<FsEntry>
	{
	// ======================================================================
	// METHODS
	// ======================================================================
	
	public final int compareByDate(final FsEntry o1, final FsEntry o2)
		{
		// Compare date
		long m1 = o1.getLastModified(), m2 = o2.getLastModified();
		m1 = (m1 < 0 ? 0 : m1); m2 = (m2 < 0 ? 0 : m2);
		return (m1 > m2 ? 1 : (m1 == m2 ? 0 : -1));
		}
	
	@Override
	public int compare(final FsEntry o1, final FsEntry o2) { return this.compareByDate(o1, o2); }
	}

// EOF
