/*
 * Loads contact groups, contacts, their photos and group memberships from the contacts provider
 * and serves them as an expandable list: one row per group, with its contacts as children.
 * loadData fills the groups vector and the parallel groupMembers vector, so the same index names a
 * group and its member list. The all-contacts group comes first and shares the contacts vector
 * itself. ContactItem objects carry the checked state; the select, deselect and toggle methods
 * only flip those flags, and callers follow with notifyCountChanged to redraw the list and report
 * counts to the listener.
 */
package best.app.forsharing.contacts2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import best.app.forsharing.DeviceCompat;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

import java.util.Hashtable;
import java.util.Vector;

final class ContactAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Groups in display order; index i here matches index i in groupMembers.
     */
    private final Vector<ContactGroup> groups;
    private final Hashtable<Long, ContactGroup> groupsById;
    /**
     * Groups keyed by provider source id, filled only for groups that have one; membership rows
     * are matched here first.
     */
    private final Hashtable<String, ContactGroup> groupsByName;
    private final Vector<ContactItem> contacts;
    private final Hashtable<Long, ContactItem> contactsById;
    /**
     * Member lists parallel to groups; element 0 is the contacts vector itself, so the
     * all-contacts group always shows every loaded contact.
     */
    private final Vector<Vector<ContactItem>> groupMembers;
    /**
     * Placeholder photo decoded once and shared by every adapter and every contact until a real
     * photo replaces it.
     */
    private static Bitmap defaultPhoto = null;
    private ViewContactList.CountListener listener;

    public ContactAdapter(Context context) {
	super();

	this.context = context;
	this.groups = new Vector<ContactGroup>();
	this.groupsById = new Hashtable<Long, ContactGroup>();
	this.groupsByName = new Hashtable<String, ContactGroup>();
	this.contacts = new Vector<ContactItem>();
	this.contactsById = new Hashtable<Long, ContactItem>();
	this.groupMembers = new Vector<Vector<ContactItem>>();

	loadData(false);
    }
    
    /**
     * Builds an SQL IN list from the ids, e.g. {3, 7} gives "(3, 7)"; a null or empty array gives
     * "()".
     */
    private final static String joinIds(Long[] ids) {
	StringBuilder sb = new StringBuilder("(");
	if (ids != null) {
	    int last = ids.length - 1;
	    for (int i=0; i<ids.length; i++) 
		sb.append(ids[i].toString() + (i==last?"":", "));
	}
	sb.append(")");
	return sb.toString();
    }

    public final int getContactCount() {
	return contacts.size();
    }

    /**
     * gid is a list position, not a group id; positions outside groupMembers yield 0 of 0.
     * Example: a group of 5 with 2 checked gives 2 and 5.
     */
    final SelectionCount getGroupSelection(int gid) {

	SelectionCount result;

	if (gid >= 0 && gid < groupMembers.size()) {
	    Vector<ContactItem> group = groupMembers.elementAt(gid);
	    int checked = 0;
	    for (ContactItem contact : group)
		checked = contact.isChecked() ? checked + 1 : checked;
	    result = new SelectionCount(checked, group.size());
	} else
	    result = new SelectionCount();

	return result;
    }

    /**
     * Looks up by provider row id (-1 for the all-contacts group), not by position; returns null
     * when no such group was loaded.
     */
    public final ContactGroup getGroupSelectionById(long groupID) {
	return groupsById.get(groupID);
    }

    /**
     * Paired with the synchronized getListener so the listener is read and written under the
     * adapter's lock.
     */
    final synchronized void setListener(ViewContactList.CountListener listener) {
	this.listener = listener;
    }

    /**
     * Rebuilds everything in an order each step relies on: groups, then contacts, then photos for
     * newly seen contacts, then memberships, then pruning. includeAll true also loads contacts
     * without a phone number. Each query picks the newer contacts API or the older Contacts API
     * through DeviceCompat.
     */
    final void loadData(boolean includeAll) {

	ContentResolver cr = context.getContentResolver();
	Cursor cur = null;
	
	if (defaultPhoto == null) {
	    defaultPhoto = BitmapFactory.decodeResource(context.getResources(),
		    R.drawable.no_photo);
	}
	
	int id_col = -1, sid_col = -1, name_col = -1;
	groups.clear();
	groupsById.clear();
	groupsByName.clear();
	// The synthetic all-contacts group gets id -1 and no source id, which keeps it apart from
	// provider rows and lets pruning recognise it.
	ContactGroup allGroup = new ContactGroup(-1, null, ResourceHelper
		.getString(R.string.contactpicker_all));
	groupsById.put(allGroup.id, allGroup);
	groups.add(allGroup);

	try {

	    if (DeviceCompat.isEclairOrLater()) {
		cur = cr.query(ContactUris.groupsUri, new String[] {
			"_id", "sourceid", "title" },
			null, null, "title COLLATE LOCALIZED ASC");
		id_col = cur.getColumnIndex("_id");
		sid_col = cur.getColumnIndex("sourceid");
		name_col = cur.getColumnIndex("title");
	    }
	    if (DeviceCompat.isBeforeEclair()) {
		cur = cr.query(Contacts.Groups.CONTENT_URI, new String[] { 
			BaseColumns._ID, Contacts.GroupsColumns.NAME }, null,
			null, Contacts.GroupsColumns.NAME
				+ " COLLATE LOCALIZED ASC");
		id_col = cur.getColumnIndex(BaseColumns._ID);
		name_col = cur.getColumnIndex(Contacts.GroupsColumns.NAME);
		sid_col = -1;
	    }

	    if (cur.moveToFirst()) {
		do {
		    long gid = cur.getLong(id_col);
		    // Only the newer API has a source id column; older rows get null and are found by id
		    // alone.
		    String sid = sid_col != -1 ? cur.getString(sid_col) : null;
		    String name = cur.getString(name_col);

		    ContactGroup group = new ContactGroup(gid, sid, name);
		    if (sid != null) groupsByName.put(sid, group);
		    groupsById.put(gid, group);
		    groups.add(group);
		} while (cur.moveToNext());
	    }

	} catch (Throwable t) {
	    /* keep whatever was read before the failure */
	} finally {
	    if (cur != null) cur.close();
	}
	
	// Contacts not seen in the previous load, keyed by id; only these get their photo queried.
	Hashtable<Long, ContactItem> sc = new Hashtable<Long, ContactItem>();
	// Snapshot of the previous load so existing ContactItem objects can be reused by id.
	Vector<ContactItem> contactsCopy = new Vector<ContactItem>(contacts);
	contactsById.clear();
	contacts.clear();
	
	int cid_col = -1, cname_col = -1, chasphone_col = -1;
	cur = null;
	
	try {
	    
	    if (DeviceCompat.isEclairOrLater()) {
		cur = cr.query(ContactUris.contactsUri, new String[] {
			"_id", "display_name",
			"has_phone_number" }, includeAll ? null
			: "has_phone_number != 0", null,
			"display_name COLLATE LOCALIZED ASC");
		cid_col = cur.getColumnIndex("_id");
		cname_col = cur.getColumnIndex("display_name");
		chasphone_col = cur.getColumnIndex("has_phone_number");
	    }
	    if (DeviceCompat.isBeforeEclair()) {
		cur = cr.query(Contacts.People.CONTENT_URI, new String[] {
			BaseColumns._ID, Contacts.PeopleColumns.DISPLAY_NAME,
			Contacts.People.PRIMARY_PHONE_ID }, includeAll ? null
			: Contacts.People.PRIMARY_PHONE_ID + " IS NOT NULL",
			null,
			Contacts.PeopleColumns.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC");
		cid_col = cur.getColumnIndex(BaseColumns._ID);
		cname_col = cur.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME);
		chasphone_col = cur.getColumnIndex(Contacts.People.PRIMARY_PHONE_ID);
	    }

	    // a has_phone_number flag must be at least 1, a primary phone id any value
	    int hasPhoneInc = DeviceCompat.isEclairOrLater() ? 1 : 0;
	    if (cur.moveToFirst()) {
		do {
		    long cid = cur.getLong(cid_col);
		    String cname = cur.getString(cname_col);
		    // Example: has_phone_number 0 gives 0 - 1 = -1, so no phone; 1 gives 0, so it has a
		    // phone. On the older API a primary phone id of 12 gives 12 - 0 >= 0.
		    boolean hasphone = !cur.isNull(chasphone_col)
			    && cur.getInt(chasphone_col) - hasPhoneInc >= 0;
		    
		    ContactItem ci = new ContactItem(cid, cname, defaultPhoto,
			    hasphone);
		    // ContactItem.equals compares ids, so a contact from the previous load is taken out of
		    // the snapshot and reused, keeping its checked flag, photo, name and phone flag from
		    // then; only unmatched contacts count as new.
		    int c = contactsCopy.indexOf(ci);
		    if (c != -1) ci = contactsCopy.remove(c);
		    if (c == -1) sc.put(cid, ci);
		    contactsById.put(cid, ci);
		    contacts.add(ci);
		    
		} while (cur.moveToNext());
	    }

	} catch (Throwable t) {
	    /* keep whatever was read before the failure */
	} finally {
	    if (cur != null) cur.close();
	}

	int pid_col = -1, pdata_col = -1;
	cur = null;

	try {
	    if (DeviceCompat.isEclairOrLater()) {
		// Restricts the photo rows to the new contacts through joinIds.
		cur = cr.query(
			ContactUris.dataUri,
			new String[] { "contact_id", "data15" },
			"data15 IS NOT NULL AND contact_id IN "
				+ joinIds(sc.keySet().toArray(new Long[0])), null, null);
		pid_col = cur.getColumnIndex("contact_id");
		pdata_col = cur.getColumnIndex("data15");
	    }
	    if (DeviceCompat.isBeforeEclair()) {
		cur = cr.query(
			Contacts.Photos.CONTENT_URI,
			new String[] { Contacts.PhotosColumns.PERSON_ID,
				Contacts.PhotosColumns.DATA },
			Contacts.PhotosColumns.DATA + " IS NOT NULL AND "
				+ Contacts.PhotosColumns.PERSON_ID + " IN "
				+ joinIds(sc.keySet().toArray(new Long[] {})),
			null, null);
		pid_col = cur.getColumnIndex(Contacts.PhotosColumns.PERSON_ID);
		pdata_col = cur.getColumnIndex(Contacts.PhotosColumns.DATA);
	    }

	    if (cur.moveToFirst()) {
		do {
		    long pid = cur.getLong(pid_col);
		    byte[] pdata = cur.getBlob(pdata_col);

		    if (pdata != null) {
			ContactItem citem = sc.get(pid);
			try {
			    // A photo row whose id is not a new contact is skipped; a blob that fails to
			    // decode is ignored, and setPhoto ignores null, so the contact keeps its current
			    // photo.
			    if (citem != null)
				citem.setPhoto(BitmapFactory.decodeByteArray(
					pdata, 0, pdata.length));
			} catch (Throwable t) {
			    /* do nothing */
			}
		    }
		} while (cur.moveToNext());
	    }

	} catch (Throwable t) {
	    /* keep whatever was read before the failure */
	} finally {
	    if (cur != null) cur.close();
	}

	// Runs once groups is final for this load: one empty list per real group is appended after the
	// contacts vector so indices line up with groups.
	groupMembers.clear();
	groupMembers.add(contacts);
	for (int i = 1; i < groups.size(); i++)
	    groupMembers.add(new Vector<ContactItem>());

	int cid2_col = -1, gid2_col = -1, gsid_col = -1;
	cur = null;

	try {

	    if (DeviceCompat.isEclairOrLater()) {
		cur = cr.query(ContactUris.dataUri, new String[] {
			"contact_id", "data1",
			"group_sourceid" },
			"mimetype = 'vnd.android.cursor.item/group_membership'", null,
			"display_name COLLATE LOCALIZED ASC");
		cid2_col = cur.getColumnIndex("contact_id");
		gid2_col = cur.getColumnIndex("data1");
		gsid_col = cur.getColumnIndex("group_sourceid");
	    }
	    if (DeviceCompat.isBeforeEclair()) {
		cur = cr.query(Contacts.GroupMembership.CONTENT_URI,
			new String[] { Contacts.GroupMembership.PERSON_ID,
				Contacts.GroupMembership.GROUP_ID }, null,
			null, Contacts.GroupsColumns.NAME
				+ " COLLATE LOCALIZED ASC");
		cid2_col = cur
			.getColumnIndex(Contacts.GroupMembership.PERSON_ID);
		gid2_col = cur.getColumnIndex(Contacts.GroupMembership.GROUP_ID);
		gsid_col = -1;
	    }

	    if (cur.moveToFirst()) {
		do {
		    long cid = cur.getLong(cid2_col);
		    long gid = cur.getLong(gid2_col);
		    String gsid = gsid_col != -1 ? cur.getString(gsid_col) : null;

		    // The source id match is tried first, then the group row id held in data1 (GROUP_ID on
		    // the older API); rows whose group or contact was not loaded are dropped, e.g.
		    // contacts filtered out for having no phone.
		    ContactGroup group = null;
		    if (gsid != null)
			group = groupsByName.get(gsid);
		    if (group == null)
			group = groupsById.get(gid);
		    ContactItem citem = contactsById.get(cid);

		    if (group != null && citem != null) {
			// indexOf relies on ContactGroup.equals comparing ids to find the position shared with
			// groupMembers.
			int ind = groups.indexOf(group);

			if (ind != -1)
			    groupMembers.elementAt(ind).add(citem);
		    }
		} while (cur.moveToNext());
	    }

	} catch (Throwable t) {
	    /* keep whatever was read before the failure */
	} finally {
	    if (cur != null) cur.close();
	}

	// drop empty groups and real groups that hold every contact
	Vector<ContactGroup> groupsToRemove = new Vector<ContactGroup>();

	// Example: with 10 contacts, a real group holding 10 or none is dropped and one holding 3
	// stays; the all-contacts group goes only when no contact loaded.
	for (int i = 0; i < groupMembers.size(); i++) {
	    ContactGroup group = groups.elementAt(i);
	    Vector<ContactItem> members = groupMembers.elementAt(i);

	    if (members.isEmpty()
		    || (group.id != -1 && members.size() == contacts.size()))
		groupsToRemove.add(group);
	}

	for (ContactGroup group : groupsToRemove) {
	    int i = groups.indexOf(group);

	    // Removing at the same index from both vectors keeps them aligned.
	    if (i != -1) {
		groupMembers.remove(i);
		groups.remove(i);
	    }
	}
    }

    /**
     * Checks every member of the group found by id equality and reports whether it was found; it
     * does not notify, so the caller calls notifyCountChanged.
     */
    final boolean selectGroup(ContactGroup group) {

	boolean result;
	int gid = groups.indexOf(group);

	if (gid != -1) {
	    for (ContactItem citem : groupMembers.elementAt(gid))
		citem.setChecked(true);
	    result = true;
	} else
	    result = false;

	return result;
    }

    public final int getSelectedCount() {

	int count = 0;

	for (ContactItem citem : contacts)
	    count = citem.isChecked() ? count + 1 : count;

	return count;
    }

    final boolean deselectGroup(ContactGroup group) {

	boolean result;
	int gid = groups.indexOf(group);

	if (gid != -1) {
	    for (ContactItem citem : groupMembers.elementAt(gid))
		citem.setChecked(false);
	    result = true;
	} else
	    result = false;

	return result;
    }

    final boolean toggleGroup(ContactGroup group) {

	boolean result;
	int gid = groups.indexOf(group);

	if (gid != -1) {
	    for (ContactItem citem : groupMembers.elementAt(gid))
		citem.toggle();
	    result = true;
	} else
	    result = false;

	return result;
    }

    /**
     * Collects checked contact ids in contacts order, narrowing each long id to int.
     */
    public final int[] getSelectedIds() {

	Vector<Integer> ids = new Vector<Integer>();
	for (ContactItem citem : contacts)
	    if (citem.isChecked())
		ids.add((int) citem.id);

	int[] result = new int[ids.size()];
	int i = 0;

	for (int id : ids)
	    result[i++] = id;

	return result;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {

	Vector<ContactItem> group = null;

	if (groupPosition >= 0 && groupPosition < groupMembers.size())
	    group = groupMembers.elementAt(groupPosition);

	return group != null && childPosition >= 0 && childPosition < group.size() ? group
		.elementAt(childPosition)
		: null;
    }

    /**
     * Ids are the positions themselves: the child position here, the group position in getGroupId.
     */
    @Override
    public final long getChildId(int groupPosition, int childPosition) {
	return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition,
	    boolean isLastChild, View convertView, ViewGroup parent) {

	// Recycled rows are reused as they are; bind ignores a null child from an out-of-range
	// position.
	ItemView view = convertView == null ? new ItemView(context, this)
		: (ItemView) convertView;
	view.bind((ContactItem) getChild(groupPosition, childPosition));
	return view;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {

	int count = 0;

	if (groupPosition >= 0 && groupPosition < groupMembers.size()) {
	    Vector<ContactItem> members = groupMembers.elementAt(groupPosition);
	    count = members.size();
	} 

	return count;
    }

    @Override
    public final Object getGroup(int groupPosition) {
	return groupPosition >= 0 && groupPosition < groups.size() ? groups
		.elementAt(groupPosition) : null;
    }

    @Override
    public final int getGroupCount() {
	return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
	return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded,
	    View convertView, ViewGroup parent) {

	// The header text takes its counts from getGroupSelection for the same position.
	GroupView view = convertView == null ? new GroupView(context)
		: (GroupView) convertView;
	view.bind((ContactGroup) getGroup(groupPosition),
		getGroupSelection(groupPosition));
	return view;
    }

    /**
     * Redraws the list first, then reports the selected and total contact counts to the listener
     * if one is set.
     */
    final void notifyCountChanged() {
	notifyDataSetChanged();
	ViewContactList.CountListener listener = getListener();
	if (listener != null)
	    listener.onCountsChanged(getSelectedCount(), getContactCount());
    }

    /**
     * These three methods change flags only; the caller follows with notifyCountChanged.
     */
    final void selectAll() {
	for (ContactItem citem : contacts)
	    citem.setChecked(true);
    }

    final void deselectAll() {
	for (ContactItem citem : contacts)
	    citem.setChecked(false);
    }

    final void toggleAll() {
	for (ContactItem citem : contacts)
	    citem.toggle();
    }

    @Override
    public final boolean hasStableIds() {
	return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
	return true;
    }

    final synchronized ViewContactList.CountListener getListener() {
	return listener;
    }

}
