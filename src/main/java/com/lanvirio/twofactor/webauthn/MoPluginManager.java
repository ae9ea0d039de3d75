/*
 * Answers license questions for the plugin by querying the UPM license manager on every call;
 * nothing is cached. A missing license counts as valid. Only a license that is present but
 * invalid, or that has an error, counts as invalid.
 */
package com.lanvirio.twofactor.webauthn;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoPluginManager
{
    private static Log LOGGER = LogFactory.getLog( MoPluginManager.class );

    private PluginSettingsFactory pluginSettingsFactory;
    private PluginLicenseManager pluginLicenseManager;

    public MoPluginManager(PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager pluginLicenseManager)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * TRUE only when the license is present but invalid and is an evaluation or subscription
     * license. When no license is defined, isLicenseValid returns TRUE, so get() is never reached
     * on an empty license.
     */
    public Boolean isEvaluationOrSubscriptionLicense()
    {
        if (!isLicenseValid()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            if (pluginLicense.isEvaluation() || pluginLicense.isSubscription()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * An undefined license falls through and counts as valid. A defined one is invalid if
     * isValid() is false or any error is present.
     */
    public Boolean isLicenseValid()
    {
        if (pluginLicenseManager.getLicense().isDefined())
        {
            LOGGER.debug(" pluginLicenseManager.getLicense().isDefined() : "+pluginLicenseManager.getLicense().isDefined() );

            if (!pluginLicenseManager.getLicense().get().isValid() || pluginLicenseManager.getLicense().get().getError().isDefined())
            {
                LOGGER.error("Invalid License");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Any exception from the license manager is logged and reported as false.
     */
    public boolean isLicenseDefined()
    {
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.error("An exception occurs while verifying the license");
        }
        return Boolean.FALSE;
    }
}
