// Stand-in for SAL's ApplicationProperties (Bamboo host API): the base URL.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
