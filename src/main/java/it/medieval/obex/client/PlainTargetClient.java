/*
 * Client whose connect sends no target identifier, passing null to the session.
 */
package it.medieval.obex.client;

public final class PlainTargetClient
				extends ObexClient {
	
	@Override
	public final byte[] getTargetId() {
		return null;
	}	
	
}
