// Stand-in for outside code (the drag-sort listener of jp.co.pionet.android.DragDropListView),
// which cannot be had. Only the members GwHomeSort uses.
package listener;

/** Told by DragDropListView which row is being dragged and which row it is over. */
public interface DragSortListener {

    /** The row being dragged (-1: none). */
    void setSelectedPosition(int from);

    /** The row under the dragged row (-1: none). */
    void setHoverPosition(int to);
}
