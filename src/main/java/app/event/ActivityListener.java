package app.event;

/**
 * Each callback receives only the row position, never the row data.
 */
public interface ActivityListener
{
    void onItemSelected(final int position);
    
    void onItemChanged(final int position);
    
    void onItemRemoved(final int position);
}
