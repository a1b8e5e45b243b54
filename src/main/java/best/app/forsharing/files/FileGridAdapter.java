/*
 * Feeds a grid or list of FsEntry rows from the current folder of an FsNavigator, with a check
 * mark per entry and thumbnails that arrive asynchronously. reloadItems builds a sorted list, with
 * hidden entries optionally removed, into a pending slot. Only notifyDataSetChanged or
 * notifyDataSetInvalidated publishes that list as the visible one, and they clear checks when the
 * folder changed. getView binds rows created by the ViewFile and reports scroll progress to the
 * ThumbnailManager, whose callbacks are posted through a Handler to update the row tagged with the
 * matching entry. Check state lives in a Hashtable shared by row listeners and the bulk check,
 * count and selection methods.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import best.app.forsharing.Prefs;
import best.app.forsharing.SortOrder;
import best.app.forsharing.files.sorting.FileComparators;
import best.app.forsharing.thumbnails.ThumbnailCallback;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsNavigator;
import it.medieval.fs.core.FsSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own check listener for the rows it creates and as the thumbnail callback registered
 * with ThumbnailManager.getManager.
 */
public final class FileGridAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, ThumbnailCallback
{
  // ================================================================================================
  // INTERNAL HANDLER
  // ================================================================================================
  private final class UiHandler extends Handler
  {
    /**
     * Looks up the on-screen row whose tag equals the entry in args[0]; what 0 carries a Drawable
     * to show and what 1 a Boolean busy flag. A row that has scrolled off or been rebound to
     * another entry is not found, so the message is dropped, and any exception is swallowed.
     */
    @Override
    public final void handleMessage(final Message msg)
    {

      final AbsListView absList = fileView.getCurrentAbsListView();

      try
      {
        if (absList != null)
        {
          final Object args[] = (Object[]) msg.obj;
          final View row = absList.findViewWithTag(args[0]);

          if (row instanceof ThumbnailItemView)
          {
            switch (msg.what)
            {
              case 0:
                ((ThumbnailItemView) row).setThumbnail((Drawable) args[1]);
                break;
              case 1:
                ((ThumbnailItemView) row).setBusy(((Boolean) args[1]).booleanValue());
                break;
            }
          }
        }
      }
      catch (Throwable e)
      { /* unexpected */
      }
    }
  }

  // ================================================================================================
  // NON SHARED DATA
  // ================================================================================================
  private final Context context;
  /**
   * Source of the folder shown; reloadItems reads its child folder and its search state.
   */
  private final FsNavigator dataSource;
  /**
   * Owner of the list views; used to create and recognise rows and to find the AbsListView
   * currently shown.
   */
  private final ViewFile fileView;

  /**
   * Receives scroll progress from getView and calls back with thumbnails and busy results.
   */
  private final ThumbnailManager thumbnailLoader;
  /**
   * Maps each entry to its check state; unchecked entries can stay in the map as FALSE, so only
   * TRUE values count as selected.
   */
  private final Hashtable<FsEntry, Boolean> checkedItems;
  /**
   * visibleItems backs getCount and getItem; pendingItems holds what reloadItems last built and
   * becomes visible on the next notify call.
   */
  private final AtomicReference<ArrayList<FsEntry>> visibleItems, pendingItems;
  /**
   * Kept here instead of in BaseAdapter's observable because register, unregister and both notify
   * methods are overridden; guarded by synchronizing on the list itself.
   */
  private final ArrayList<DataSetObserver> observers;
  /**
   * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
   * that constructs the adapter.
   */
  private final UiHandler uiHandler;

  /**
   * Preference key that decides whether hidden entries are shown; null turns hidden-entry
   * filtering off.
   */
  private final String tag;
  private final AtomicReference<SortOrder> sortSettings;

  /**
   * First visible position last sent to the thumbnail loader; -1 forces the next getView to send
   * it again.
   */
  private final AtomicInteger lastFirstPosition;
  /**
   * Folder used by the last reloadItems, compared by identity to detect a change of folder.
   */
  private final AtomicReference<FsFolder> lastResult;
  /**
   * needsClear is set by reloadItems when the folder changed and consumed by applyPendingItems.
   */
  private final AtomicBoolean active, needsClear;

  public FileGridAdapter(final Context c, final FsNavigator dataSource, final ViewFile fileView, final String tag)
  {
    context = c;
    this.dataSource = dataSource;
    this.fileView = fileView;
    this.tag = tag;
    thumbnailLoader = ThumbnailManager.getManager(this);
    checkedItems = new Hashtable<FsEntry, Boolean>();
    visibleItems = new AtomicReference<ArrayList<FsEntry>>(new ArrayList<FsEntry>());
    pendingItems = new AtomicReference<ArrayList<FsEntry>>(new ArrayList<FsEntry>());
    observers = new ArrayList<DataSetObserver>();
    uiHandler = new UiHandler();
    sortSettings = new AtomicReference<SortOrder>();
    lastResult = new AtomicReference<FsFolder>();
    lastFirstPosition = new AtomicInteger(-1);
    active = new AtomicBoolean(true);
    needsClear = new AtomicBoolean(false);
  }

  // ================================================================================================
  // INNER SYNCHRONIZATION METHODS
  // ================================================================================================
  private final void applyPendingItems()
  {

    // After this both references hold the same list, so addPendingItem appends to the visible list
    // until reloadItems installs a new one.
    visibleItems.set(pendingItems.get());
    // getAndSet consumes the flag, so checks and the scroll position are cleared once per folder
    // change, not on every notify.
    if (needsClear.getAndSet(false) == true)
    {
      checkedItems.clear();
      lastFirstPosition.set(-1);
    }
  }

  private final void updateFastScroll()
  {
    try
    {
      // For example 199 items leave fast scroll off and 200 turn it on, for every view of
      // fileView; each view is cast to AbsListView and any failure is swallowed.
      final boolean fastScroll = getCount() >= 200;

      for (final View view : fileView.getViews())
      {
        ((AbsListView) view).setFastScrollEnabled(fastScroll);
      }
    }
    catch (Throwable t)
    { /* un-handled */
    }
  }

  // ================================================================================================
  // SHARED METHODS
  // ================================================================================================

  /**
   * Returns the position of an entry by its name inside the current set of
   * items.
   * 
   * @param name
   *          entry name
   * @return entry position
   */
  public final int positionOf(final String name)
  {
    // Linear scan by exact, case-sensitive name; the first match wins, and a null name or no match
    // gives -1.
    final ArrayList<FsEntry> items = visibleItems.get();
    int pos = -1;

    if (name != null)
    {
      for (int i = 0; i < items.size(); ++i)
      {
        if (name.equals(items.get(i).getName()))
        {
          pos = i;
          break;
        }
      }
    }

    return pos;
  }

  public final FsFolder createSelection(final FsSource source, final FilePath basePath)
  {
    // Iterates a copy so check changes made during the loop cannot disturb the iteration. Every
    // entry marked TRUE is added, in hash order rather than display order, whether or not it is
    // still visible.
    final Hashtable<FsEntry, Boolean> checked = (Hashtable<FsEntry, Boolean>) this.checkedItems.clone();
    final FsFolder neo = new FsFolder(source, basePath);

    for (final Map.Entry<FsEntry, Boolean> entry : checked.entrySet())
    {
      if (entry.getValue().booleanValue() == true)
      {
        neo.add(entry.getKey());
      }
    }
    return neo;
  }

  /**
   * Takes effect on the next reloadItems; null means no sorting.
   */
  public final void setSortSettings(final SortOrder sort)
  {
    sortSettings.set(sort);
  }

  @Override
  public final void onDrawable(final FsEntry entry, final Drawable thumb)
  {

    // Null entries or drawables are dropped; the update is posted as message 0 so it runs on
    // uiHandler's thread.
    if (entry != null && thumb != null)
    {
      uiHandler.sendMessage(Message.obtain(uiHandler, 0, new Object[] { entry, thumb }));
    }
  }

  @Override
  public final void onPath(final FsEntry entry, final String path)
  {

  }

  @Override
  public final void onResult(final FsEntry entry, final boolean result)
  {

    if (entry != null)
    {
      // Sent as message 1, whose Boolean drives the row's busy indicator.
      uiHandler.sendMessage(Message.obtain(uiHandler, 1, new Object[] { entry, Boolean.valueOf(result) }));
    }
  }

  /**
   * Read by getView, which makes each bound row selectable or not.
   */
  public final void setActive(final boolean a)
  {
    active.set(a);
  }

  public final boolean isActive()
  {
    return active.get();
  }

  public final boolean isChecked(final FsEntry entry)
  {
    // An entry never touched is absent from the map and reads as unchecked.
    final Boolean isChecked = checkedItems.get(entry);
    return (isChecked == null ? false : isChecked.booleanValue());
  }

  @Override
  public final boolean areAllItemsEnabled()
  {
    return true;
  }

  public final int addPendingItem(final FsEntry entry)
  {
    final ArrayList<FsEntry> items = pendingItems.get();

    // Returns the index the entry was appended at, for example 3 on a pending list of three, or -1
    // when there is no list or the add fails. The entry is neither sorted nor filtered.
    return items == null ? -1 : (items.add(entry) == false ? -1 : items.size() - 1);
  }

  public final SortOrder getSortSettings()
  {
    return sortSettings.get();
  }

  public final void reloadItems(final String preventHidingOf)
  {
    // With no child folder nothing changes, and the pending list and needsClear keep their values.
    final FsFolder current = dataSource.getChildFolder();

    if (current != null)
    {
      final SortOrder sortSettings = getSortSettings();
      SortOrder.SortEntry sortFields[] = sortSettings != null ? sortSettings.getEntries() : null;
      final boolean isMixed = sortSettings != null ? sortSettings.isMixed() : false;

      // An empty sort list is treated like none, so the unsorted branch keeps source order.
      if (sortFields != null && sortFields.length <= 0)
      {
        sortFields = null;
      }

      final ArrayList<FsEntry> items = new ArrayList<FsEntry>(current.getChildren().size());

      if (sortFields != null)
      {
        // Unless mixed, folders and files are sorted separately and folders always come first.
        if (isMixed == false)
        {
          final ArrayList<FsEntry> folders = new ArrayList<FsEntry>(current.getFolders());
          final ArrayList<FsEntry> files = new ArrayList<FsEntry>(current.getFiles());

          // Sorting from the last key to the first with the stable Collections.sort leaves
          // sortFields[0] as the primary key and later keys as tie breakers. For keys name then
          // size, the list is sorted by size and then by name, so entries with equal names stay in
          // size order.
          for (int i = sortFields.length - 1; i >= 0; --i)
          {
            final Comparator<FsEntry> comparator = FileComparators.comparatorFor(sortFields[i]);

            Collections.sort(folders, comparator);
            Collections.sort(files, comparator);
          }

          items.addAll(folders);
          items.addAll(files);
        }
        else
        {
          final ArrayList<FsEntry> contents = new ArrayList<FsEntry>(current.getChildren());

          for (int i = sortFields.length - 1; i >= 0; --i)
          {
            Collections.sort(contents, FileComparators.comparatorFor(sortFields[i]));
          }

          items.addAll(contents);
        }
      }
      else
      {
        // Without sort keys the source order is kept, with folders first unless mixed.
        if (isMixed == false)
        {
          items.addAll(current.getFolders());
          items.addAll(current.getFiles());
        }
        else
        {
          items.addAll(current.getChildren());
        }
      }

      // When the preference stored under tag is false and no search runs, entries whose isHidden()
      // is true are removed. The exception is the entry named preventHidingOf, compared ignoring
      // case; a null name spares none.
      if (tag != null && dataSource.isSearching() == false && Prefs.getBooleanPref(tag) == false)
      {
        for (final FsEntry child : current.getChildren())
        {
          if (child.isHidden() == true && (preventHidingOf == null || preventHidingOf.equalsIgnoreCase(child.getName()) == false))
          {
            items.remove(child);
          }
        }
      }

      // The folder is compared by identity: reloading the same FsFolder object keeps checks, while
      // any other object, even a new one for the same path, clears them on the next notify.
      final FsFolder previous = lastResult.getAndSet(current);

      needsClear.set(previous == current ? false : true);
      // Stored last and not published; the caller must call notifyDataSetChanged or
      // notifyDataSetInvalidated for the view to see it.
      pendingItems.set(items);
    }
  }

  public final void reloadAll()
  {
    // Reloads with no entry spared from hiding.
    reloadItems(null);
  }

  public final ArrayList<FsEntry> getItems()
  {
    // Returns a copy so callers cannot change the adapter's lists.
    return new ArrayList<FsEntry>(visibleItems.get());
  }

  public final ArrayList<FsEntry> getPendingItems()
  {
    return new ArrayList<FsEntry>(pendingItems.get());
  }

  public final void checkAll()
  {
    // Marks only visible entries; checks on entries outside the list are left as they are.
    for (final FsEntry entry : visibleItems.get())
    {
      if (entry != null)
      {
        checkedItems.put(entry, Boolean.TRUE);
      }
    }

    // Rows on screen are updated directly, since otherwise their state is only reapplied when
    // getView rebinds them; setCheckState does not call back into onCheckedChanged.
    final AbsListView absList = fileView.getCurrentAbsListView();
    if (absList != null)
    {
      for (int i = 0; i < absList.getChildCount(); i++)
      {
        final View row = absList.getChildAt(i);
        if (row instanceof FileItemView)
        {
          ((FileItemView) row).setCheckState(true);
        }
      }
    }
  }

  public final void uncheckAll()
  {
    // Clears every entry, visible or not, then unchecks the rows on screen.
    checkedItems.clear();

    final AbsListView absList = fileView.getCurrentAbsListView();
    if (absList != null)
    {
      for (int i = 0; i < absList.getChildCount(); i++)
      {
        final View row = absList.getChildAt(i);
        if (row instanceof FileItemView)
        {
          ((FileItemView) row).setCheckState(false);
        }
      }
    }
  }

  public final void toggleAll()
  {
    for (final FsEntry entry : visibleItems.get())
    {
      if (entry != null)
      {
        // An absent entry counts as unchecked and becomes TRUE.
        Boolean isChecked = checkedItems.get(entry);

        if (isChecked != null)
        {
          checkedItems.put(entry, (isChecked.booleanValue() == true) ? Boolean.FALSE : Boolean.TRUE);
        }
        else
        {
          checkedItems.put(entry, Boolean.TRUE);
        }
      }
    }

    final AbsListView absList = fileView.getCurrentAbsListView();
    if (absList != null)
    {
      for (int i = 0; i < absList.getChildCount(); i++)
      {
        final View row = absList.getChildAt(i);
        if (row instanceof FileItemView)
        {
          final FileItemView itemView = (FileItemView) row;

          // Each row flips the state it currently shows rather than reading checkedItems.
          itemView.setCheckState(itemView.getCheckState() == true ? false : true);
        }
      }
    }
  }

  @Override
  public final int getCount()
  {
    return visibleItems.get().size();
  }

  @Override
  public final Object getItem(final int pos)
  {
    // Out-of-range positions give null, which getView skips when binding.
    return (pos >= 0 && pos < getCount() ? visibleItems.get().get(pos) : null);
  }

  @Override
  public final long getItemId(final int pos)
  {
    // The position serves as the id, which matches hasStableIds returning false.
    return (pos);
  }

  @Override
  public final int getItemViewType(final int arg0)
  {
    return 0;
  }

  @Override
  public final View getView(final int pos, final View recycledView, final ViewGroup parent)
  {
    // A recycled view is reused only when fileView accepts it as a row, and is then cast to
    // FileItemView; a new row gets this adapter as its check listener.
    final FileItemView row = (recycledView != null && fileView.isItemView(recycledView) == true ? (FileItemView) recycledView : fileView.createItemView(context, this));
    final FsEntry entry = (FsEntry) getItem(pos);

    row.setSelectable(isActive());

    if (entry != null)
    {
      // A null map value means never checked and is bound as unchecked.
      row.bind(entry, (Boolean) checkedItems.get(entry));
    }

    if (fileView.isCurrentModeEnabled() == true)
    { // load the ThumbLoader
      // The loader hears of the first visible position only when it differs from the last one
      // sent, so many getView calls at one scroll position report once.
      final int first = fileView.getFirstVisiblePosition();

      if (first != lastFirstPosition.get())
      { // has scrolled
        lastFirstPosition.set(first);
        thumbnailLoader.onProgress(first);
      }
    }
    // The row returned by createItemView must itself be a View for this cast.
    return (View) row;
  }

  @Override
  public final int getViewTypeCount()
  {
    return 1;
  }

  public final int countChecked()
  {
    int checked = 0;

    // Counts over a copy so check changes made meanwhile do not disturb iteration; FALSE values
    // add nothing.
    for (final Boolean ok : ((Hashtable<FsEntry, Boolean>) checkedItems.clone()).values())
    {
      checked += ok.booleanValue() == true ? 1 : 0;
    }
    return checked;
  }

  @Override
  public final boolean hasStableIds()
  {
    return false;
  }

  @Override
  public final boolean isEmpty()
  {
    return visibleItems.get().isEmpty();
  }

  @Override
  public final boolean isEnabled(int arg0)
  {
    return true;
  }

  @Override
  public final void notifyDataSetChanged()
  {
    // publish the items prepared by reloadItems()
    applyPendingItems();
    // Runs after the swap so the threshold uses the new count, and observers notified next read
    // the new list.
    updateFastScroll();

    synchronized (observers)
    {
      for (final DataSetObserver obs : observers)
      {
        obs.onChanged();
      }
    }
  }

  @Override
  public final void notifyDataSetInvalidated()
  {
    // publish the items prepared by reloadItems()
    applyPendingItems();
    updateFastScroll();

    // Same order as notifyDataSetChanged, but observers are told the data is invalid.
    synchronized (observers)
    {
      for (final DataSetObserver obs : observers)
      {
        obs.onInvalidated();
      }
    }
  }

  @Override
  public final void onCheckedChanged(final CompoundButton button, final boolean isChecked)
  {
    // The button's tag is the row's entry, set through GridItemView.setTag; an untagged button is
    // ignored.
    final FsEntry entry = (FsEntry) button.getTag();

    if (entry != null)
    {
      checkedItems.put(entry, isChecked);
    }
  }

  @Override
  public final void registerDataSetObserver(final DataSetObserver observer)
  {
    synchronized (observers)
    {
      // Null and duplicate observers are ignored, so each observer is notified once per call.
      if (observer != null && observers.contains(observer) == false)
      {
        observers.add(observer);
      }
    }
  }

  @Override
  public final void unregisterDataSetObserver(final DataSetObserver observer)
  {
    synchronized (observers)
    {
      if (observer != null)
      {
        observers.remove(observer);
      }
    }
  }
}
