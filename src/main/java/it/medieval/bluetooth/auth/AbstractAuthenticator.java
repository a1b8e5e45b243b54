package it.medieval.bluetooth.auth;

import it.medieval.obex.HeaderSink;
import it.medieval.obex.HeaderSource;
import it.medieval.obex.ObexHeader;
import it.medieval.obex.ObexRequestHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Ready-to-use superclass for implementing an OBEX request handler upon which
 * peer authentication is validated.
 * <p>This authenticator only allows one connected peer at a time.</p>
 */
public abstract class AbstractAuthenticator extends ObexRequestHandler {

	/** Direction of the operation currently in progress with the peer. */
	private Direction direction;

	/**
	 * Instantiates a new abstract authenticator that a client can
	 * communicate to in order to be authenticated (if the authenticator's
	 * abstract methods are properly implemented). This constructor expects
	 * two stream as parameters to communicate with the client.
	 * @param in the input stream from which requests will be read.
	 * @param out the output stream to which replies will be written.
	 */
	public AbstractAuthenticator(final InputStream in, final OutputStream out) {
		super(in, out);
		direction = Direction.NONE;
	}

	/**
	 * If the handler is not in the connected state, replies with
	 * BAD REQUEST; otherwise it leaves the connected state and
	 * replies with OK.
	 */
	@Override
	protected int handleDisconnect(final HeaderSource in, final HeaderSink out) {
		final int code;	// reply code to peer
		if (!isConnected()) {
			// not in the connected state: the request is refused
			code = 192;	// Bad Request
		} else {
			// leaves the connected state
			setConnected(false);
			code = 160;	// OK, Success
		}
		// return the reply code to caller method
		return code;
	}

	/**
	 * Utility method to check if the current direction of communication
	 * is what is given as parameter.
	 * @param dir the direction to be checked.
	 * @return <code>TRUE</code> if the current direction is what is
	 * 		   given as parameter; <code>FALSE</code> otherwise.
	 */
	protected final boolean isDirection(final Direction dir) {
		return (getDirection() == dir);
	}

	/**
	 * Abstract method that subclasses are supposed to implement in order
	 * to provide this class with the value expected from the connecting
	 * peer.
	 * @return a byte array the peer has to send, or <code>null</code>
	 * 		   if the peer has to send none.
	 */
	protected abstract byte[] readConnectParams();

	/**
	 * Called when a peer sends a connection request. The request succeeds
	 * only if the bytes received from the peer match what the
	 * {@link #readConnectParams()} method returns and {@link #verifyKey(byte[])}
	 * accepts them.
	 */
	@Override
	protected int handleConnect(final HeaderSource in, final HeaderSink out, final int requestPrivs) {
		int code;
		if (isConnected()) {
			// another peer is already connected
			code = 192; // Bad Request
		} else {
			code = 208; // Internal Server Error
			ObexHeader header;
			byte[] recvNonce; // bytes received from the peer

			try {
				header = awaitPacket(in, 70); // Target header
			} catch (Exception e) {
				return code;
			}
			if (header != null) {
				try {
					recvNonce = header.readBytes();
				} catch (Throwable t) {
					return code;
				}
			} else {
				recvNonce = null;
			}

			if ((recvNonce==null) ^ (readConnectParams()==null)) {
				// if one is null, the other has to be
				code = 211; // Service Unavailable
			} else if ((recvNonce!=null) && (!Arrays.equals(recvNonce, readConnectParams()))) {
				// values given but not equal
				code = 211; // Service Unavailable
			} else if (!verifyKey(recvNonce)) {
				code = 193; // Unauthorized
			} else {
				// proceed with connection
				if (recvNonce!=null) {
					setConnectionId(nextSessionId());
					try {
						out.addIntHeader(203, getConnectionId()); // Connection ID header
						out.addBytesHeader(74, recvNonce);         // Who header
					} catch (Exception e) {
						return code;
					}
				}
				setConnected(true);
				code = 160; // OK
			}
		}
		return code;
	}

	/**
	 * Called to set the direction of the communication between
	 * local end and peer.
	 * @param dir the direction of the communication.
	 */
	protected final synchronized void setDirection(final Direction dir)  {
		direction = dir;
	}

	/**
	 * Called to verify the bytes received from the connecting peer.
	 * This default implementation of this method always returns
	 * <code>TRUE</code>.
	 * @param key the bytes received from the connecting peer, or
	 *            <code>null</code> if none were received.
	 * @return a boolean value: TRUE if the peer identity has been
	 * 		   verified, FALSE otherwise.
	 */
	protected boolean verifyKey(final byte[] key) {
		return true;
	}

	/**
	 * Accessor method for the current direction of the
	 * communication between local end and peer.
	 * @return the current direction of the communication.
	 */
	protected final synchronized Direction getDirection() {
		return direction;
	}

	/** Direction of the operation currently in progress. */
	public enum Direction {

		/** A PUT operation is in progress. */
		PUT,

		/** A GET operation is in progress. */
		GET,

		/** No operation is in progress. */
		NONE;
	}
}
