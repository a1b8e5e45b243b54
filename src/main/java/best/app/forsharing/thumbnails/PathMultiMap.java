/*
 * Multimap from a media id to the list of file paths sharing that id, used by the indexer to join
 * media rows to thumbnail rows. Duplicate paths are kept as separate entries.
 */
package best.app.forsharing.thumbnails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

final class PathMultiMap {
	private final HashMap<Long, ArrayList<String>> pathsById;
	
	public PathMultiMap() {
		this.pathsById = new HashMap<Long, ArrayList<String>>();
	}
	
	public final ArrayList<String> getPaths(long id) {
		ArrayList<String> list = this.pathsById.get(Long.valueOf(id));
		// Returns a copy, so callers may iterate while calling removePath; null means the id is
		// absent.
		return (list != null) ? new ArrayList<String>(list) : null;
	}
	
	public final void addPath(long id, String path) {
		ArrayList<String> list = this.pathsById.get(Long.valueOf(id));
		if (list == null) {
			list = new ArrayList<String>();
			this.pathsById.put(Long.valueOf(id), list);
		}
		list.add(path);
	}
	
	public final void removePath(long id, String path) {
		ArrayList<String> list = this.pathsById.get(Long.valueOf(id));
		if (list != null) {
			// Removes only the first matching occurrence of a duplicated path.
			int pos = list.indexOf(path);
			if (pos >= 0) {
				list.remove(pos);
			}
			// Dropping emptied lists keeps isEmpty and keySet limited to ids that still have
			// paths.
			if (list.isEmpty()) {
				this.pathsById.remove(Long.valueOf(id));
			}
		}
	}
	
	public final boolean isEmpty() {
		return this.pathsById.isEmpty();
	}
	
	public final Set<Long> keySet() {
		// This is a live view of the map, not a copy.
		return this.pathsById.keySet();
	}
}
