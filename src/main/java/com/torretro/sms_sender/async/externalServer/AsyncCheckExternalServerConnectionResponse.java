/*
 * Immutable result of a data server check, true only when the GET answered 200; the task hands it
 * to its delegate as an Object.
 */
package com.torretro.sms_sender.async.externalServer;

public class AsyncCheckExternalServerConnectionResponse {

    private final boolean serverStatus;

    public AsyncCheckExternalServerConnectionResponse(boolean serverStatus) {
        this.serverStatus = serverStatus;
    }

    public boolean getServerStatus() {
        return serverStatus;
    }
}
