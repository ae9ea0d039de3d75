// Stand-in for the plug-in system's PluginException (Bamboo host API).
package com.atlassian.plugin;

public class PluginException extends RuntimeException {
}
