/*
 * Shows short messages either as an alert dialog with one OK button or as a toast built from a
 * layout that holds a title, message and icon. Each instance inflates that layout once and fills
 * it. The static helpers build an instance or a dialog and swallow any error, so callers need no
 * handling. Icons come from one DrawableCache shared by all instances and dialogs.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import best.app.forsharing.cache.DrawableCache;

public final class MessageBox
{
    /**
     * Static, so every instance and dialog reuses drawables already loaded for a resource id.
     */
    private static final DrawableCache iconCache = new DrawableCache();
    
    /*
     * Fields (one time initialization) 
     */
    private final View view;
    private final Context context;
    private final TextView titleView;
    private final TextView messageView;
    private final ImageView iconView;
    
    /*
     * Constructor 
     */
    private MessageBox(final Context context)
    {
        // Inflated with no parent; the view is later set as the toast's content.
        this.view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mbox, null);
        this.context = context;
        this.titleView = (TextView) this.view.findViewById(R.id.mbox_id_title);
        this.messageView = (TextView) this.view.findViewById(R.id.mbox_id_message);
        this.iconView = (ImageView) this.view.findViewById(R.id.mbox_id_icon);
    }
    
    public MessageBox(final Context context, final int titleRes, final int messageRes, final int iconRes)
    {
        this(context);
        
        this.titleView.setText(titleRes);
        this.messageView.setText(messageRes);
        
        // -1 means no icon is set and the layout's own image stays.
        if (iconRes != -1)
        {
            this.iconView.setImageDrawable((Drawable) MessageBox.iconCache.get(iconRes));
        }
    }
    
    public MessageBox(final Context context, final CharSequence title, final CharSequence message, final int iconRes)
    {
        this(context);
        
        this.titleView.setText(title);
        this.messageView.setText(message);
        
        if (iconRes != -1)
        {
            this.iconView.setImageDrawable((Drawable) MessageBox.iconCache.get(iconRes));
        }
    }
    
    public static final void showDialog(final Context context, final int titleRes, final int messageRes, final int iconRes)
    {
        try
        {
            final AlertDialog.Builder ad = new AlertDialog.Builder(context);
            
            // A null listener means the OK button simply dismisses the dialog.
            ad.setPositiveButton(R.string.common_ok, null);
            ad.setIcon((Drawable) MessageBox.iconCache.get(iconRes));
            ad.setMessage(messageRes);
            ad.setTitle(titleRes);
            ad.show();
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }
    
    public static final void showToast(
            final Context context, 
            final int titleRes, 
            final int messageRes, 
            final int duration, 
            final int iconRes)
    {
        try
        {
            // Each call builds a new instance, so every toast gets a freshly inflated view.
            new MessageBox(context, titleRes, messageRes, iconRes).showToast(duration);
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }
    
    public static final void showDialog(final Context context, 
            final CharSequence title,
            final CharSequence message,
            final int iconRes)
    {
        try
        {
            final AlertDialog.Builder ad = new AlertDialog.Builder(context);
            
            ad.setPositiveButton(R.string.common_ok, null);
            ad.setIcon((Drawable) MessageBox.iconCache.get(iconRes));
            ad.setMessage(message);
            ad.setTitle(title);
            ad.show();
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }
    
    public final void showToast(final int duration)
    {
        try
        {
            final Toast toast = new Toast(this.context);
            
            // Keeps the default gravity and vertical offset, and sets the horizontal offset 6
            // pixels below the default.
            toast.setGravity(toast.getGravity(), toast.getXOffset() - 6, toast.getYOffset());
            toast.setDuration(duration);
            // A Toast created with its constructor needs a view set before show, so the inflated
            // layout is attached here.
            toast.setView(this.view);
            toast.show();
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }
    
    public static final void showToast(
            final Context context, 
            final CharSequence title, 
            final CharSequence message, 
            final int duration, 
            final int iconRes)
    {
        try
        {
            new MessageBox(context, title, message, iconRes).showToast(duration);
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }
}
