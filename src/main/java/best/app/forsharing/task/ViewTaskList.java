/*
 * A ListView that owns a TaskAdapter and passes task controls on to it. loadTasks appends labels
 * from a string-array resource. start, completeCurrent and reset drive the adapter's progress, and
 * reload re-reads the same array to refresh the texts. The expected order is loadTasks, then
 * start, then completeCurrent for each finished task.
 */
package best.app.forsharing.task;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import best.app.forsharing.ResourceHelper;

public final class ViewTaskList extends ListView {

    /**
     * Resource id of the last array given to loadTasks, used by reload; 0 until then.
     */
    private int taskIndex;
    private final TaskAdapter adapter;

    public ViewTaskList(Context context) {
        super(context);
        adapter = new TaskAdapter(context);
        setAdapter(adapter);
    }

    public ViewTaskList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        adapter = new TaskAdapter(context);
        setAdapter(adapter);
    }

    public ViewTaskList(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        adapter = new TaskAdapter(context);
        setAdapter(adapter);
    }

    public final void reload() {
        try {
            // Any error is swallowed; updateLabels also ignores arrays whose length differs from
            // the loaded count.
            adapter.updateLabels(ResourceHelper.getStringArray(taskIndex));
        } catch(Throwable th) {
            // no-op
        }
    }

    public final void loadTasks(int arrayId) {
        // Appends rather than replaces, so a second call lists the tasks twice; the adapter sends
        // no change notification here.
        for(String label: ResourceHelper.getStringArray(arrayId))
            adapter.addLabel(label);
        taskIndex = arrayId;
    }

    public final void completeCurrent(boolean ok) {
        adapter.finishCurrent(ok);
    }

    public final void reset() {
        adapter.reset();
    }

    public final void start() {
        adapter.start();
    }
}
