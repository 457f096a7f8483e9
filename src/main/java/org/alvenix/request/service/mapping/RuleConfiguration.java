/*
 * Carries the mapping.* settings that Spring Boot binds through the setters: a disable switch, a
 * short switch and an ordered map of client-IP patterns to server-host patterns. By default
 * mapping is enabled, not short, and has no entries.
 */
package org.alvenix.request.service.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 描述：
 * ip映射配置 (mapping.*)
 *
 */
@ConfigurationProperties(prefix = "mapping")
public class RuleConfiguration {
    private boolean disable = false;
    private boolean isShort = false;
    // client-IP regular expression -> server-host regular expression, in the order given
    private Map<String, String> map = new LinkedHashMap<>();

    public boolean mappingIsDisable() {
        return disable;
    }

    public boolean mappingIsShort() {
        return isShort;
    }

    public Map<String, String> mappingMap() {
        return map;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    /**
     * Binds the mapping.short key. The read side is mappingIsShort, not a bean getter.
     */
    public void setShort(boolean isShort) {
        this.isShort = isShort;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
