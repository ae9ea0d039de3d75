// Stand-in for Bamboo's MailConfigurationService (Bamboo host API): injected, never called.
package com.atlassian.bamboo.admin.configuration;

public interface MailConfigurationService {
}
