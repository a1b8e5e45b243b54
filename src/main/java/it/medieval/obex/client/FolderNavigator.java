/*
 * Base for clients that move the session's current folder through setPath. The root is reached
 * with an empty name, a child with its name, and the parent with a null name and the second flag
 * true. Each failure is rethrown with a message naming the move, and enterFolder ignores a null
 * name.
 */
package it.medieval.obex.client;

import it.medieval.util.io.HexUtils;

public abstract class FolderNavigator
				extends ObexClient {
	
	public final void goToRoot() throws Exception {
		try {
			this.connection.setPath("", false, false);
		}
		catch (Exception error) {
			throw new Exception("Can't go to root folder." +
								"\n\n" + 
								"Reason:" +
								"\n" +
								error.getMessage());
		}
	}
	
	public final void enterFolder(final String folderName) throws Exception {
		if (folderName != null) {
			try {
				this.connection.setPath(folderName, false, false);
			}
			catch (Exception error) {
				throw new Exception(HexUtils.replacePlaceholder(
									"Can't enter into \"%1\" folder." +
									"\n\n" + 
									"Reason:" +
									"\n", 
									folderName) +
									error.getMessage());
			}
		}
	}
	
	public final void goToParent() throws Exception {
		try {
			this.connection.setPath(null, true, false);
		}
		catch (Exception error) {
			throw new Exception("Can't go to parent folder." +
								"\n\n" + 
								"Reason:" +
								"\n" +
								error.getMessage());
		}
	}
	
}
