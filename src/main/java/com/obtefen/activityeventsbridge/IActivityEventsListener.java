package com.obtefen.activityeventsbridge;

/**
 * Activity event listener.
 */
public interface IActivityEventsListener {

    /**
     * Activity resumed.
     */
    void onResume();

    /**
     * Activity stopped.
     */
    void onStop();

}
