/*
 * Maps the name prefix of a CSV data file to the label template kind it needs, each flagged as PRN
 * or not. A static prefix-keyed map is filled once at class load. getTemplateTypeByPrefix returns
 * the type whose key begins the given string, or null when none does.
 */
package com.quadenor.core.dto;

import java.util.HashMap;
import java.util.Map;

public enum TemplateType {

    ITEM_TYPE_LABEL_PRN("item-type-label", true),

    ITEM_LABEL_PRN("itemlabels", true),

    SHIPMENT_LABEL_PRN("shipmentLabels", true);

    private String dataFileNamePrefix;

    private boolean prn;

    private static Map<String, TemplateType> _cache;
    
    
    static {
        _cache = new HashMap<String, TemplateType>();

        for (TemplateType type : TemplateType.values()) {
            _cache.put(type.getDataFileNamePrefix(), type);
        }
    }
    
    TemplateType(String dataFileNamePrefix, boolean prn) {
        this.dataFileNamePrefix = dataFileNamePrefix;
        this.prn = prn;
    }

    public String getDataFileNamePrefix() {
        return dataFileNamePrefix;
    }

    public boolean isPrn() {
        return prn;
    }

    /**
     * No key begins another, so at most one entry matches and map order doesn't matter; a null
     * prefix throws.
     */
    public static TemplateType getTemplateTypeByPrefix(String prefix) {
        for (Map.Entry<String, TemplateType> e : _cache.entrySet()) {
            if (prefix.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }
}
