/*
 * Orders entries alphabetically by getName() using String.compareToIgnoreCase, so names that
 * differ only in case compare equal and keep whatever order the sort algorithm leaves them in.
 */
package best.app.forsharing.files.sorting;

import it.medieval.fs.core.FsEntry;

import java.util.Comparator;

final class FileNameComparator implements Comparator<FsEntry>
	{
	// ======================================================================
	// METHODS
	// ======================================================================
	
	public final int compareByName(final FsEntry o1, final FsEntry o2)
		{
		return o1.getName().compareToIgnoreCase(o2.getName());
		}
	
	@Override
	public int compare(final FsEntry o1, final FsEntry o2) { return this.compareByName(o1, o2); }
	}

// EOF
