// Stand-in for SAL's LicenseHandler (Bamboo host API): only declared by the plug-in, never called.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
}
