package best.app.forsharing.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Small HTTP server on this machine's loopback, on NanoHTTPD. Subclasses answer serve(); a stream
 * body is handed back through releaseStream once it has been sent.
 */
public abstract class LocalHttpServer extends NanoHTTPD {

	public LocalHttpServer(final int port) throws IOException {
		super(InetAddress.getLoopbackAddress().getHostAddress(), port);
		start();
	}

	public abstract Response serve(final String uri, final String method, final Properties header, final Properties parms);

	/**
	 * Called after a stream body has been sent, or the connection dropped while sending it.
	 */
	protected void releaseStream(final InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	@Override
	public final NanoHTTPD.Response serve(final IHTTPSession session) {
		final Properties header = new Properties();
		header.putAll(session.getHeaders());
		final Properties parms = new Properties();
		parms.putAll(session.getParms());
		final Response r = serve(session.getUri(), session.getMethod().name(), header, parms);
		final Status status = new Status(r.status);
		if (r.data == null)
			return newFixedLengthResponse(status, r.mimeType, r.text);
		final InputStream data = r.data;
		// NanoHTTPD closes the body once sent: the stream then goes to releaseStream.
		return newChunkedResponse(status, r.mimeType, new FilterInputStream(data) {
			@Override
			public void close() {
				releaseStream(data);
			}
		});
	}

	public static class Response {
		public final String status;
		public final String mimeType;
		public final String text;
		public final InputStream data;

		public Response(final String status, final String mimeType, final String text) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = text;
			this.data = null;
		}

		public Response(final String status, final String mimeType, final InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = null;
			this.data = data;
		}
	}

	// A status line such as "404 Not Found".
	private static final class Status implements NanoHTTPD.Response.IStatus {
		private final String description;

		Status(final String description) {
			this.description = description;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public int getRequestStatus() {
			return Integer.parseInt(description.substring(0, 3));
		}
	}
}
