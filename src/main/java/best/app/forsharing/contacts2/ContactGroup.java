/*
 * Immutable description of a contact group. equals matches another group by id, a Long or Integer
 * by id, or a String by source id when the group has one; the adapter's indexOf lookups rely on
 * this.
 */
package best.app.forsharing.contacts2;

public final class ContactGroup {

    public final long id;
    public final String sourceId;
    public final String name;

    ContactGroup(long id, String sourceId, String name) {
	this.id = id;
	this.sourceId = sourceId;
	this.name = name;
    }

    @Override public final boolean equals(Object o) {
	if (o == this) return true;
	if (o == null) return false;
	
	if (o instanceof Long)
	    return this.id == (Long) o;
	if (o instanceof Integer)
	    return this.id == (Integer) o;
	if (this.sourceId != null && o instanceof String)
	    return ((String) o).equals(this.sourceId);
	if (o instanceof ContactGroup)
	    return this.id == ((ContactGroup) o).id;

	return false;
    }
    
}
