/*
 * Holds a license key set at construction; it has no getter.
 */
package com.quadenor.core.dto;

public class ValidateLicenseKeyRequestDTO {

    private String licenseKey;

    public ValidateLicenseKeyRequestDTO(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
