/*
 * Asks the user how to resolve a name clash described by a ConflictPrompt and sends the answer
 * back through conflict.answer. The constructor fills a source column and a destination column
 * with type, name, location, date and size. show() builds a non-cancelable dialog offering rename,
 * skip and overwrite or merge, then disables the overwrite button unless both entries are of the
 * same kind, and takes a brief wake lock. Tapping any detail field opens a popup with its full
 * text and a copy-to-clipboard button.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsSource;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.obex.phonebook.ObexFileSystem;
import it.medieval.obex.phonebook.ObexPushProvider;
import it.medieval.obex.phonebook.PhonebookProvider;
import it.medieval.a.e.virtual.VirtualFileSystem;
import it.medieval.a.transfer.ConflictPrompt;

import java.text.DateFormat;
import java.util.Date;

public final class FileCollisionDialog implements DialogInterface.OnClickListener, View.OnClickListener {

	/**
	 * Answered once from whichever button closes the dialog; setCancelable(false) keeps the back
	 * key from closing it unanswered.
	 */
	private final ConflictPrompt conflict;
	
	private final View view;
	/**
	 * Its state is passed as the second argument to every answer.
	 */
	private final CheckBox rememberCheck;
	
	private FileCollisionDialog(
			final Context context, 
			final ConflictPrompt conflict) {
		
		TextView srcHead;
		TextView srcName;
		TextView srcPath;
		TextView srcDate;
		TextView srcSize;
		
		TextView dstHead;
		TextView dstName;
		TextView dstPath;
		TextView dstDate;
		TextView dstSize;
		String type;
		
		this.view = 
			((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.collision_dialog, null);
		
		this.conflict = conflict;
		
		// src names the entry being copied and dst the one already there. Either may be null,
		// leaving that side blank.
		final FsEntry src = conflict.copied;
		final FsEntry dst = conflict.existing;
		
		rememberCheck = (CheckBox) view.findViewById(R.id.dialog_collision_id_remember);
		
		srcHead = (TextView) view.findViewById(R.id.dialog_collision_id_src_head);
		srcName = (TextView) view.findViewById(R.id.dialog_collision_id_src_name);
		srcPath = (TextView) view.findViewById(R.id.dialog_collision_id_src_path);
		srcDate = (TextView) view.findViewById(R.id.dialog_collision_id_src_date);
		srcSize = (TextView) view.findViewById(R.id.dialog_collision_id_src_size);
		
		dstHead = (TextView) view.findViewById(R.id.dialog_collision_id_dst_head);
		dstName = (TextView) view.findViewById(R.id.dialog_collision_id_dst_name);
		dstPath = (TextView) view.findViewById(R.id.dialog_collision_id_dst_path);
		dstDate = (TextView) view.findViewById(R.id.dialog_collision_id_dst_date);
		dstSize = (TextView) view.findViewById(R.id.dialog_collision_id_dst_size);
		
		// Each detail field opens the onClick(View) popup, which takes its title from the field's
		// tag.
		srcName.setOnClickListener(this);
		srcPath.setOnClickListener(this);
		srcDate.setOnClickListener(this);
		srcSize.setOnClickListener(this);
		
		dstName.setOnClickListener(this);
		dstPath.setOnClickListener(this);
		dstDate.setOnClickListener(this);
		dstSize.setOnClickListener(this);
		
		// Fill
		
		if (src != null) {
			
			// isFile chooses between the file and path type strings.
			type = ResourceHelper.getString(
					src.isFile() ? R.string.file_info_type_file : R.string.file_info_type_path);
			
			// The header string receives the localized type through String.format.
			srcHead.setText(
					String.format(
							ResourceHelper.getString(R.string.dialog_coll_srchead), 
							type));
			
			srcName.setText(
					src.getName());
			
			srcPath.setText(
					describeSource(src));
			
			srcDate.setText(
					formatDate(src));
			
			srcSize.setText(
					formatSize(src));
		}
		
		if (dst != null) {
			
			type = ResourceHelper.getString(
					dst.isFile() ? R.string.file_info_type_file : R.string.file_info_type_path);
			
			dstHead.setText(
					String.format(
							ResourceHelper.getString(R.string.dialog_coll_dsthead), 
							type));
			
			dstName.setText(
					dst.getName());
			
			dstPath.setText(
					describeSource(dst));
			
			dstDate.setText(
					formatDate(dst));
			
			dstSize.setText(
					formatSize(dst));
		}
	}
	
	/**
	 * Below 1024 only the byte count is shown; otherwise the scaled size comes first with the
	 * exact bytes in brackets, e.g. 2048 gives formatSize(2048) followed by formatBytes(2048) in
	 * brackets.
	 */
	private static final String formatSizeInfo(final long size) {
		
		if (size < 1024) {
			
			return FileUtils.formatBytes(size);
		}
		else {
			
			return 	FileUtils.formatSize(size) + 
						" (" + FileUtils.formatBytes(size) + ")";
					}
	}
	
	/**
	 * Adds a prefix to the plain path by the kind of source. A virtual file system gets the
	 * path_search text formatted with 1, an archive gets its archive's base name in angle
	 * brackets, and the OBEX and phonebook providers get "<bluetooth>". Any other source returns
	 * the path unchanged. Example: an archive named "dir/a.zip" and path "/x" give "<a.zip>/x".
	 */
	private static final String describeSource(final FsEntry entry) {

		final FsSource source;
		String base;
		
		source = entry.getSource();
		base = entry.copyPath().toString();
		
		if (source instanceof VirtualFileSystem) {
			
			return String.format(ResourceHelper.getString(R.string.path_search), 1) + base;
		}
		else if (source instanceof ArchiveProvider) {
			
			base = "<" + baseName(((ArchiveProvider)source).getArchiveName()) + ">" + base;
		}
		else if (	source instanceof ObexFileSystem ||
						source instanceof ObexPushProvider ||
						source instanceof PhonebookProvider) {
			
			base = "<bluetooth>" + base;
		}
		
		return base;
	}
	
	/**
	 * null becomes "", a name without '/' is returned as is, and "dir/a.zip" gives "a.zip"; a
	 * trailing slash leaves "".
	 */
	private static final String baseName(final String path) {
		
		String result = path;
		final int last;
		
		if (result == null) {
			
			result = "";
		}
		else if ((last = result.lastIndexOf('/')) != -1) {
			
			result = result.substring(last + 1);
		}
		
		return result;
	}
	
	/**
	 * Runs after show() so the button exists; errors are swallowed, which leaves the button
	 * enabled.
	 */
	private final synchronized void updateMergeButton(final Dialog dialog) {
		
		try {
			if (dialog != null) {
		
				final FsEntry src = conflict.copied;
				final FsEntry dst = conflict.existing;
				final Button merge;
				
				// button2 is the negative (merge/overwrite) button. It is enabled only when both
				// entries exist and agree on isFile and isDirectory.
				if ((merge = (Button) dialog.findViewById(android.R.id.button2)) != null) {
						
					merge.setEnabled(
							src != null && 
							dst != null && 
							src.isFile() == dst.isFile() &&
							src.isDirectory() == dst.isDirectory());
				}
			}
		}
		catch (Throwable ex) {
			
			// ignore
		}
	}
	
	public static final void show(
			final Context context, 
			final ConflictPrompt conflict) {
		
		final FileCollisionDialog dialog;
		final AlertDialog.Builder builder;
		final AlertDialog shown;
		
		dialog = new FileCollisionDialog(context, conflict);
	
		builder = new AlertDialog.Builder(context);
		
		// Labelled merge for an existing directory and overwrite otherwise. Both labels answer
		// OVERWRITE.
		builder.setNegativeButton(
				(conflict.existing != null && conflict.existing.isDirectory()) ? 
				R.string.dialog_coll_btn_merge : R.string.dialog_coll_btn_overwrite, dialog);
		
		builder.setPositiveButton(
				R.string.dialog_coll_btn_rename, dialog);
		
		builder.setNeutralButton(
				R.string.dialog_coll_btn_skip, dialog);
		
		builder.setTitle(R.string.dialog_coll_title);
		builder.setIcon(R.drawable.mbox_warn);
		builder.setCancelable(false);
		builder.setView(dialog.view);
		
		shown = builder.create();
		shown.show();
		
		dialog.updateMergeButton(shown);
		
		// init must precede acquireBriefly and receives the dialog's context.
		WakeLockManager.init(context);
		WakeLockManager.acquireBriefly();
	}

	/**
	 * A failing getLastModified leaves 0, and any non-positive time is shown as the unknown
	 * string.
	 */
	private static final String formatDate(final FsEntry entry) {
		
		long date = 0L;
		
		try {
			date = entry.getLastModified();
		}
		catch (Throwable ex) {
			
			// ignore
		}
		
		return date > 0 ? 
				DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(date)) : 
				ResourceHelper.getString(R.string.common_unknown);
	}
	
	/**
	 * -1 marks an unknown size: it stays when getSize throws, and a directory reporting 0 is
	 * mapped to it too, while a file of size 0 still shows a byte count.
	 */
	private static final String formatSize(final FsEntry entry) {
		
		long size = -1L;
		
		try {
			size = entry.getSize();
		}
		catch (Throwable ex) {
			
			// Ignore
		}
		
		// Size of 0 for a folder means no explicit information
		
		if (size == 0 && entry.isDirectory()) {
			
			size = -1L;
		}
		
		return
			size >= 0 ? 
				formatSizeInfo(size) : 
				ResourceHelper.getString(R.string.common_unknown);
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		
		// No default branch: any other value leaves the conflict unanswered.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: 
				conflict.answer(
						ConflictPrompt.ConflictAction.RENAME, rememberCheck.isChecked());
				break;
			
			case DialogInterface.BUTTON_NEUTRAL: 
				conflict.answer(
						ConflictPrompt.ConflictAction.SKIP, rememberCheck.isChecked());
				break;
			
			case DialogInterface.BUTTON_NEGATIVE: 
				conflict.answer(ConflictPrompt.ConflictAction.OVERWRITE, rememberCheck.isChecked());
				break;
		}
	}

	/**
	 * Builds a popup showing the tapped field's full text, titled by its tag cast to String. A tag
	 * that is not a String fails the cast, and that error is swallowed with the rest. The
	 * clipboard action runs later, outside this try, and copies the text as shown at click time.
	 */
	@Override
	public final void onClick(final View clicked) {
		
		try {
			if (clicked instanceof TextView) {
				
				final TextView textView = (TextView)clicked;
				final AlertDialog.Builder builder;
				
				builder = new AlertDialog.Builder(textView.getContext());
				
				builder.setNegativeButton(R.string.common_cancel, null);
				builder.setPositiveButton(
						R.string.common_clipboard, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public final void onClick(
									final DialogInterface dialog, 
									final int which) {
							
								final ClipboardManager service;
								
								service = 
									(ClipboardManager) 
										textView.getContext().getSystemService(
											Context.CLIPBOARD_SERVICE);
								
								service.setText(textView.getText());
							}
						}
				);
				
				builder.setTitle((String) clicked.getTag());
				builder.setMessage(textView.getText());
				builder.setIcon(R.drawable.mbox_info);
				
				builder.show();
			}
		}
		catch (Throwable ex) {
			
			// Ignore
		}
	}
}
