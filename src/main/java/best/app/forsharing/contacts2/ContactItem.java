/*
 * Holds one contact's id, name and phone flag, plus a photo and a checked flag that can change;
 * both are read and written under the item's lock. equals matches by id against another item, a
 * Long or an Integer, which lets a reload find and reuse the earlier object.
 */
package best.app.forsharing.contacts2;

import android.graphics.Bitmap;

public final class ContactItem {
    
    public final long id;
    public final String name;
    public final boolean hasPhone;
    private Bitmap photo;
    private boolean checked;
    
    ContactItem(long id, String name, Bitmap startPhoto, boolean hasPhone) {
	this.id = id;
	this.name = name;
	this.photo = startPhoto;
	this.hasPhone = hasPhone;
    }
    
    public final synchronized Bitmap getPhoto() {
	return photo;
    }
    
    /**
     * A null photo leaves the current one, so a failed decode keeps the placeholder.
     */
    protected final synchronized void setPhoto(Bitmap photo) {
	if (photo != null)
	    this.photo = photo;
    }
    
    protected final synchronized void setChecked(boolean checked) {
	this.checked = checked;
    }
    
    public final synchronized boolean isChecked() {
	return checked;
    }
    
    @SuppressWarnings("unused")
    protected final synchronized boolean toggle() {
	return checked = !checked;
    }
    
    @Override public final boolean equals(Object o) {
	if (o == this) return true;
	if (o == null) return false;
	
	if (o instanceof Long)
	    return this.id == (Long) o;
	if (o instanceof Integer)
	    return this.id == (Integer) o;
	if (o instanceof ContactItem)
	    return this.id == ((ContactItem) o).id;
	
	return false;
    	
    }
    
}
