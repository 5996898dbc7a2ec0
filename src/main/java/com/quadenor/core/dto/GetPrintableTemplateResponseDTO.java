/*
 * Wraps one map from string keys to print templates; the getter returns the stored map itself, so
 * later changes to it show here.
 */
package com.quadenor.core.dto;

import java.util.Map;

public class GetPrintableTemplateResponseDTO {

    private Map<String, PrintTemplateDTO> typeToTemplateMap;

    public Map<String, PrintTemplateDTO> getTypeToTemplateMap() {
        return typeToTemplateMap;
    }

    public void setTypeToTemplateMap(Map<String, PrintTemplateDTO> typeToTemplateMap) {
        this.typeToTemplateMap = typeToTemplateMap;
    }
}
