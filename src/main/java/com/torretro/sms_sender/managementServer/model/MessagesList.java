package com.torretro.sms_sender.managementServer.model;

import java.util.List;

/**
 * One page of the management server's list of messages.
 */
public class MessagesList {

    /**
     * Gson fills this from the results key; it is null when the body has no such key.
     */
    private List<Message> results;

    public List<Message> getResults() {
        return results;
    }
}
