package best.app.forsharing.files.sorting;

import best.app.forsharing.FileIcons;

import it.medieval.fs.core.FsEntry;

import java.util.Comparator;

final class FileTypeComparator implements Comparator<FsEntry>
	{
	// ======================================================================
	// METHODS
	// ======================================================================

	private static final int typeKey(final FsEntry entry)
		{
		// Calculate type key
		return
			// Directories get lower keys than the other entries
			(entry.isFile() ?
				// Order by category
				FileIcons.FileCategory.getCode(FileIcons.getFileCategory(entry.getSelf())) + 0x40010000 :
				(entry.isDirectory() ?
					// Order by directory category
					(FileIcons.getLocationType(entry.getSelf()).ordinal() << 16) + 0x20010000 :
					Integer.MAX_VALUE));
		}
	
	public final int compareByType(final FsEntry o1, final FsEntry o2)
		{
		// Compare type keys
		return typeKey(o1) - typeKey(o2);
		}
	
	@Override
	public int compare(final FsEntry o1, final FsEntry o2) { return this.compareByType(o1, o2); }
	}

//EOF
