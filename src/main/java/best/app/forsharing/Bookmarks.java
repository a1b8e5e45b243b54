/*
 * Keeps an ordered list of bookmarked folder paths in memory and mirrors it into a private
 * preferences file, with one entry per index key plus a format mark. init must run first: it opens
 * the preferences and loads the list, and seeds two default paths when storage holds neither
 * entries nor a format mark. showMenu shows a copy of the list in a dialog. Its rows report a
 * picked path to a listener, move up or down with arrow buttons, and offer removal on long press.
 * Each change is written back to storage, and every access to the list goes through the class
 * lock.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.medieval.fs.core.FilePath;

import java.util.ArrayList;

public final class Bookmarks
{
    /**
     * In-memory copy of the bookmarks in display order. The entry at index i is stored under the
     * preference key formed from i in decimal, so after save the keys run 0, 1, 2 with no gaps.
     */
    private static final ArrayList<String> bookmarks = new ArrayList<String>();

    /**
     * Set once by init and never reset. The storage methods use it without a null check, so they
     * depend on init having run.
     */
    private static SharedPreferences prefs;
    /**
     * Stored format mark: -1 when the preferences hold no cur_version, and 0x100 once any bookmark
     * has been written. load uses it to tell an emptied list from one that was never set up.
     */
    private static int version;

    // -----------------------------------------------------
    
    public static final synchronized void init(final Context context)
    {
        // Guards against a second load, which would append the stored entries to the list again
        // because load never clears it.
        if (prefs == null)
        {
            prefs = context.getSharedPreferences("mah_bookmarks", Context.MODE_PRIVATE);
            
            // initialize version
            
            try 
            { 
                // If this read throws, version keeps its static default of 0, which still counts
                // as below 0x100 in load.
                version = prefs.getInt("cur_version", -1); 
            } 
            catch (final Throwable e) {}
            
            // read saved bookmarks
            
            try 
            { 
                // Load errors are swallowed, which leaves whatever entries were read before the
                // failure.
                load(); 
            } 
            catch (final Throwable e) {}
        }
    }
    
    // -----------------------------------------------------
    
    public static final void showMenu(final Context context, final InputBoxDialog.InputResultListener listener)
    {
        final BookmarkAdapter adapter;
        AlertDialog.Builder ab;
        View v;
        ImageView image;
        TextView tv;
        int res,
            icon;
        boolean tiny;
        
        // input checks

        if (isEmpty() == true)
        {
            // An empty list gets an information box instead of an empty chooser.
            res = R.string.dialog_book_empty;
            icon = R.drawable.mbox_info;
            
            MessageBox.showDialog(context, R.string.dialog_book_title, res, icon);
        }
        else
        {
            // initialize bookmark adapter

            tiny = Prefs.isSmallBook();
            // The adapter gets a snapshot, so later changes reach the open dialog only through the
            // adapter's own rebuild in onClick.
            adapter = new BookmarkAdapter(context, tiny, snapshot());

            // initialize dialog builder and its elements

            ab = new AlertDialog.Builder(context);

            // The compact style replaces the standard title with an inflated header view and has
            // no cancel button. The dialog can still be dismissed because it is cancelable.
            if (tiny == true)
            {
                try
                {
                    v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tiny_menu_header, null);

                    image = (ImageView) v.findViewById(R.id.tiny_menu_header_id_icon);
                    if (image != null) 
                    {
                        image.setImageResource(R.drawable.icon_book);
                    }

                    tv = (TextView) v.findViewById(R.id.tiny_menu_header_id_title);
                    if (tv != null) 
                    {
                        tv.setText(R.string.dialog_book_title);
                    }
                    
                    ab.setCustomTitle(v);
                }
                catch (final Throwable e) {}
            }
            else
            {
                try 
                { 
                    // A positive button with a null listener only closes the dialog, so it acts as
                    // cancel.
                    ab.setPositiveButton(R.string.common_cancel,  null); 
                    ab.setTitle(R.string.dialog_book_title);
                    ab.setIcon(R.drawable.icon_book);
                } 
                catch (final Throwable e) {}
            }
            ab.setCancelable(true);

            // Picking a row hands its path to the listener, if there is one, and then dismisses
            // the dialog. A null item is not reported.
            ab.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    final String value;

                    if (listener != null)
                    {
                        value = adapter.getItem(which);
                        if (value != null)
                        {
                            listener.onResult(value);
                        }
                    }

                    try
                    {
                        dialog.dismiss();
                    }
                    catch (final Throwable e)
                    {
                    }
                }
            });
            
            // show dialog
            
            ListView lv;
            
            // The list view is taken from the dialog that show() creates, so the long-press
            // listener can only be attached afterwards. Long presses then reach the adapter's
            // onCreateContextMenu.
            lv = ((AlertDialog) ab.show()).getListView();
            if (lv != null)
            {
                lv.setOnCreateContextMenuListener(adapter); 
            }
        }
    }
    
    // -----------------------------------------------------
    // bookmark storage utils
    // -----------------------------------------------------
    
    public static final synchronized void add2(final String path)
    {
        SharedPreferences.Editor editor;
        
        // A path already in the list is ignored.
        if (bookmarks.contains(path) == false)
        {
            try
            {
                editor = prefs.edit();
            
                // The first write also stamps the format mark, so load will not reseed defaults
                // into a list the user later emptied.
                if (version < 0x100)
                {
                    version = 0x100;
                    editor.putInt("cur_version", version);
                }
                // Appends by writing under the key equal to the current size. For example, with
                // three bookmarks the new path goes under key 3, which matches its index once it
                // is added.
                editor.putString(Integer.toString(bookmarks.size()), path);
                editor.commit();
            }
            catch (final Throwable e) {}
            finally
            {
                // This runs in finally, so the path joins the in-memory list even if the
                // preference write throws.
                bookmarks.add(path); 
            }
        }
    }
    
    // ------------------------------------------------------------
    
    public static final synchronized boolean isEmpty()
    {
        return bookmarks.isEmpty(); 
    }
    
    // ------------------------------------------------------------
    // persistent storage helpers
    // ------------------------------------------------------------

    public static final synchronized void remove(final String path)
    {
        // Only a path that was actually removed triggers a full rewrite, since deleting one entry
        // shifts every later key down.
        if (bookmarks.remove(path) == true)
        {
            try { save(); } catch (final Throwable e) {}
        }
    }

    // ------------------------------------------------------------

    private static final synchronized boolean move(final int idx, final boolean down)
    {
        final String item;
        int end;
        boolean up,
                result;

        up = !down;
        end = bookmarks.size();
        // Moves only when there are at least two items and the item is not already at the edge it
        // is moving toward. For example, in [A, B, C] move(0, true) gives [B, A, C], while move(0,
        // false) returns false.
        if ((end > 1) &&

            (((idx != 0) || (up == false)) &&
             ((idx != (end - 1)) || (down == false))))
        {
            // Removing first shifts later items left, so reinserting at idx + 1 or idx - 1 lands
            // the item exactly one slot away: [A, B, C] with idx 1 moving down becomes [A, C] and
            // then [A, C, B].
            item = bookmarks.remove(idx); result = true;
            if (up == true)
            {
                bookmarks.add(idx - 1, item);
            }
            if (down == true)
            {
                bookmarks.add(idx + 1, item);
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    // ------------------------------------------------------------

    private static final synchronized ArrayList<String> snapshot()
    {
        // The copy is taken under the lock, so callers can iterate it or hand it to an adapter
        // while the list keeps changing.
        return new ArrayList<String>(bookmarks);
    }
    
    // ------------------------------------------------------------
    
    private static final synchronized void load()
    {
        String item;
        int idx;
        FilePath mexts,
                 root;
    
        // Reads keys 0, 1, 2 and so on, stopping at the first missing one, so any entry past a gap
        // is never loaded. idx ends as the count read.
        for (idx = 0;;)
        {
            item = prefs.getString(Integer.toString(idx), null);
            if (item != null)
            {
                bookmarks.add(item); 
            }
            else
            {
                break;
            }
            idx++;
        }
        if ((idx == 0) && (version < 0x100))   // no bookmark saved!
        {
            // add default top-level bookmarks
            
            mexts = new FilePath(Environment.getExternalStorageDirectory().toString());
            root  = new FilePath(Environment.getRootDirectory().toString());
            
            // Seeding goes through add2, which writes the defaults under keys 0 and 1 and stamps
            // the format mark, so later loads read them back as normal entries.
            add2(mexts.toString());
            add2(root.toString());
        }
    }

    // ------------------------------------------------------------

    private static final synchronized void save()
    {
        final SharedPreferences.Editor editor;
        int idx;
        
        editor = prefs.edit();
        // Clearing first drops stale keys. For example, after removing one of four entries, the
        // old key 3 would otherwise survive and be read back by load.
        editor.clear();
        editor.putInt("cur_version", 0x100);   // needed because editor.clear() call removes also "cur_version" record!!! 
        
        for (idx = 0; idx < bookmarks.size(); idx++)
        {
            editor.putString(Integer.toString(idx), bookmarks.get(idx));
        }
        editor.commit();
    }

    // ------------------------------------------------------------
    // bookmark adapter
    // ------------------------------------------------------------

    private static final class BookmarkAdapter extends ArrayAdapter<String> implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        /**
         * Chooses between the small and regular row layouts. It is fixed for the adapter's
         * lifetime, so recycled rows always match.
         */
        private final boolean compact;
        private final LayoutInflater inflater;

        // -----------------------------------

        public BookmarkAdapter(final Context context, final boolean compact, final ArrayList<String> list)
        {
            // The list passed in is the one this adapter edits through clear, add and remove,
            // separate from the stored bookmarks.
            super(context, compact ? R.layout.bookmark_item_small : R.layout.bookmark_item, R.id.bookmark_title_id_name, list);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.compact = compact;
        }

        // -----------------------------------

        private static final String[] splitPath(final String item)
        {
            int index;
            String[] parts;

            if (item != null)
            {
                // The bare root path shows as <root>. Null or one-character strings other than /
                // yield null.
                if (item.equals("/"))
                {
                    parts = new String[] {"<root>", "/"};
                }
                else if (item.length() >= 2)
                {
                    // Drops the final character and cuts after the slash before it. For
                    // /sdcard/music/ the search starts at index 12 and finds a slash at 7, giving
                    // name music and parent /sdcard/.
                    index = item.lastIndexOf('/', item.length() - 2) + 1;
                    parts = new String[] {item.substring(index, item.length() - 1), item.substring(0, index)};
                }
                else
                {
                    parts = null;
                }
            }
            else
            {
                parts = null;
            }
            return parts;
        }

        // -----------------------------------
        // ArrayAdapter<?> implementation
        // -----------------------------------

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final String item;
            String[] parts;
            final View res;
            final TextView name,
                           path;
            final ImageButton up,
                              down;
            int index;

            item = getItem(position);

            // Reuses a recycled row when one is offered.
            if (convertView != null)
            {
                res = convertView;
            }
            else
            {
                res = inflater.inflate(compact ? R.layout.bookmark_item_small : R.layout.bookmark_item, null);
            }

            up = (ImageButton) res.findViewById(R.id.bookmark_title_id_btn_up);
            down = (ImageButton) res.findViewById(R.id.bookmark_title_id_btn_down);

            name = (TextView) res.findViewById(R.id.bookmark_title_id_name);
            path = (TextView) res.findViewById(R.id.bookmark_title_id_path);

            parts = splitPath(item);
            // When splitPath returns null, the text views keep whatever a recycled row showed
            // before.
            if (parts != null)
            {
                name.setText(parts[0]);
                path.setText(parts[1]);
            }

            index = this.getCount(); 
            if (up != null)
            {
                // Non-focusable buttons let the row itself keep receiving list item clicks and
                // long presses.
                up.setFocusable(false);
                up.setFocusableInTouchMode(false);

                // Tags encode position plus one with a sign: positive means up and negative means
                // down. The offset keeps row 0 signed, so row 2 gets 3 for up and -3 for down.
                up.setTag(new Integer(position + 1));
                // Up is hidden on the first row and down on the last, and both are hidden for a
                // single entry. INVISIBLE keeps their space, so rows stay aligned.
                up.setVisibility(((index > 1) && (position != 0)) ? View.VISIBLE : View.INVISIBLE);
                up.setOnClickListener(this);
            }

            if (down != null)
            {
                down.setFocusable(false);
                down.setFocusableInTouchMode(false);

                down.setTag(new Integer(-(position + 1)));
                down.setVisibility(((index > 1) && (position != (index - 1))) ? View.VISIBLE : View.INVISIBLE);
                down.setOnClickListener(this);
            }

            return res;
        }

        // -----------------------------------
        // View.OnClickListener implementation
        // -----------------------------------

        @Override
        public final void onClick(final View view)
        {
            final boolean down;
            final ImageButton btn;
            int index;

            if (view instanceof ImageButton)
            { 
                btn = (ImageButton) view;
                if (btn.getTag() instanceof Integer)
                {
                    index = ((Integer) btn.getTag()).intValue();
                
                    // Decodes the tag set in getView: -3 becomes move(2, true), which moves row 2
                    // down.
                    down = index < 0;
                    if (Bookmarks.move(Math.abs(index) - 1, down) == true)
                    {
                        // After a successful move, the adapter's list is rebuilt from a fresh
                        // snapshot rather than shifted in place, and then the new order is saved.
                        clear();
                        for (final String item : Bookmarks.snapshot())     // this call is synchronized
                        {
                            add(item);   // this call is NOT!!!!
                        }
                        notifyDataSetChanged();

                        // -----------------------------------------------------

                        try { Bookmarks.save(); } catch (final Throwable e) {}
                    }
                }
            }
        }

        // -----------------------------------
        // View.OnCreateContextMenuListener implementation
        // -----------------------------------

        @Override
        public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
        {
            AlertDialog.Builder builder;
            AdapterView.AdapterContextMenuInfo amenuInfo;
            final String item;
            final String[] parts;

            // The cast relies on the menu being raised by the list view that showMenu attached
            // this adapter to.
            amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            item = getItem(amenuInfo.position);

            parts = splitPath(item);
            if (parts != null)
            {
                // Instead of filling the context menu, this opens a confirmation dialog that names
                // the bookmark.
                builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setIcon(R.drawable.mbox_warn);
                builder.setTitle(R.string.dialog_confirm_title);
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.setMessage(String.format(ResourceHelper.getString(R.string.dialog_book_remove), parts[0]));

                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Removes the row from the dialog's list first, then from storage, where
                        // remove rewrites all keys.
                        BookmarkAdapter.this.remove(item);
                        Bookmarks.remove(item);
                    }
                });
                builder.show();
            }
        }
    }
}
