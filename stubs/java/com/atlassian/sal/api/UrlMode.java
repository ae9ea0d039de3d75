// Stand-in for SAL's UrlMode (Bamboo host API).
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE
}
