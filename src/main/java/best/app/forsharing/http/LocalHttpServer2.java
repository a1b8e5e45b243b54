/*
 * Serves registered stream slots over HTTP on local port 65215. registerStream files each slot
 * under the thumbnail key of its outgoing entry, uriFor builds the matching URL, and serve answers
 * a GET for that key by starting the slot's request in the main activity and returning its stream.
 * Each returned stream is recorded in openStreams so releaseStream can hand it back to its slot.
 */
package best.app.forsharing.http;

import android.net.Uri;

import best.app.forsharing.AMain;
import best.app.forsharing.StreamSlot;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.fs.core.FsEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public final class LocalHttpServer2 extends LocalHttpServer {

	private final AMain mainActivity;
	private final Hashtable<String, StreamSlot> pathStreams;
	private final Hashtable<InputStream, StreamSlot> openStreams;

	public LocalHttpServer2(final AMain mainActivity) throws IOException {
		super(65215);
		this.mainActivity = mainActivity;
		this.pathStreams = new Hashtable<String, StreamSlot>();
		this.openStreams = new Hashtable<InputStream, StreamSlot>();
	}

	public static final Uri uriFor(final FsEntry entry) {
		return Uri.parse("http://localhost:" + Integer.toString(65215) + "/" + ThumbnailManager.keyOf(entry));
	}

	@Override
	public final Response serve(final String uri, final String method, final Properties header, final Properties parms) {
		Response result;
		if (!"GET".equals(method)) {
			result = new Response("501 Not Implemented", "text/plain", "No GET command!");
		} else if (uri == null || uri.length() < 2 || uri.charAt(0) != '/') {
			result = new Response("404 Not Found", "text/plain", "Wrong URL!");
		} else {
			final StreamSlot slot = pathStreams.get(uri.substring(1));
			if (slot == null) {
				result = new Response("404 Not Found", "text/plain", "Null intent!");
			} else if (!slot.hasStream()) {
				result = new Response("403 Forbidden", "text/plain", "Stream error!");
			} else if (mainActivity.isRequestRunning(slot.requestCode)) {
				result = new Response("403 Forbidden", "text/plain", "Running!");
			} else {
				mainActivity.startRequest(slot.requestCode, slot);
				final InputStream stream = slot.getStream();
				if (stream == null) {
					result = new Response("500 Internal Server Error", "text/plain", "Null stream!");
				} else {
					// Maps the stream to its slot for releaseStream.
					openStreams.put(stream, slot);
					result = new Response("200 OK", slot.label, stream);
				}
			}
		}
		return result;
	}

	@Override
	public final void stop() {
		super.stop();
		clearStreams();
	}

	public final void registerStream(final StreamSlot slot) {
		if (slot != null)
			pathStreams.put(ThumbnailManager.keyOf(slot.outgoing), slot);
	}

	@Override
	protected final void releaseStream(final InputStream stream) {
		if (stream != null) {
			final StreamSlot slot = openStreams.remove(stream);
			// The stream is closed here when no slot owns it or the slot's releaseStream returns
			// false.
			if (slot == null || !slot.releaseStream(stream)) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	public final void clearStreams() {
		pathStreams.clear();
		openStreams.clear();
	}

}
