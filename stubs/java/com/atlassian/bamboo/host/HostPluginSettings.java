// Part of the stand-in Bamboo host (stubs/): SAL's plugin settings, one global in-memory store that
// keeps what is put (String, List, Map). Lists and maps are copied in and out, as SAL's store
// hands back new ArrayList and HashMap values.
package com.atlassian.bamboo.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory, PluginSettings {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return copy(values.get(key));
    }

    @Override
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, copy(value));
    }

    @Override
    public Object remove(String key) {
        return values.remove(key);
    }

    private static Object copy(Object value) {
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        } else if (value instanceof Map) {
            return new HashMap<>((Map<?, ?>) value);
        }
        return value;
    }
}
