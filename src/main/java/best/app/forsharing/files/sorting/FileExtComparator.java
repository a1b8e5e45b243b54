/*
 * Orders entries by the extension of getFileName(), read with getExtension(true), ignoring case,
 * so "a.PNG" and "b.png" compare equal. compare only delegates to compareByExt.
 */
package best.app.forsharing.files.sorting;

import it.medieval.fs.core.FsEntry;

import java.util.Comparator;

final class FileExtComparator implements Comparator<FsEntry>
	{
	// ======================================================================
	// METHODS
	// ======================================================================

	public final int compareByExt(final FsEntry o1, final FsEntry o2)
		{
		// Compares the extensions of the getFileName() values, ignoring case.
		return o1.getFileName().getExtension(true).compareToIgnoreCase(o2.getFileName().getExtension(true));
		}

	@Override
	public int compare(final FsEntry o1, final FsEntry o2) { return this.compareByExt(o1, o2); }
	}

//EOF
