/*
 * Holds the answer from a license-key check: whether the key is valid and an access URL, filled by
 * Gson from the response JSON.
 */
package com.quadenor.core.dto;

public class ValidateLicenseKeyResponseDTO {

    private boolean valid;

    private String  accessUrl;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }
}
