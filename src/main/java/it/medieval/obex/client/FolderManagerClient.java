/*
 * Folder navigation client with a different fixed target identifier that can also delete items and
 * create folders.
 */
package it.medieval.obex.client;

import it.medieval.util.io.HexUtils;

public final class FolderManagerClient
				extends FolderNavigator {
	private static final byte[] TARGET_ID = HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
	
	/**
	 * Calls putStream with only the path and no content, and returns its result; failures are
	 * rethrown naming the path.
	 */
	public final boolean deleteItem(final String path) throws Exception {
		try {
			return this.connection.putStream(null, path, -1, null, null, null);
		}
		catch (Exception error) {
			throw new Exception(
							HexUtils.replacePlaceholder(
								"Can't delete \"%1\" item." +
								"\n\n" + 
								"Reason:" +
								"\n", 
								path) +
							error.getMessage());
		}
	}
	
	/**
	 * Same setPath call as enterFolder, except that the third argument is true; a null name does
	 * nothing.
	 */
	public final void createFolder(final String folderName) throws Exception {
		if (folderName != null) {
			try {
				this.connection.setPath(folderName, false, true);
			}
			catch (Exception error) {
				throw new Exception(
								HexUtils.replacePlaceholder(
									"Can't create \"%1\" folder." +
									"\n\n" + 
									"Reason:" +
									"\n", 
									folderName) +
								error.getMessage());
			}
		}
	}
	
	@Override
	public final byte[] getTargetId() {
		return TARGET_ID;
	}
	
}
