// Part of the stand-in Bamboo host (stubs/): SAL's plugin settings, one global in-memory store that
// keeps what is put (String, List, Map).
package com.atlassian.bamboo.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory, PluginSettings {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }

    @Override
    public Object remove(String key) {
        return values.remove(key);
    }
}
