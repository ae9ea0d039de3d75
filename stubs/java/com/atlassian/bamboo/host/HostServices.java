// Part of the stand-in Bamboo host (stubs/): the small host services. The login URI is the host's
// login page, the base URL is the host's setting, texts come from the plug-in's i18n resource, the
// licence manager never has a licence, and the mail configuration service is only handed in.
package com.atlassian.bamboo.host;

import com.atlassian.bamboo.admin.configuration.MailConfigurationService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class HostServices implements LoginUriProvider, ApplicationProperties, I18nResolver, PluginLicenseManager, MailConfigurationService {
    private final String baseUrl;
    private final Properties texts = new Properties();

    public HostServices(String baseUrl, String i18nResource) {
        this.baseUrl = baseUrl;
        if (i18nResource != null) {
            try (InputStream in = HostServices.class.getResourceAsStream("/" + i18nResource.replace('.', '/') + ".properties")) {
                texts.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/userlogin.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
