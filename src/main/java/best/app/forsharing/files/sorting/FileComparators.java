/*
 * Turns a sort entry into a comparator for FsEntry objects: its field picks the date, extension,
 * name, size or type comparator, and a descending entry wraps it in Collections.reverseOrder. A
 * null entry returns null.
 */
package best.app.forsharing.files.sorting;

import best.app.forsharing.SortOrder;

import it.medieval.fs.core.FsEntry;

import java.util.Collections;
import java.util.Comparator;

public final class FileComparators
	{
	// ======================================================================
	// METHODS
	// ======================================================================

	public static final Comparator<FsEntry> comparatorFor(final SortOrder.SortEntry entry)
		{
		// Check null
		Comparator<FsEntry> comparator = null;
		if (entry != null)
			{
			// Create comparator
			switch (entry.field)
				{
				case Type: comparator = new FileTypeComparator(); break;
				case Name: comparator = new FileNameComparator(); break;
				case Size: comparator = new FileSizeComparator(); break;
				case Date: comparator = new FileDateComparator(); break;
				case Ext: comparator = new FileExtComparator(); break;
				// An unmatched field returns null at once, before any reversal is attempted.
				default: return comparator;
				}
			
			// Invert if needed
			if (!entry.ascending)
				comparator = Collections.reverseOrder(comparator);
			}
		
		return comparator;
		}
	}

// EOF
