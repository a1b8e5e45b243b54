/*
 * Holds how many members of one group are checked and how many there are in all.
 */
package best.app.forsharing.contacts2;

final class SelectionCount {
    
    public final int checkedCount;
    public final int totalCount;
    
    public SelectionCount() {
	this(0, 0);
    }
    
    public SelectionCount(int checked, int total) {
	this.checkedCount = checked;
	this.totalCount = total;
    }
}
