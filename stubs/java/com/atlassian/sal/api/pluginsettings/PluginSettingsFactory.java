// Stand-in for SAL's PluginSettingsFactory (Bamboo host API). The host hands in HostPluginSettings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
