package com.torretro.sms_sender.managementServer.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Instant;

/**
 * A message as the management server keeps it; the field names are its JSON keys.
 */
public class Message {

    /**
     * Integer rather than int, so an unset id stays null and Gson leaves it out of toJson.
     */
    private Integer id;

    private String license_number;

    private String external_id;

    private String phone;

    private String message;

    /**
     * Set only by toJsonPatchSentAt; after that call, toJson includes it too.
     */
    private String send_at;

    public Integer getId() {
        return id;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.license_number = licenseNumber;
    }

    public String getExternal_id() {
        return external_id;
    }

    public void setExternal_id(String external_id) {
        this.external_id = external_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The body that creates this message at the server; unset fields are left out.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Records now as the time sent, and gives the body that tells the server so.
     */
    public String toJsonPatchSentAt() {
        // An ISO-8601 instant in UTC, as Instant.toString gives it.
        send_at = Instant.now().toString();
        JsonObject body = new JsonObject();
        // Holds only what setLicenseNumber stored, or what the server JSON carried.
        body.addProperty("license_number", license_number);
        body.addProperty("send_at", send_at);
        return body.toString();
    }
}
