// Stand-in for SAL's PluginSettings (Bamboo host API): a key-value store of String, List and Map values.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
