/*
 * Immutable result of a licence check, which AsyncLicenseCheckTask hands to its delegate as an
 * Object.
 */
package com.torretro.sms_sender.async;

public class AsyncLicenseCheckResponse {

    private final boolean licenseStatus;

    public AsyncLicenseCheckResponse(boolean licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public boolean getLicenseStatus() {
        return licenseStatus;
    }
}
