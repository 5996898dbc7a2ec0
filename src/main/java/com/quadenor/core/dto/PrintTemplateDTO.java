/*
 * Holds one template as a string, null until the setter runs.
 */
package com.quadenor.core.dto;

public class PrintTemplateDTO {

    private String template;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
