/*
 * Builds a property sheet for one file-system entry and fills in values that a running checksum
 * task reports later. The constructor reads the entry, flags and archive header from a
 * ChecksumTask and fills the fields it can compute at once. It reveals only the rows that apply:
 * real name or path for delegating items, archive details for archive entries, and size progress
 * or hashes depending on folder or file. It stores the archive auth mode, expected CRC and
 * tar/non-tar flag for update(), which fills sizes, item counts and hashes, colours CRC and auth
 * comparisons, and hides the spinners on the final report. Tapping any value opens a popup that
 * can copy it to the clipboard.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.tar.TarEntryInfo;
import it.medieval.archive.zip.ZipArchiveEntry;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.archive.ArchiveEntry;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.a.e.virtual.DelegatingItem;
import it.medieval.a.transfer.ChecksumTask;
import it.medieval.a.transfer.Task;
import it.medieval.a.transfer.TransferSpec;
import it.medieval.util.io.HexUtils;

import java.text.DateFormat;
import java.util.Date;

public final class FileInfoDialog extends NotifyingDialog implements View.OnClickListener {
  /**
   * Null when the task is not a ChecksumTask, in which case the constructor leaves every field
   * empty.
   */
  private final FsEntry entry;
  /**
   * True only for files of a ChecksumTask. It controls the MIME row, the hash rows and the hash
   * branch of update().
   */
  private final boolean showHashes;
  private final boolean isContainer;
  /**
   * The ZIP header's authMode, or 0 when there is none. A non-zero value shows the auth row, 1 or
   * 2 enables auth colouring, and 2 turns off CRC colouring.
   */
  private final int archiveType;
  /**
   * True for any archive header that is not a TarEntryInfo. When false, the expected-CRC row shows
   * undefined and the CRC is never coloured.
   */
  private final boolean nameMatches;
  /**
   * Hex form of the archive header's CRC, compared with the computed CRC-32 in update().
   */
  private final String expectedHash;
  //
  // UI
  //
  private final TextView rnameText;
  private final TextView rpathText;
  private final TextView nameText;
  private final TextView pathText;
  private final TextView archiveText;
  private final TextView typeText;
  private final TextView mimeText;
  private final TextView dateText;
  private final TextView sizeText;
  private final TextView checkText;
  private final TextView archiveSizeText;
  private final TextView archiveRatioText;
  private final TextView archiveCommentText;
  private final TextView hiddenText;
  private final TextView readableText;
  private final TextView writableText;
  private final TextView deletableText;
  private final TextView containsText;
  private final ProgressBar sizeBar;
  private final ProgressBar md5Bar;
  private final TextView md5Text;
  private final ProgressBar sha1Bar;
  private final TextView sha1Text;
  private final ProgressBar authBar;
  private final TextView authText;
  private final ProgressBar crc32Bar;
  private final TextView crc32Text;
  
  public FileInfoDialog(Context context, DialogInterface.OnClickListener clickListener, Task task) {
    super(context, clickListener);
    
    // A task of any other type gives a null entry and both flags false.
    entry = (task instanceof ChecksumTask) ? ((ChecksumTask)task).item : null;
    showHashes = (task instanceof ChecksumTask) ? ((ChecksumTask)task).isFile : false;
    isContainer = (task instanceof ChecksumTask) ? ((ChecksumTask)task).isFolder : false;
    
    final View mainView = inflateView(R.layout.file_info);
    builder.setTitle(R.string.context_both_info);
    builder.setIcon(FileIcons.getEntryIcon(entry));
    
    rnameText = (TextView)mainView.findViewById(R.id.file_info_id_rname);
    nameText = (TextView)mainView.findViewById(R.id.file_info_id_name);
    rpathText = (TextView)mainView.findViewById(R.id.file_info_id_rpath);
    pathText = (TextView)mainView.findViewById(R.id.file_info_id_path);
    archiveText = (TextView)mainView.findViewById(R.id.file_info_id_archive);
    typeText = (TextView)mainView.findViewById(R.id.file_info_id_type);
    mimeText = (TextView)mainView.findViewById(R.id.file_info_id_mime);
    dateText = (TextView)mainView.findViewById(R.id.file_info_id_date);
    sizeBar = (ProgressBar)mainView.findViewById(R.id.file_info_id_size_w8);
    sizeText = (TextView)mainView.findViewById(R.id.file_info_id_size);
    checkText = (TextView)mainView.findViewById(R.id.file_info_id_acheck);
    archiveSizeText = (TextView)mainView.findViewById(R.id.file_info_id_asize);
    archiveRatioText = (TextView)mainView.findViewById(R.id.file_info_id_aratio);
    archiveCommentText = (TextView)mainView.findViewById(R.id.file_info_id_acomm);
    hiddenText = (TextView)mainView.findViewById(R.id.file_info_id_hidden);
    readableText = (TextView)mainView.findViewById(R.id.file_info_id_readable);
    writableText = (TextView)mainView.findViewById(R.id.file_info_id_writable);
    deletableText = (TextView)mainView.findViewById(R.id.file_info_id_deletable);
    containsText = (TextView)mainView.findViewById(R.id.file_info_id_contains);
    md5Bar = (ProgressBar)mainView.findViewById(R.id.file_info_id_md5_w8);
    md5Text = (TextView)mainView.findViewById(R.id.file_info_id_md5);
    sha1Bar = (ProgressBar)mainView.findViewById(R.id.file_info_id_sha1_w8);
    sha1Text = (TextView)mainView.findViewById(R.id.file_info_id_sha1);
    authBar = (ProgressBar)mainView.findViewById(R.id.file_info_id_auth_w8);
    authText = (TextView)mainView.findViewById(R.id.file_info_id_auth);
    crc32Bar = (ProgressBar)mainView.findViewById(R.id.file_info_id_crc32_w8);
    crc32Text = (TextView)mainView.findViewById(R.id.file_info_id_crc32);
    
    // Every value view shares onClick(View), which opens the copy popup for that view's text.
    rnameText.setOnClickListener(this);
    nameText.setOnClickListener(this);
    rpathText.setOnClickListener(this);
    pathText.setOnClickListener(this);
    archiveText.setOnClickListener(this);
    typeText.setOnClickListener(this);
    mimeText.setOnClickListener(this);
    dateText.setOnClickListener(this);
    sizeText.setOnClickListener(this);
    checkText.setOnClickListener(this);
    archiveSizeText.setOnClickListener(this);
    archiveRatioText.setOnClickListener(this);
    archiveCommentText.setOnClickListener(this);
    hiddenText.setOnClickListener(this);
    readableText.setOnClickListener(this);
    writableText.setOnClickListener(this);
    deletableText.setOnClickListener(this);
    containsText.setOnClickListener(this);
    md5Text.setOnClickListener(this);
    sha1Text.setOnClickListener(this);
    authText.setOnClickListener(this);
    crc32Text.setOnClickListener(this);
    //
    // Set the fields in the dialog
    //
    boolean isSameName = false; int archiveTypeObtained = 0; String checkSumCheck = null;
    
    if (entry != null) {
      // For a delegating item, getSelf() gives the underlying entry. Its path and name rows appear
      // only when they differ from the wrapper's.
      if (entry instanceof DelegatingItem) {
        final FsEntry realEntry = entry.getSelf();
        
        if (!realEntry.copyPath().equals(entry.copyPath())) {
          rpathText.setText(realEntry.copyPath().toString());
          mainView.findViewById(R.id.file_info_id_rpath_row).setVisibility(View.VISIBLE);
        }
        if (!realEntry.getName().equals(entry.getName())) {
          rnameText.setText(realEntry.getName());
          mainView.findViewById(R.id.file_info_id_rname_row).setVisibility(View.VISIBLE);
        }
      }
      
      // Tested on getSelf(), so an archive entry reached through a delegating wrapper still gets
      // the archive rows.
      if (entry.getSelf() instanceof ArchiveEntry) {
        final ArchiveEntry ae = (ArchiveEntry)entry.getSelf();
        mainView.findViewById(R.id.file_info_id_archive_row).setVisibility(View.VISIBLE);
        archiveText.setText(((ArchiveProvider)ae.getSource()).getArchiveName());
        final EntryInfo ei = ae.getHeader();
        
        if (ei != null) {
          if (ei instanceof ZipArchiveEntry) { archiveTypeObtained = ((ZipArchiveEntry)ei).authMode; }
          // Tar headers leave isSameName false, so their CRC is neither shown as expected nor
          // compared.
          if (!(ei instanceof TarEntryInfo)) { isSameName = true; }
          
          checkSumCheck = HexUtils.toHex(ei.crc);
          if (!isSameName || checkSumCheck == null) { checkText.setText(R.string.common_undefined); } else { checkText.setText(checkSumCheck); }
          
          archiveSizeText.setText(formatSize(ei.packedSize));
          // Called as (packed, uncompressed); see formatRatio for the arithmetic.
          archiveRatioText.setText(formatRatio(ei.packedSize, ei.size));
          
          if (ei.comment != null) {
            archiveCommentText.setText(ei.comment);
          } else {
            archiveCommentText.setText(R.string.common_undefined);
          }
          
          mainView.findViewById(R.id.file_info_id_acheck_row).setVisibility(View.VISIBLE);
          mainView.findViewById(R.id.file_info_id_asize_row).setVisibility(View.VISIBLE);
          mainView.findViewById(R.id.file_info_id_aratio_row).setVisibility(View.VISIBLE);
          mainView.findViewById(R.id.file_info_id_acomm_row).setVisibility(View.VISIBLE);
        }
      }
      
      // MIME type only makes sense for files, so the row is hidden otherwise.
      if (!showHashes) {
        mainView.findViewById(R.id.file_info_id_mime_row).setVisibility(View.GONE);
      }
      
      // This local shadows the sizeText field, which is why the view is reached through
      // this.sizeText below. It stays "unknown" if getSize throws or returns a negative value.
      String sizeText = ResourceHelper.getString(R.string.common_unknown); long size = 0;
      
      try {
        // A folder's size is unknown until update() reports it, so the spinner and the contains
        // row are shown instead and size stays 0.
        if (isContainer) {
          this.sizeBar.setVisibility(View.VISIBLE);
          mainView.findViewById(R.id.file_info_id_contains_row).setVisibility(View.VISIBLE);
        } else {
          size = entry.getSize();
          if (size >= 0) { sizeText = formatSize(size); }
        }
      } catch (final Throwable ignored) { }
      
      if (this.showHashes) {
        try {
          if (size >= 0) {
            // The bar's maximum counts 256-byte units, e.g. a 1 MiB file gives 1048576 >>> 8 =
            // 4096. An unknown negative size makes the bar indeterminate.
            this.md5Bar.setMax((int)(size >>> 8));
          } else {
            this.md5Bar.setIndeterminate(true);
          }
          
          mainView.findViewById(R.id.file_info_id_md5_row).setVisibility(View.VISIBLE);
          mainView.findViewById(R.id.file_info_id_sha1_row).setVisibility(View.VISIBLE);
          mainView.findViewById(R.id.file_info_id_crc32_row).setVisibility(View.VISIBLE);
          
          // The auth row is shown only for ZIP entries with a non-zero auth mode.
          if (archiveTypeObtained != 0) {
            mainView.findViewById(R.id.file_info_id_auth_row).setVisibility(View.VISIBLE);
          }
        } catch (final Throwable ignored) { }
      }
      
      this.nameText.setText(entry.getName());
      this.pathText.setText(entry.copyPath().toString());
      this.typeText.setText(describeType(entry));
      
      if (this.showHashes) { this.mimeText.setText(mimeTypeOf(entry)); }
      this.dateText.setText(formatDate(entry));
      
      this.sizeText.setText(sizeText);
      
      if (this.isContainer) {
        this.containsText.setText(R.string.common_unknown);
      }
      
      if (this.showHashes) {
        // Placeholders until update() delivers the final report.
        this.md5Text.setText(R.string.common_unknown);
        this.sha1Text.setText(R.string.common_unknown);
        this.crc32Text.setText(R.string.common_unknown);
        
        if (archiveTypeObtained != 0) {
          this.authText.setText(R.string.common_unknown);
        }
      }
      
      this.hiddenText.setText(entry.isHidden() ? R.string.common_yes : R.string.common_no);
      this.readableText.setText(entry.canRead() ? R.string.common_yes : R.string.common_no);
      this.writableText.setText(entry.canWrite() ? R.string.common_yes : R.string.common_no);
      this.deletableText.setText(entry.canDelete() ? R.string.common_yes : R.string.common_no);
    }
    //
    // Status resume
    //
    this.nameMatches = isSameName;
    this.expectedHash = checkSumCheck;
    this.archiveType = archiveTypeObtained;
  }
  
  /**
   * The popup title comes from the view's tag and must be a String. Any failure, including a bad
   * cast, is swallowed and no popup appears.
   */
  @Override public final void onClick(View view) {
    if (view instanceof TextView) {
      final TextView textView = (TextView)view;
      
      try {
        final AlertDialog.Builder builder = new AlertDialog.Builder(textView.getContext());
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.common_clipboard, new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {
            ((ClipboardManager)textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(textView.getText());
          }
        });
        builder.setTitle((String)view.getTag());
        builder.setMessage(textView.getText());
        builder.setIcon(R.drawable.mbox_info);
        builder.show();
      } catch (final Throwable ignored) { }
    }
  }
  
  /**
   * Does nothing once dismissed. A non-null spec.label marks the final report, and null means the
   * task is still running.
   */
  @Override public final void update(TransferSpec spec) {
    // For folders, toSize packs two 32-bit counts and fromSize holds the total bytes. Each report
    // refreshes them, and the spinner goes away on the final one.
    if (!this.isDismissed()) {
      if (this.isContainer) {
        final long files = spec.toSize; long size = spec.fromSize;
        this.sizeText.setText(formatSize(size));
        // The high and low halves fill the mask's two numbers, e.g. toSize = (3L << 32) | 12
        // passes 3 then 12.
        this.containsText.setText(String.format(ResourceHelper.getString(R.string.file_info_contains_mask), (int)((files >>> 32) & 0xFFFFFFFF), (int)((files >>> 00) & 0xFFFFFFFF)));
        if (spec.label != null) { this.sizeBar.setVisibility(View.GONE); }
      } else if (this.showHashes) {
        if (spec.label != null) {
          // A label of "none" takes the else branch and shows every hash as undefined.
          if (!spec.label.equals("none")) {
            String sha1;
            // The SHA-1 text is the path string of spec.fromDir, or empty when it is null.
            if (spec.fromDir != null) {
              sha1 = spec.fromDir.getPath();
            } else {
              sha1 = "";
            }
            
            final String crcAll = spec.toName.toString();
            final String md5All = spec.fromName.toString();
            
            // toName carries CRC lines and fromName carries MD5 lines. Line one is the file's own
            // value, and line two is read only for archives with auth. For example, fromName
            // "abc\ndef" gives md5 "abc" and, with a non-zero archiveType, md5Extra "def".
            final String[] crcLines = crcAll.split("\n");
            final String[] md5Lines = md5All.split("\n");
            
            if (sha1 == null || sha1.length() <= 0) { sha1 = ""; }
            final String crc32; if (crcLines.length > 0) { crc32 = crcLines[0]; } else { crc32 = ""; }
            final String md5 = md5Lines.length > 0 ? md5Lines[0] : "";
            final String crcExtra = crcLines.length > 1 && this.archiveType != 0 ? crcLines[1] : "";
            final String md5Extra; if (md5Lines.length > 1 && this.archiveType != 0) { md5Extra = md5Lines[1]; } else { md5Extra = ""; }
            
            this.md5Text.setText(md5);
            this.sha1Text.setText(sha1);
            this.crc32Text.setText(crc32);
            
            if (this.archiveType != 0) {
              this.authText.setText(md5Extra);
            }
            
            // Colours the CRC green when it matches the header value (ignoring case) and red
            // otherwise. This happens only when the archive rows are visible, the header is not
            // tar, a CRC is known, and the auth mode is not 2.
            if (this.checkText.isShown() && this.nameMatches && this.expectedHash != null && this.archiveType != 2) {
              final int color = this.expectedHash.equalsIgnoreCase(crc32) ? Color.GREEN : Color.RED;
              this.crc32Text.setTypeface(this.crc32Text.getTypeface(), Typeface.BOLD);
              this.crc32Text.setTextColor(color);
            }
            
            // Auth colouring compares the second CRC line with the second MD5 line, only for auth
            // modes 1 and 2.
            if (this.checkText.isShown() && (this.archiveType == 1 || this.archiveType == 2)) {
              final int color = crcExtra.equalsIgnoreCase(md5Extra) ? Color.GREEN : Color.RED;
              this.authText.setTypeface(this.authText.getTypeface(), Typeface.BOLD);
              this.authText.setTextColor(color);
            }
          } else {
            this.md5Text.setText(R.string.common_undefined);
            this.sha1Text.setText(R.string.common_undefined);
            this.crc32Text.setText(R.string.common_undefined);
            
            if (this.archiveType != 0) {
              this.authText.setText(R.string.common_unknown);
            }
          }
          
          // Any final report, whether or not hashes are available, swaps the spinners for the text
          // values.
          this.md5Bar.setVisibility(View.GONE);
          this.sha1Bar.setVisibility(View.GONE);
          this.crc32Bar.setVisibility(View.GONE);
          
          this.md5Text.setVisibility(View.VISIBLE);
          this.sha1Text.setVisibility(View.VISIBLE);
          this.crc32Text.setVisibility(View.VISIBLE);
          
          if (this.archiveType != 0) {
            this.authBar.setVisibility(View.GONE);
            this.authText.setVisibility(View.VISIBLE);
          }
        } else {
          // spec.fromSize is truncated to int here.
          this.md5Bar.setProgress((int)spec.fromSize);
        }
      }
    }
  }
  
  /**
   * Values under 1024 show bytes only. Larger ones show a readable size followed by the exact byte
   * count in parentheses.
   */
  private static final String formatSize(long size) {
    return size >= 1024 ? FileUtils.formatSize(size) + " (" + FileUtils.formatBytes(size) + ")" : FileUtils.formatBytes(size);
  }
  
  /**
   * Gives the percentage saved, e.g. tot 250 and onl 1000 give 100 - 25 = "75.000%". A zero
   * uncompressed size or a packed size that is not smaller yields "0.000%".
   */
  private static final String formatRatio(long tot, long onl) {
    double cmpRate = 0.0;
    
    if (onl != 0 && tot < onl) {
      cmpRate = 100.0 - ((double)tot/onl * 100.0);
    }
    
    return String.format("%1.3f%%", cmpRate);
  }
  
  /**
   * A zero, negative or unreadable timestamp shows as unknown rather than as the epoch.
   */
  private static final String formatDate(FsEntry entry) {
    long lastModify = 0;
    
    try {
      lastModify = entry.getLastModified();
    } catch (final Throwable ignored) { }
    
    return lastModify > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(lastModify)) : ResourceHelper.getString(R.string.common_unknown);
  }
  
  /**
   * Files show their base category in parentheses. Entries that are neither file nor directory
   * show unknown.
   */
  private static final String describeType(FsEntry entry) {
    if (entry.isFile()) {
      return ResourceHelper.getString(R.string.file_info_type_file) + " (" + TypeFilterDialog.labelFor(FileIcons.getFileCategory(entry.getSelf()).getBaseCategory()) + ")";
    }
    if (entry.isDirectory()) {
      return ResourceHelper.getString(R.string.file_info_type_path);
    }
    return ResourceHelper.getString(R.string.common_unknown);
  }
  
  private static final String mimeTypeOf(FsEntry entry) {
    if (entry.isFile()) {
      String ext = entry.getFileName().getExtension(true);
      // Lowercasing makes "JPG" and "jpg" look up the same entry.
      if (ext != null) { ext = ext.toLowerCase(); }
      final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      if (mime != null) {
        return mime;
      }
    }
    return ResourceHelper.getString(R.string.common_unknown);
  }
}
