/*
 * Tests that a made-up offline license key fails validation and that, after the key is saved and
 * the store's valid-offline-license flag is forced to "true", no valid license file and no
 * defined, evaluation or subscription license is reported, while isLicenseValid still answers TRUE
 * and zero days are left before expiry.
 */
package com.lanvirio.twofactor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.atlassian.bamboo.host.HostPluginSettings;
import com.atlassian.upm.api.util.Option;

import org.junit.jupiter.api.Test;

class MoOfflineLicenseSettingsTest {

    @Test
    void refusesAnUploadedKeyAndNoLicenseIsDefined() {
        // One store backs both settings objects, so the flag put into it below is seen by each of
        // them.
        HostPluginSettings store = new HostPluginSettings();
        MoOfflineLicenseSettings offlineLicenseSettings = new MoOfflineLicenseSettings(store);
        MoTwoFactorCommonPluginSettings settings = new MoTwoFactorCommonPluginSettings(Option::none, store, offlineLicenseSettings, key -> "bamboo");

        String key = "AAAB-some-license-key-text";
        assertFalse(offlineLicenseSettings.validateOfflineLicense(key));
        settings.setOfflineLicenseKey(key);
        store.put(MoTwoFactorCommonPluginConstants.MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED, "true");

        assertFalse(offlineLicenseSettings.getIsValidLicenseFileConfigured());
        assertFalse(settings.isLicenseDefined());
        assertFalse(settings.isEvaluationOrSubscriptionLicense());
        assertEquals(Boolean.TRUE, settings.isLicenseValid());
        assertEquals(0, offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate()));
    }
}
