package com.obtefen.activityeventsbridge;

/**
 * Wrapper for activity events (onResume, onStop, etc.) that additionally supports notifications about
 * results returned by activities of external SDKs.
 */
public interface IActivityEventsBridge {

    /**
     * Registers a listener.
     * @param listener the listener
     * @return true if added without errors, else false.
     */
    boolean registerListener(IActivityEventsListener listener);

    /**
     * Unregisters a previously registered listener.
     * @param listener the listener
     * @return true if removed without errors, else false.
     */
    boolean unregisterListener(IActivityEventsListener listener);

    /**
     * Registers a request listener.
     * @param requestCode unique code for externally-originated request.
     * @param listener    the listener for that request.
     * @return true if added without errors, else false.
     */
    boolean registerRequestListener(int requestCode, IActivityRequestEventsListener listener);

    /**
     * Removes a previously registered request listener.
     * @param requestCode unique request code for previously registered listener.
     * @return true if removed without errors, else false.
     */
    boolean unregisterRequestListener(int requestCode);

}
