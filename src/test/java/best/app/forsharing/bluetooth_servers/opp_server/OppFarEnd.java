package best.app.forsharing.bluetooth_servers.opp_server;

import android.content.Context;

import best.app.forsharing.bluetooth_servers.ItemListener;
import best.app.forsharing.bluetooth_servers.PatientPipes;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The remote device of the send tests: the project's OPP session serving a shadow socket's pipes
 * on a thread, through PatientPipes.
 */
public final class OppFarEnd {
	/** Paths of the received files, in order. */
	public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public OppFarEnd(Context context, InputStream in, OutputStream out) {
		final OppSession session = new OppSession(context, null, PatientPipes.in(in), PatientPipes.out(out), new ItemListener() {
			public void onItemStarted(String path, String name, byte[] hash, byte[] extra, long csize, long osize) {
			}

			public void onItemFinished(String path, String name, byte[] hash, byte[] extra, long csize, long osize) {
				received.add(new File(path, name).getPath());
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
