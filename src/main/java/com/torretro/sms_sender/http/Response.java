package com.torretro.sms_sender.http;

/**
 * Status code and body of an HTTP answer.
 */
public class Response {

    /**
     * -1 when the request could not be made, otherwise the HTTP status.
     */
    private final int code;

    private final String content;

    public Response(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}
