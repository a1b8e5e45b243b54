package best.app.forsharing.bluetooth_servers.opp_server;

import android.content.Context;

import best.app.forsharing.bluetooth_servers.ItemListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/** The remote device of the send tests: the project's OPP session serving raw streams on a thread. */
public final class OppFarEnd {
	/** Names of the received files, in order. */
	public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public OppFarEnd(Context context, InputStream in, OutputStream out) {
		final OppSession session = new OppSession(context, null, in, out, new ItemListener() {
			public void onItemStarted(String path, String name, byte[] hash, byte[] extra, long csize, long osize) {
			}

			public void onItemFinished(String path, String name, byte[] hash, byte[] extra, long csize, long osize) {
				received.add(name);
			}
		});
		Thread server = new Thread() {
			public void run() {
				try {
					for (;;)
						session.serveOnce();
				} catch (Throwable e) {
				}
			}
		};
		server.setDaemon(true);
		server.start();
	}
}
