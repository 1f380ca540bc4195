package app.event;

/**
 * Each callback receives only the int given to the result handler, never the result data.
 */
public interface ActivityListener
{
    void onErrorCode(final int position);
    
    void finishWithOk(final int position);
    
    void finishWithError(final int position);
}
