// Stand-in for Bamboo's ConfigureLog4jAction (Bamboo host API): sets the level of a named logger in the
// host's logging (java.util.logging, which commons-logging writes to here).
package com.atlassian.bamboo.configuration.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigureLog4jAction {
    private String extraClassName;
    private String extraLevelName;

    public void setExtraClassName(String extraClassName) {
        this.extraClassName = extraClassName;
    }

    public void setExtraLevelName(String extraLevelName) {
        this.extraLevelName = extraLevelName;
    }

    public String add() {
        Logger.getLogger(extraClassName).setLevel("DEBUG".equalsIgnoreCase(extraLevelName) ? Level.FINE : Level.parse(extraLevelName));
        return "success";
    }
}
