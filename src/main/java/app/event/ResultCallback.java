/*
 * A callback interface with one method that receives a StatusResult.
 */
package app.event;

public interface ResultCallback
{
    void onResult(final StatusResult result);
}
