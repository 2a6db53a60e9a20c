package com.torretro.sms_sender.async;

/**
 * Takes the result of a task once it has finished, on the main thread.
 */
public interface AsyncResponse {

    /**
     * Callers cast output to the response type of the task they started.
     */
    void processFinish(Object output);
}
