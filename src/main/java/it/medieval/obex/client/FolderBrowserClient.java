/*
 * Folder navigation client that connects with a fixed 16-byte target identifier parsed from hex.
 */
package it.medieval.obex.client;

import it.medieval.util.io.HexUtils;

public final class FolderBrowserClient
				extends FolderNavigator {
	private static final byte[] TARGET_ID = HexUtils.hexToBytes("796135f0f0c511d809660800200c9a66");
	
	@Override
	public final byte[] getTargetId() {
		return TARGET_ID;
	}	
	
}
