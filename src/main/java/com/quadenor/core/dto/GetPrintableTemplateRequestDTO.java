/*
 * Holds a license key and a template type, both fixed at construction; only the type has a getter.
 */
package com.quadenor.core.dto;

public class GetPrintableTemplateRequestDTO {

    private String licenseKey;

    private String templateType;

    public GetPrintableTemplateRequestDTO(String licenseKey, String templateType) {
        this.licenseKey = licenseKey;
        this.templateType = templateType;
    }

    public String getTemplateType() {
        return templateType;
    }
}
