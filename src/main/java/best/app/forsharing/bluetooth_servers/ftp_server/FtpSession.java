package best.app.forsharing.bluetooth_servers.ftp_server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import best.app.forsharing.R;
import best.app.forsharing.Prefs;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;
import best.app.forsharing.bluetooth_servers.ItemListener;
import best.app.forsharing.bluetooth_servers.MexNotifyActivity;
import best.app.forsharing.bluetooth_servers.TransferItem;

import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.obex.HeaderSink;
import it.medieval.obex.HeaderSource;
import it.medieval.obex.ObexBytes;
import it.medieval.obex.ObexHeader;
import it.medieval.bluetooth.auth.AbstractAuthenticator;
import it.medieval.fs.core.FilePath;
import it.medieval.lib.io.MemoryBuffer;
import it.medieval.util.io.HexUtils;
import it.medieval.util.io.TimestampedFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Server side of one OBEX folder browsing connection. The working folder is kept relative to the
 * shared root, and at most one GET or PUT item is open at a time. Between items, transfer is null
 * and the direction is NONE.
 */
final class FtpSession extends AbstractAuthenticator {
	// Target UUID of the OBEX folder browsing service
	private static final byte[] serviceUuid = HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
	// Thread safe hashtable of access prompt requests
	private static final Hashtable<Integer, PromptResult> pendingPrompts = new Hashtable<Integer, PromptResult>();
	// The android context
	private final Context context;
	// The connection of this session
	private final ClientSocket device;
	// The relative base folder
	private final FilePath baseFolder;
	// The session preferences
	private final SharedPreferences prefs;
	// The notification manager
	private final NotificationManager notificationManager;
	// The transfer object item
	private TransferItem transfer;
	// The reference item listener
	private final ItemListener listener;
	// The read-only boolean
	private boolean readOnly; 

	/**
	 * baseFolder starts empty, so every session begins at the shared root. The preferences hold
	 * one int per remote address: 0x01 means allowed and 0x02 means read-only.
	 */
	public FtpSession(final Context context, final ClientSocket device, final InputStream in, final OutputStream out, final ItemListener listener) {
		super(in, out);

		this.context = context;
		this.device = device;

		this.baseFolder = new FilePath();
		this.listener = listener;
		
		WakeLockManager.init(context);
		this.prefs = context.getSharedPreferences("ftp_device_bank", Context.MODE_PRIVATE);
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Transfer local buffers to the OBEX stream (for GET commands).
	 * 
	 * @param output the HeaderSink stream to write to
	 * @param request true to add the name and length headers before the data
	 * @return the response code: 144 to continue, 160 on success, 208 on failure
	 */
	private final int transferData(final HeaderSink output, final boolean request) {
		int code;

		// A call with no prepared item, or after resetTransfer has closed the input, answers 208
		// instead of sending an empty body.
		if ((this.transfer == null) || (this.transfer.input == null))
			return 208;

		try {
			// Send starter headers
			if (request) {
				// Name header
				if (this.transfer.fileName != null)
					output.addStringHeader(1, this.transfer.fileName);

				// Length header
				if (this.transfer.compressedSize > 0)
					output.addIntHeader(195, (int) this.transfer.compressedSize);
			}
			// compressedSize here is the count of bytes still to send, and each packet subtracts
			// what it took.
			final long bytesAvailable = this.transfer.compressedSize, packetSize = output.getPacketSize();

			// End of body (73) is chosen only when the remaining bytes fit the packet size. For
			// example, 300 bytes left with a 4096 byte packet gives 73, while 10000 bytes left
			// gives 72.
			if ((bytesAvailable > 0) && (packetSize > 0)) {
				// Add stream data to the packet (the end of body header is used when the rest fits)
				final long processed = output.addStreamHeader(((bytesAvailable > 0) && (bytesAvailable <= packetSize)) ? 73 : 72, this.transfer.input);
				// Decrease bytes remaining
				this.transfer.compressedSize -= processed;

	    	    // Get additional data
				code = (this.transfer.compressedSize > 0) ? 144 : 160;
			// Zero bytes assertion
			} else {
				// With nothing left to send, the reply is 160 with no body header, so an empty
				// file ends in one packet.
				code = (bytesAvailable > 0) ? 144 : 160;
			}
		} catch (final Throwable t) {
			// Force kill transfer object
			resetTransfer();

			// The item is already closed here, so the caller's later resetTransfer finds nothing
			// to release.
			code = 208;
		}

		return code;
	}

	/**
	 * Retrieves an access prompt request.
	 *
	 * @param hid the request id
	 * @return the result, null if not found
	 */
	public static final PromptResult getPrompt(final int hid) {
		return pendingPrompts.get(hid);
	}

	/**
	 * Recursively deletes a File instance (either a folder or a file).
	 * 
	 * @param target the target File instance
	 * @throws Exception if deletion failed
	 */
	private final void deleteRecursive(final File target) throws Exception {
		// This recurses through deleteDirectory, children first, because a folder with content
		// cannot be deleted. The first failure throws and stops the walk, and entries deleted
		// before it stay deleted.
		if (target.isDirectory())
			deleteDirectory(target);
		else
			deleteFile(target);
	}

	/**
	 * Determines if a path exists on disk.
	 * 
	 * @param path the path
	 * @return true if exists, false otherwise
	 */
	private final boolean pathExists(final FilePath path) {
		return fileExists(path.toString());
	}

	/**
	 * Determines if a file exists on disk.
	 * 
	 * @param path the path of the file
	 * @return true if exists, false otherwise
	 */
	private final boolean fileExists(final String path) {
		try {
			// An error from exists(), such as a SecurityException, counts as a missing path.
			return new File(path).exists();
		} catch (final Throwable t) {
		}

		return false;
	}

	/**
	 * Determines if a name refers to a single entry of the current folder.
	 * 
	 * @param name the entry name
	 * @return true if the name has no separators and is not a parent reference, false otherwise
	 */
	private static boolean isPlainName(final String name) {
		// This refuses names like "../x", "a/b" or "a\b". An empty string passes.
		return (name.indexOf('/') < 0) && (name.indexOf('\\') < 0) && (!"..".equals(name));
	}

	/**
	 * Determines if an OBEX FTP session requested a folder listing.
	 * 
	 * @param bytes the raw header bytes
	 * @return true, if is a folder listing request; false, otherwise
	 */
	public static final boolean isFolderListing(final byte[] bytes) {
		// String.trim strips every char up to U+0020, including a trailing zero byte, so the type
		// followed by a NUL still matches. Null bytes give false. The bytes are decoded with the
		// platform default charset.
		final String s = (bytes != null) ? new String(bytes).trim() : null;
		return ((s != null) && "x-obex/folder-listing".equalsIgnoreCase(s));
	}

	/**
	 * Release transfer resources associated to current request (when cancelled or finished).
	 */
	private final void resetTransfer() {
		// Throw an end of item transfer event
		if ((this.listener != null) && (this.transfer != null) && (!isDirection(Direction.NONE))) {
			// Only items whose direction left NONE, which happens after preparation succeeded,
			// raise an event. This check must run before the direction is reset below.
			if (this.transfer.session == Direction.GET)
				this.listener.onItemStarted(this.transfer.path, this.transfer.fileName, this.transfer.typeBytes, this.transfer.timeBytes, this.transfer.compressedSize, this.transfer.originalSize);
			if (this.transfer.session == Direction.PUT)
				this.listener.onItemFinished(this.transfer.path, this.transfer.fileName, this.transfer.typeBytes, this.transfer.timeBytes, this.transfer.compressedSize, this.transfer.originalSize);
		}

		// Reset session direction flag
		setDirection(Direction.NONE);

		// Can we safely kill current transfer
		if (this.transfer != null) {
			// Close all streams (source and dest)
			if (this.transfer.input != null) {
				// Close errors are ignored. The field is cleared in finally, so a second reset
				// skips this stream.
				try {
					this.transfer.input.close();
				} catch (final Throwable t) {
				} finally {
					this.transfer.input = null;
				}
			}

			if (this.transfer.output != null) {
				try {
					// Flush first so buffered body bytes reach the file before the stream closes.
					this.transfer.output.flush();
					this.transfer.output.close();
				} catch (final Throwable t) {
				} finally {
					this.transfer.output = null;
				}
			}

			// Reset transfer object
			this.transfer = null;
		}
	}

	/**
	 * Deletes a folder and its content from disk (internal use).
	 * 
	 * @param dir the File instance to delete
	 * @throws Exception if deletion failed
	 */
	private final void deleteDirectory(final File dir) throws Exception {
		// Delete all inner children first
		for (final File entry : dir.listFiles())
			deleteRecursive(entry);

		// Proceed with self deletion
		if (!dir.delete())
			throw new Exception("Can't delete folder \"" + dir.toString() + "\".");
	}

	/**
	 * Deletes a File instance from disk (internal use).
	 * 
	 * @param file the File instance to delete
	 * @throws Exception if deletion failed
	 */
	private final void deleteFile(final File file) throws Exception {
		// Proceed with self deletion
		if (!file.delete())
			throw new Exception("Can't delete file \"" + file.toString() + "\".");
	}

	/**
	 * Creates the XML folder listing from current base directory.
	 * 
	 * @return true if folder listing was successfully generated, false otherwise
	 */
	private final boolean writeFolderListing() {
		try {
			// fileName, the optional entry name, is refused before any disk access when it is not
			// a plain name.
			if ((this.transfer.fileName != null) && (!isPlainName(this.transfer.fileName)))
				return false;
			// Create target file instance
			this.transfer.file = (this.transfer.fileName != null) ? new File(this.transfer.path, this.transfer.fileName) : new File(this.transfer.path);

			// Is a valid folder ?
			if ((!this.transfer.file.exists()) || (!this.transfer.file.isDirectory()))
				return false;

			// Render last modification timestamp
			this.transfer.timeBytes = ObexBytes.toTimestampBytes(System.currentTimeMillis());

			// Generate dynamic folder listing for this session
			final File[] entries = this.transfer.file.listFiles();
			final StringBuilder listing = new StringBuilder();

			// Generate file listing header
			listing.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			listing.append("<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\r\n");
			listing.append("<folder-listing version=\"1.0\">\r\n");

			// Generate "up directory" entry if not at root
			if (!this.baseFolder.isRoot())
				listing.append("<parent-folder />\r\n");

			// Add all other entries
			if (entries != null) {
				File entry;
				long lastModified;

				// Walk on all entries
				for (int i = 0, size = entries.length; i < size; i++) {
					entry = entries[i];

					// Generate entry type (either a folder or file)
					lastModified = entry.lastModified();
					listing.append((entry.isDirectory()) ? "  <folder" : "  <file");

					// Generate file information
					listing.append(" name=\"" + TextUtils.htmlEncode(entry.getName()) + "\"");
					listing.append(" size=\"" + Long.toString(entry.length()) + "\"");
					// File.lastModified returns 0 when the time is unknown, so the attribute is
					// left out in that case.
					if (lastModified != 0L)
						listing.append(" modified=\"" + ObexBytes.formatTimestamp(lastModified) + "\"");
					// "WD" needs both a writable entry and a session that is not read-only. A
					// writable file in a read-only session shows user-perm="R".
					listing.append(" user-perm=\"" + (entry.canRead() ? "R" : "") + ((!isReadOnly() && (entry.canWrite())) ? "WD" : "") + "\"");

					// Close tag
					listing.append(" />\r\n");
				}
			}

			// Generate footer
			listing.append("</folder-listing>");

			// Create an in memory stream of the UTF-8 listing
			final MemoryBuffer buffer = new MemoryBuffer();
			buffer.write(listing.toString().getBytes("UTF-8"));

			// Init values
			this.transfer.input = buffer.toInputStream();
			// The length is the UTF-8 byte count, not the character count, so non-ASCII names are
			// counted correctly.
			this.transfer.compressedSize = buffer.size();
			this.transfer.originalSize = this.transfer.compressedSize;

			return true;
		} catch (final Throwable t) {
		}

		return false;
	}

	/**
	 * Prepares the environment for a GET command.
	 * 
	 * @return true if environment was successfully prepared, false otherwise
	 */
	private final boolean prepareGet() {
		try {
			// A folder also passes exists(), but opening a FileInputStream on it throws. The
			// method then returns false, which handleGet answers with 196.
			if ((this.transfer.fileName != null) && (!isPlainName(this.transfer.fileName)))
				return false;
			// Create target file instance
			this.transfer.file = (this.transfer.fileName != null) ? new File(this.transfer.path, this.transfer.fileName) : new File(this.transfer.path);

			// Assure existence
			if (this.transfer.file.exists()) {
				 // Init vars
				this.transfer.compressedSize = this.transfer.file.length();
				// Both sizes start equal. compressedSize then counts down as transferData sends.
				this.transfer.originalSize = this.transfer.compressedSize;
				this.transfer.input = new FileInputStream(this.transfer.file);
				this.transfer.timeBytes = ObexBytes.toTimestampBytes(this.transfer.file.lastModified());
				
				return true;
			}
		} catch (final Throwable t) {
		}

		return false;
	}

	/**
	 * Prepares the environment for a PUT command.
	 * 
	 * @return true if environment was successfully prepared, false otherwise
	 */
	private final boolean preparePut() {
		// The name is required and must be plain. The file always lands in the current folder.
		try {
			// Filename MUST be defined
			if (this.transfer.fileName == null)
				throw new Exception("No name defined.");
			if (!isPlainName(this.transfer.fileName))
				throw new Exception("Invalid name.");

			// Open dest file
			this.transfer.path = currentFolder().toString();
			// The first increment makes i 0, so the plain name is tried first, then "(1) name",
			// "(2) name" and so on. For example, with "a.jpg" and "(1) a.jpg" present, the file
			// becomes "(2) a.jpg".
			for (int i = -1, size = Integer.MAX_VALUE; ++i < size; ) {
				final String name = (i <= 0) ? this.transfer.fileName : ("(" + Integer.toString(i) + ") " + this.transfer.fileName);

				// Create file instance
				this.transfer.file = new File(this.transfer.path, name);

				// Is file available ?
				if (!this.transfer.file.exists()) {
					// The chosen name is kept so the finish event reports the file actually
					// written.
					this.transfer.fileName = name;
					break;
				}
			}

			// Create output stream
			this.transfer.file.createNewFile();
			// The modification time from header 68, if the client sent one, is handed to the
			// stream.
			this.transfer.output = new TimestampedFileOutputStream(this.transfer.file, ObexBytes.parseTimestamp(this.transfer.timeBytes));

			// Init other vars
			this.transfer.compressedSize = 0;

			return true;
		} catch (final Throwable t) {
		}

		return false;
	}

	/**
	 * Return a snapshot representation of the current working directory.
	 * 
	 * @return the current working directory snapshot
	 */
	private final FilePath currentFolder() {
		// A new FilePath is built on every call, so callers may append to it or go up on it
		// without moving the working folder.
		final FilePath folder = new FilePath(FtpSettings.getSharedPath());
		folder.appendPathOf(this.baseFolder);
		return folder;
	}
	
	/**
	 * Determines if session is in read only mode, thus forbidding any form of write mode.
	 * 
	 * @return true, if is in read only mode; false otherwise
	 */
	private final boolean isReadOnly() {
		return this.readOnly;
	}

	@Override
	protected final int handleDisconnect(final HeaderSource input, final HeaderSink output) {
		// Release transfer resources associated to current request (when cancelled or finished)
		resetTransfer();

		// Any item left from an earlier connection is released before the base class answers.
		return super.handleDisconnect(input, output);
	}

	@Override
	protected final int handleGet(final HeaderSource input, final HeaderSink output, final boolean requestArrived) {
		boolean firstTime = false;

		// Check prerequisites
		if (!isConnected())
			return 192;
		// A GET arriving while a PUT is in progress, or while an item of another kind is held,
		// drops that item and answers 201.
		if ((isDirection(Direction.PUT)) || ((this.transfer != null) && (this.transfer.session != Direction.GET))) {
			resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)
			return 201;
		}

		// Are we at first call ?
		if (isDirection(Direction.NONE)) {
			// Get item object (kept between packets) and read all headers from input stream
			if (this.transfer == null)
				this.transfer = new TransferItem(Direction.GET);

			// Read all headers names and values
			try {
				// Headers may span several non-final packets. Each packet re-enters here with the
				// same item, and later values overwrite earlier ones. Null headers are skipped,
				// and a read error keeps whatever was parsed so far.
				ObexHeader header;
				while (input.hasMoreHeaders()) {
					if ((header = input.readHeader()) == null)
						continue;

					// Proceed with parsing
					switch (header.getId()) {
					// The name header
					case 1:
						this.transfer.fileName = header.readString();
						break;

					// Header bytes used to detect a folder listing request
					case 66:
						this.transfer.typeBytes = header.readBytes();
						break;
					}
				}
			} catch (final Throwable t) {
			}

			// Finalize packets if required
			if (!requestArrived)
				return 144;

			// Get bytes for requested item and start transferring data
			this.transfer.path = currentFolder().toString();
			if (isFolderListing(this.transfer.typeBytes)) {
				if (!writeFolderListing()) {
					resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)
					return 196;
				}
			} else {
				// Prepare file transfer
				if (!prepareGet()) {
					resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)
					return 196;
				}
			}

			// Signal first time mode and prepare output packet
			firstTime = true;
			// Once the direction is GET, later packets of this request skip header parsing and go
			// straight to transferData.
			setDirection(Direction.GET);
		}

		// Transfer existing streams to the output stream
		final int code = transferData(output, firstTime);
		// Every code other than 144 ends the item, including the final 160.
		if (code != 144)
			resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)

		return code;
	}

	@Override
	protected final int handleSetPath(final HeaderSource input, final HeaderSink output, final boolean parent, final boolean backup) {
		// Check prerequisites
		if (!isConnected())
			return 192;
		// SETPATH is refused with 201 while any item is open, and that item is dropped.
		if ((!isDirection(Direction.NONE)) || (this.transfer != null)) {
			resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)
			return 201;
		}

		// Read the folder name header
		String name = null;
		try {
			final ObexHeader header = awaitPacket(input, 1);
			if (header != null)
				name = header.readString();
		} catch (final Throwable t) {
			return 208;
		}

		// What should we do ?
		if ((!parent) && (!backup)) {
			// With neither flag set, an empty or missing name returns to the shared root.
			// Otherwise the named folder must already exist.
			if ((name != null) && (name.length() > 0)) {
				if (!isPlainName(name))
					return 193;

				// Check the next folder exists
				final FilePath nextFolder = currentFolder();
				// nextFolder is a copy; baseFolder moves only after the existence check passes.
				nextFolder.appendPath(name);
				if (!pathExists(nextFolder))
					return 196;

				// Move cwd
				this.baseFolder.appendPath(name);
			} else {
				// Move back to the root folder
				this.baseFolder.clear();
			}

			return 160;
		} else if ((parent) && (!backup)) {
			// Unauthorized to go back from the root
			if (this.baseFolder.isRoot())
				return 193;
			if ((name != null) && (!isPlainName(name)))
				return 193;

			// An optional name moves into a sibling folder; for example, from "a/b" with name "c"
			// the target is "a/c". The target is checked on a copy before the move.
			final FilePath nextFolder = currentFolder();
			nextFolder.goUp();
			if (name != null)
				nextFolder.appendPath(name);
			if (!pathExists(nextFolder))
				return 196;

			// Move cwd
			this.baseFolder.goUp();
			if (name != null)
				this.baseFolder.appendPath(name);

			return 160;
		} else if ((!parent) && (backup)) {
			// Creation is refused in read-only sessions and needs a non-empty plain name. A folder
			// that already exists is entered without error.
			if (isReadOnly()) // Read-Only mode
				return 195;
			if ((name == null) || (name.length() <= 0) || (!isPlainName(name)))
				return 193;

			// Try to create the missing directory entity
			final FilePath nextFolder = currentFolder();
			nextFolder.appendPath(name);

			// Proceed with folder creation
			try {
				final File nextFolderEntity = new File(nextFolder.toString());
				if ((!nextFolderEntity.exists()) && (!nextFolderEntity.mkdir()))
					return 193;
			} catch (final Throwable t) {
				return 208;
			}

			// Move cwd
			this.baseFolder.appendPath(name);

			return 160;
		} else {
			// Both flags set together is answered with 209.
			return 209;
		}
	}

	@Override
	protected final byte[] readConnectParams() {
		return serviceUuid;
	}

	@Override
	protected final int handleAbort(final HeaderSource input, final HeaderSink output) {
		// Check prerequisites
		if (!isConnected())
			return 192;

		// Release transfer resources associated to current request (when cancelled or finished)
		resetTransfer();

		return 160;
	}

	@Override
	protected final int handlePut(final HeaderSource input, final HeaderSink output, final boolean requestArrived) 	{
		// Check prerequisites
		if (!isConnected())
			return 192;
		// This follows the same rule as handleGet: a PUT during a GET drops the item and answers 201.
		if ((isDirection(Direction.GET)) || ((this.transfer != null) && (this.transfer.session != Direction.PUT))) {
			resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)
			return 201;
		}
		// Deletions also arrive as PUT, so read-only mode refuses them too.
		if (isReadOnly()) // Read-Only mode
			return 195;

		// Are we at first call ?
		if (isDirection(Direction.NONE)) {
			// Get item object (kept between packets) and read all headers from input stream
			if (this.transfer == null)
				this.transfer = new TransferItem(Direction.PUT);

			// Read all headers names and values
			try {
				ObexHeader header;
				while (input.hasMoreHeaders()) {
					if ((header = input.readHeader()) == null)
						continue;

					// Proceed with parsing
					switch (header.getId()) {
					// The name header
					case 1:
						this.transfer.fileName = header.readString();
						break;

					// Length of item data
					case 195:
						// originalSize comes from the client's Length header. compressedSize later
						// counts the bytes actually written.
						this.transfer.originalSize = header.readInt2();
						break;

					case 66:
						this.transfer.typeBytes = header.readBytes();
						break;

					// Last modified timestamp of this file
					case 68:
						this.transfer.timeBytes = header.readBytes();
						break;
					}
				}
			} catch (final Throwable t) {
			}
		}

		// A packet with body headers is a file transfer; a final packet with only
		// a name and no body headers is a deletion of that entry
		ObexHeader header;

		// Look for a body header
		try {
			// Body is looked up first, then end of body. Either one marks a packet of a file
			// transfer.
			header = awaitPacket(input, 72);
			if (header == null)
				header = awaitPacket(input, 73);
		} catch (final Throwable t) {
			// Release transfer resources associated to current request (when cancelled or finished)
			resetTransfer();
			return 208;
		}

		// Check operation configuration
		final boolean haveFileName = ((this.transfer != null) && (this.transfer.fileName != null) && (this.transfer.fileName.length() > 0));
		// The deletion path needs a final packet, a non-empty name and no body. A non-final packet
		// without a name gets 209. A non-final packet with a name but no body falls through and
		// opens the file.
		if ((header == null) && ((requestArrived) || (!haveFileName))) {
			// This is a removal operation
			if ((!requestArrived) || (!haveFileName))
				return 209;

			// Remove entry folder/file
			final FilePath targetPath = currentFolder();
			targetPath.appendPath(this.transfer.fileName);

			// Assure existence and proceed with deletion
			try {
				// The name is checked before any disk access.
				if (!isPlainName(this.transfer.fileName))
					return 193;

				// Check availability
				if (!pathExists(targetPath))
					return 196;

				// Delete target entry
				deleteRecursive(new File(targetPath.toString()));

				// Deletion completed successfully
				return 160;
			} catch (final Throwable t) {
			} finally {
				// Release transfer resources associated to current request (when cancelled or finished)
				resetTransfer();
			}

			// A deletion that throws answers 193. The finally block has already released the item
			// either way.
			return 193;
		}
		// Else is a 'file transfer' operation
		else {
			// Only the first packet of the transfer creates the file. Later packets find the
			// direction at PUT and append.
			if (isDirection(Direction.NONE)) {
				// Must be a new transfer request
				if (!preparePut()) {
					// Release transfer resources associated to current request (when cancelled or finished)
					resetTransfer();
					return 208;
				}

				setDirection(Direction.PUT);
			}

			// Write the header data directly to the output file
			if (header != null) {
				// compressedSize grows by each written header's length.
				try {
					// Write header to the output stream
					header.writeTo(this.transfer.output);

					// Increase compressed size
					this.transfer.compressedSize += header.getLength();
				} catch (final Throwable t) {
					// Release transfer resources associated to current request (when cancelled or finished)
					resetTransfer();
					return 208;
				}
			}

			// Proceed
			if (requestArrived)
				resetTransfer(); // Release transfer resources associated to current request (when cancelled or finished)

			// The final packet closes the file and raises the finish event through resetTransfer
			// before 160 is returned.
			return requestArrived ? 160 : 144;
		}
	}

	@Override
	protected final boolean verifyKey(final byte[] key) {
		// Prompt user for permissions for establishing this session ?
		if (Prefs.isFtpPrompt()) {
			// Acquire mac and user friendly information
			String addr = null, name = null;

			// Extract sender information
			try {
				// A lookup failure leaves addr or name null. With a null addr, nothing is read
				// from or saved to the preferences, so that device is prompted every time.
				final String mac = addr = this.device.getRemoteAddress();
				name = BluetoothLibrary.getAdapter().getRemoteDevice(mac).readRemoteName(true);
			} catch (final Throwable t) {
			}

			// Have preferences ?
			int flags = -1;
			if (addr != null)
				flags = this.prefs.getInt(addr, -1);

			// Have registered device?
			if (flags != -1) {
				// Stored flags: 1 means allowed, 3 means allowed read-only, and 0 or 2 means
				// denied. -1 means no stored choice. readOnly is only ever switched on, never back
				// off.
				if ((flags & 0x02) == 0x02)
					this.readOnly = true;
				// Already registered, access just granted or denied
				return ((flags & 0x01) == 0x01);
			} else {
				// Unknown device, prompt for permissions first!
				final String text = (addr != null) && (name != null) ? (name + " (" + addr + ")") : (((addr != null) ? addr : ResourceHelper.getString(R.string.common_unknown)));

				// Acquire transaction id
				final PromptResult result = new PromptResult(this);
				// The prompt activity looks this result up through getPrompt with this id. The
				// same id is used as the notification id.
				final int hid = result.hashCode();
				pendingPrompts.put(hid, result);

				// Prepare activity launcher
				final Intent intent = new Intent(this.context, FTP_ActivityPrompt.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ftp_server_hid", hid);
				intent.putExtra("ftp_device_mac", addr);
				final PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// Show a notification
				final Notification notification = MexNotifyActivity.newBuilder(this.context).setContentIntent(pendingIntent).setSmallIcon(R.drawable.notify_ftp).setTicker(ResourceHelper.getString(R.string.prompt_ftp_title)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(text).setContentText(ResourceHelper.getString(R.string.prompt_xxx_alert)).build();
				this.notificationManager.notify(hid, notification);

				WakeLockManager.acquireBriefly();
				// This blocks the connection thread for up to 30 s. The outcome is whatever the
				// result holds when the wait returns.
				result.waitFor(30000L); // Wait for user decision (30 seconds!)

				// Close notification
				this.notificationManager.cancel(hid);

				// Cleanup
				pendingPrompts.remove(hid);

				// Specify read mode
				if (result.isReadOnly())
					this.readOnly = true;

				// Remember session
				if ((addr != null) && (result.isRemember())) {
					try {
						final SharedPreferences.Editor editor = this.prefs.edit();
						// The saved value uses the same bits read above.
						editor.putInt(addr, (result.isAllowed() ? 1 : 0) | (result.isReadOnly() ? 2 : 0));
						editor.commit();
					} catch (final Throwable t) {
					}
				}

				// Throw event
				return result.isAllowed();
			}
		} else {
			// With prompting off, the base authenticator decides.
			return super.verifyKey(key);
		}
	}
}
