package com.lanvirio.twofactor.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The offline license, read from the global plugin settings. It does not use
 * MoTwoFactorCommonPluginSettings, whose constructor takes this class.
 */
public class MoOfflineLicenseSettings {

    private static Log LOGGER = LogFactory.getLog(MoOfflineLicenseSettings.class);

    private PluginSettings pluginSettings;

    public MoOfflineLicenseSettings(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public Boolean getIsValidLicenseFileConfigured() {
        return isOfflineLicenseValid();
    }

    /**
     * The expiry date comes first, so callers may split on a space. Never null.
     */
    public String getMOLicenseExpiryDate() {
        return StringUtils.defaultString((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_OFFLINE_LICENSE_EXPIRY_DATE));
    }

    /**
     * Days from today to the date at the start of the text (yyyy-MM-dd); 0 when there is none.
     */
    public int getDaysLeftToExpire(String expiryDate) {
        try {
            return (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(StringUtils.defaultString(expiryDate).split(" ")[0]));
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    public Boolean isDatacenter() {
        return Boolean.FALSE;
    }

    public Boolean isOfflineLicenseValid() {
        return validateOfflineLicense((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_OFFLINE_LICENSE_KEY));
    }

    /**
     * No key format is known to this build, so every key is refused.
     */
    public Boolean validateOfflineLicense(String licenseKey) {
        LOGGER.debug("Offline license key refused");
        return Boolean.FALSE;
    }
}
