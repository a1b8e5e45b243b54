package it.medieval.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * TimestampedFileOutputStream
 * 
 */
public final class TimestampedFileOutputStream extends FileOutputStream {

	/**
	 * Constructor.
	 * 
	 * @param f
	 *            the File
	 * @param timestamp
	 *            the optional timestamp
	 * @throws FileNotFoundException
	 *             on instantiation error
	 */
	public TimestampedFileOutputStream(File f, long timestamp) throws FileNotFoundException {
		super(f);
		this.file = f;
		this.lastModified = timestamp;
	}

	/**
	 * The file.
	 */
	private final File file;

	/**
	 * The timestamp.
	 */
	private final long lastModified;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public final void close() throws IOException {
		try {
			// The timestamp is applied in finally, after the close. It is set even if close
			// throws, and no write through this stream follows it.
			super.close();
		} finally {
			// Set the last modification time..
			if (this.lastModified > 0) {
				// Zero or negative keeps the time the system set. Failures here are ignored,
				// including a false return from setLastModified, so they cannot mask the close
				// outcome.
				try {
					this.file.setLastModified(this.lastModified);
				} catch (Throwable thr) {
					// Ignore..
				}
			}
		}
	}
}
