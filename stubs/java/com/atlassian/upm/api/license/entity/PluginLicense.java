// Stand-in for UPM's PluginLicense (Bamboo host API).
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isEvaluation();

    boolean isSubscription();

    boolean isValid();

    Option<Object> getError();

    Option<Integer> getEdition();
}
