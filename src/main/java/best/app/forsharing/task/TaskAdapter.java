/*
 * Backs a list of task labels with a parallel per-position state, and tracks one current position
 * that advances as tasks finish. addLabel appends to the labels and states vectors together, which
 * keeps them the same length. start marks position 0 current, finishCurrent records the result and
 * moves on or stops, and reset clears every state. reset, start, finishCurrent and updateLabels
 * call notifyObservers so attached lists redraw; addLabel does not.
 */
package best.app.forsharing.task;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Vector;

final class TaskAdapter implements ListAdapter {

	final static int STATE_EMPTY = 0;
	final static int STATE_CURRENT = 1;
	final static int STATE_COMPLETED = 2;
	final static int STATE_FAILED = 3;

	private final Context context;
	private final Vector<String> labels;
	private final Vector<Integer> states;
	private final Vector<DataSetObserver> observers;

	/**
	 * -1 means no task is current; any value outside 0..size-1 makes finishCurrent do nothing.
	 */
	private int selectedPosition = -1;

	public TaskAdapter(Context context) {
		this.context = context;
		labels = new Vector<String>();
		states = new Vector<Integer>();
		observers = new Vector<DataSetObserver>();
	}

	public final void reset() {
		selectedPosition = -1;
		for(int i = 0; i < states.size(); i++)
			states.set(i, STATE_EMPTY);
		notifyObservers();
	}

	public final void addLabel(String label) {
		labels.add(label);
		states.add(STATE_EMPTY);
	}

	/**
	 * With three tasks after start, finishCurrent(true) marks 0 completed and 1 current; after the
	 * third success the index reaches 3 and drops to -1. A failure marks the task failed and stops
	 * at once, leaving later tasks empty.
	 */
	public final void finishCurrent(boolean ok) {
		if(selectedPosition >= 0 && selectedPosition < states.size()) {
			states.set(selectedPosition, ok ? STATE_COMPLETED : STATE_FAILED);
			if(!ok || ++selectedPosition >= states.size()) {
				selectedPosition = -1;
			} else {
				states.set(selectedPosition, STATE_CURRENT);
			}
			notifyObservers();
		}
	}

	/**
	 * Replaces texts in place only when the array length equals the current count; states and
	 * position are kept, and null or mismatched input is ignored.
	 */
	final void updateLabels(String[] labels) {
		if(labels != null && this.labels.size() == labels.length) {
			for(int i = 0; i < labels.length; i++)
				this.labels.set(i, labels[i]);
			notifyObservers();
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * With no labels the position still becomes 0, but finishCurrent then skips it because its
	 * bounds check fails.
	 */
	public final void start() {
		selectedPosition = 0;
		for(int i = 1; i < states.size(); i++)
			states.set(i, STATE_EMPTY);
		if(states.size() > 0)
			states.set(0, STATE_CURRENT);
		notifyObservers();
	}

	public final void notifyObservers() {
		// Iterates under the same lock that register and unregister take.
		synchronized(observers) {
			for(DataSetObserver obs: observers) {
				obs.onChanged();
			}
		}
	}

	@Override
	public final int getCount() {
		return labels.size();
	}

	@Override
	public final boolean isEmpty() {
		return labels.isEmpty();
	}

	@Override
	public final boolean isEnabled(int p) {
		return false;
	}

	@Override
	public final Object getItem(int p) {
		return labels.elementAt(p);
	}

	@Override
	public final long getItemId(int p) {
		return p;
	}

	@Override
	public final int getItemViewType(int arg0) {
		return 0;
	}

	@Override
	public final View getView(int p, View arg1, ViewGroup arg2) {
		// Ignores the recycled view and builds a new row each time, because a row's state is only
		// applied when it is constructed.
		return new TaskItemView(context, labels.elementAt(p), states.elementAt(p));
	}

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver p) {
		synchronized(observers) {
			// Null and duplicate observers are skipped, so each observer is told once per change.
			if(p != null && !observers.contains(p))
				observers.add(p);
		}
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver p) {
		synchronized(observers) {
			if(p != null)
				observers.remove(p);
		}
	}
}
