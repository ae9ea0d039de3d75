// Stand-in for SAL's I18nResolver (Bamboo host API): texts of the plug-in's i18n resource.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
