/*
 * Runs one-time data migrations on the stored two-factor settings when Spring initializes this
 * bean, then leaves the settings in their newer shape. Each migration is guarded by a boolean flag
 * read from the shared settings object, and the flag is set only after the migration returns, so
 * later startups skip it. The migrations rewrite remember-me device strings, move per-user records
 * out of raw plugin-setting keys, derive a disabled-users list from the Bamboo user list, turn IP
 * lists into maps with comments, and reorder audit logs. The Crowd bypass option has no flag and
 * is recomputed on every startup.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.seraph.config.SecurityConfigFactory;
import com.google.gson.Gson;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MoTwoFactorMigrationEvent implements InitializingBean, DisposableBean {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorMigrationEvent.class);
    /**
     * Shared settings store that every migration reads from and writes back to; all state changes
     * in this class go through it.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Used only to fetch the full user list for the disabled-users migration.
     */
    private MoTwoFactorPluginHandler pluginHandler;


    public MoTwoFactorMigrationEvent(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
    }

    /**
     * Spring calls this once the bean is constructed, and the steps run in a fixed order. If any
     * migration throws, the exception propagates before its flag is set, so that migration and all
     * later steps run again on the next startup.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("MoTwoFactorMigrationEvent afterPropertiesSet Called");
        // The flag is set even when the migration finds nothing to change, such as Remember Me
        // being disabled, so it is attempted only once.
        if (!settings.getRememberMeMigrated()) {
            LOGGER.debug("Migrating Remember Me Settings - Removed Resolution info");
            migrateRememberMeDeviceDetails();
            settings.setRememberMeMigrated(true);
        } else {
            LOGGER.debug("Remember Me Settings are Already Migrated");
        }

        if (!settings.getUsernameMigrated()) {
            migrateUserNameSettings();
            settings.setUsernameMigrated(true);
        } else {
            LOGGER.debug("username settings are already migrated");
        }

        // This check runs on every startup. It matches on the text of the authenticator's toString
        // containing "crowd"; otherwise both the allow and the bypass options are forced off, so a
        // previously enabled bypass is switched off too.
        if (SecurityConfigFactory.getInstance().getAuthenticator().toString().contains("crowd")) {
            settings.setAllowByPass2faAfterCrowdSso(true);
        } else {
            settings.setAllowByPass2faAfterCrowdSso(false);
            settings.setBypass2faAfterCrowdSso(false);
        }

          // Reads the enabled-users list, so it sees any changes the username migration made
          // earlier in this method.
          if (!settings.getDisableUsersListMigrated()) {
            migrateDisableUsersSettings();
            settings.setDisableUsersListMigrated(true);
        } else {
            LOGGER.debug("Disabled users settings are already migrated");
        }

        if (!settings.getCombineIpAddressAndIpMessage()) {
            LOGGER.debug("Migrating IP Address list to IP Address Map with IP Comments");
            migrateWhiteListIpAddressToIpAddressMapWithIpComments();
            migrateBlackListIpAddressToIpAddressMapWithIpComments();
            settings.setCombineIpAddressAndIpMessage(true);
        } else {
            LOGGER.debug("IP Address list is already migrated to IP Address Map with IP Comments");
        }

        if(!settings.getAuditLogsSchedulerMigrate()) {
            LOGGER.debug("Migrating Audit logs: enabling auto delete logs");
            List<String> oldAuditLogs = settings.getAuditLogs();
                // Only the first two entries are compared, to guess the stored order. If entry 0
                // is older than entry 1, the list is oldest-first and is reversed to newest-first.
                // With zero or one entry nothing is reordered, but auto-delete is still enabled
                // below.
                if(oldAuditLogs.size() > 1) {
                    Gson gson = new Gson();
                    MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(oldAuditLogs.get(0), MoTwoFactorCommonAuditLogDetails.class);
                    // Parsing uses the default locale and this exact pattern; an entry in another
                    // format throws ParseException, which leaves the audit flag unset.
                    Date StringToDateForDatabaseEntry1 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(backToObject.getLoginDateWithTime());
                    LOGGER.debug("\n oldAuditLogs index 0 :" + backToObject.getLoginDateWithTime());
                    backToObject = gson.fromJson(oldAuditLogs.get(1), MoTwoFactorCommonAuditLogDetails.class);
                    Date StringToDateForDatabaseEntry2 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(backToObject.getLoginDateWithTime());
                    LOGGER.debug("\n oldAuditLogs index 1 :"+backToObject.getLoginDateWithTime());
                    LOGGER.debug("\n entry 1 :" + StringToDateForDatabaseEntry1.getTime());
                    LOGGER.debug("\n entry 2 :" + StringToDateForDatabaseEntry2.getTime());
                    if (StringToDateForDatabaseEntry1.getTime() < StringToDateForDatabaseEntry2.getTime()) {
                        LOGGER.debug("\n reversing logs");
                        Collections.reverse(oldAuditLogs);
                        settings.setAuditLogs(oldAuditLogs);
                    }
                }
            // Auto-delete is switched on whether or not the logs were reversed.
            settings.setAutoDeleteAuditLogs(true);
            settings.setAuditLogsSchedulerMigrate(true);
        } else {
            LOGGER.debug("Audit logs are already migrated");
        }
    }

    /**
     * Pads each whitelisted entry to four dot-separated parts with wildcards and stores it with
     * the placeholder comment "-". For example, "10.2" splits into 2 parts and becomes "10.2.*.*".
     * Entries with four or more parts are kept unchanged and untrimmed. Duplicate results collapse
     * into one map key. On an empty list no map is written, so any existing map is left as it is.
     */
    private void migrateWhiteListIpAddressToIpAddressMapWithIpComments() {
        LOGGER.debug("Migrating WhiteList IP Addresses - Mapping IP Addresses with IP Comments");
        Map<String, String> listOfIpAddressesWithIpComments = new HashMap<>();
        List<String> listOfIpAddresses = settings.getWhitelistIpAddresses();
        String validIpAddress;
        int count;
        if(listOfIpAddresses.size() > 0) {
            for(String IpAddress : listOfIpAddresses) {
                // String.split drops trailing empty parts, so the count is the number of non-empty
                // leading segments plus any inner empty ones.
                count = IpAddress.split("\\.").length;
                if (count == 1) {
                    validIpAddress = IpAddress.trim() + ".*.*.*";
                } else if (count == 2) {
                    validIpAddress = IpAddress.trim() + ".*.*";
                } else if (count == 3) {
                    validIpAddress = IpAddress.trim() + ".*";
                } else {
                    validIpAddress = IpAddress;
                }
                LOGGER.debug("Migrating IP Address = " + validIpAddress);
                listOfIpAddressesWithIpComments.put(validIpAddress, "-");
            }
            settings.setWhitelistIpAddressWithMessages(listOfIpAddressesWithIpComments);
            LOGGER.debug("Successfully Migrated WhiteList IP Addresses to IP Address Map with IP Comments");
        } else {
            LOGGER.error("List of IP Addresses is empty. No IP Address is whitelisted yet!");
        }
    }

    /**
     * Applies the same padding and "-" comment rules as the whitelist migration to the blacklist
     * and writes the blacklist map.
     */
    private void migrateBlackListIpAddressToIpAddressMapWithIpComments() {
        LOGGER.debug("Migrating BlackList IP Addresses - Mapping IP Addresses with IP Comments");
        Map<String, String> listOfIpAddressesWithIpComments = new HashMap<>();
        List<String> listOfIpAddresses = settings.getBlacklistIpAddresses();
        String validIpAddress;
        int count;
        if(listOfIpAddresses.size() > 0) {
            for(String IpAddress : listOfIpAddresses) {
                count = IpAddress.split("\\.").length;
                if (count == 1) {
                    validIpAddress = IpAddress.trim() + ".*.*.*";
                } else if (count == 2) {
                    validIpAddress = IpAddress.trim() + ".*.*";
                } else if (count == 3) {
                    validIpAddress = IpAddress.trim() + ".*";
                } else {
                    validIpAddress = IpAddress;
                }
                LOGGER.debug("Migrating IP Address = " + validIpAddress);
                listOfIpAddressesWithIpComments.put(validIpAddress, "-");
            }
            settings.setBlacklistIpAddressWithMessages(listOfIpAddressesWithIpComments);
            LOGGER.debug("Successfully Migrated BlackList IP Addresses to IP Address Map with IP Comments");
        } else {
            LOGGER.error("List of IP Addresses is empty. No IP Address is blacklisted yet!");
        }
    }

    /**
     * Rewrites each configured user's remember-me device strings so no segment carries resolution
     * details. Users with no stored devices are not written back. When Remember Me is disabled
     * nothing changes, yet the caller still marks this migration as done.
     */
    private void migrateRememberMeDeviceDetails() {

        LOGGER.debug("Migrating Remember Me Device Details - Removing resolution parameter from device fingerprint");

        if (settings.getEnableRememberMeDevice()) {                                   //Remember me
            LOGGER.debug("Remember Me is enabled");
            List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();
            for (String username : listOf2FAConfiguredUsers) {
                LOGGER.debug("username in listOf2FAConfiguredUsers: " + username);
                MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
                List<String> rememberMeDeviceDetails = twoFactorUserSettings.getRememberMeDeviceDetails();
                if (rememberMeDeviceDetails.size() > 0) {
                    LOGGER.debug("rememberMeDeviceDetails.size() > 0");
                    List<String> newRememberMeDeviceDetails = new ArrayList<>();
                    for (String device : rememberMeDeviceDetails) {
                        LOGGER.debug("device: " + device);
                        // A device without the resolution marker is kept as it is.
                        if (device.contains("Current Resolution")) {
                            newRememberMeDeviceDetails.add(removeResolutionDetails(device));
                        } else {
                            LOGGER.debug("Resolution details are already removed from this device details");
                            newRememberMeDeviceDetails.add(device);
                        }
                    }
                    twoFactorUserSettings.setRememberMeDeviceDetails(newRememberMeDeviceDetails);
                    // The modified user settings must be saved back explicitly; changing the list
                    // alone is not assumed to persist.
                    settings.setUserSettings(username, twoFactorUserSettings);
                } else {
                    LOGGER.debug("No device details stored for this user");
                }

            }
        } else {
            LOGGER.debug("Remember Me is not enabled");
        }
    }

    /**
     * Splits on "||", always keeps the first segment, and drops each later segment containing
     * "Current Resolution". For example, "a||Current Resolution x||b" becomes "a||b". A marker in
     * the first segment is kept.
     */
    private String removeResolutionDetails(String currentDeviceDetails) {
        LOGGER.debug("currentDeviceDetails: " + currentDeviceDetails);
        String[] detailsArray = currentDeviceDetails.split("\\|\\|");
        String newDeviceDetails = detailsArray[0];
        for (int i = 1; i < detailsArray.length; i++) {
            if (!detailsArray[i].contains("Current Resolution")) {
                newDeviceDetails = newDeviceDetails.concat("||" + detailsArray[i]);
            }
        }
        LOGGER.debug("newDeviceDetails: " + newDeviceDetails);
        return newDeviceDetails;
    }

    /**
     * Moves each user's JSON record from a plugin-settings key equal to the bare username into the
     * user-settings store through setUserSettings, then removes the old key. A user with no entry
     * under that key is skipped, so reruns are harmless.
     */
    private void migrateUserNameSettings() {
        LOGGER.debug("Migrating Username Settings. Adding prefix before username while saving to database.");

        //handle enable2FAForUsersList list
        List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
        if (enable2FAForUsersList.size() > 0) {
            LOGGER.debug("Migrating Username Settings for 2fa enabled users.");
            LOGGER.debug("Enable2FAForUsersList: " + Arrays.toString(enable2FAForUsersList.toArray()));
            for (String enabledUser : enable2FAForUsersList) {
                LOGGER.debug("Migrating user : " + enabledUser);
                // The stored value is cast to String and must hold JSON that getFromJsonObject can
                // read.
                if (settings.getPluginSettings().get(enabledUser) != null) {
                    settings.setUserSettings(enabledUser, settings.getFromJsonObject(
                            (String) settings.getPluginSettings().get(enabledUser)));
                    settings.getPluginSettings().remove(enabledUser);
                } else {
                    LOGGER.debug("No entry found in database for : " + enabledUser + " :- MO2FA_USERNAME_PREFIX prefix is already added.");
                }
            }
        }
        else {
            LOGGER.debug("enable2FAForUsersList empty.");
        }
        //Handle listOf2FAConfiguredUsers

        List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();
        if (listOf2FAConfiguredUsers.size() > 0) {
            LOGGER.debug("Migrating Username Settings for users who have configured 2fa but their 2fa is disabled.");
            LOGGER.debug("ListOf2FAConfiguredUsers: " + Arrays.toString(listOf2FAConfiguredUsers.toArray()));
            for (String configuredUser : listOf2FAConfiguredUsers) {
                // Users in both lists were already handled by the first loop, whose removal of
                // their raw entry would make them skip here anyway.
                if (!enable2FAForUsersList.contains(configuredUser)) {
                    LOGGER.debug("Migrating user : " + configuredUser);
                    if (settings.getPluginSettings().get(configuredUser) != null) {
                        settings.setUserSettings(configuredUser, settings.getFromJsonObject(
                                (String) settings.getPluginSettings().get(configuredUser)));
                        settings.getPluginSettings().remove(configuredUser);
                    } else {
                        LOGGER.debug("No entry found in database for : " + configuredUser + " :- MO2FA_USERNAME_PREFIX prefix is already added.");
                    }
                }
            }
        }
        else {
            LOGGER.debug("listOf2FAConfiguredUsers empty.");
        }
    }

    /**
     * Stores every Bamboo user not in the enabled list as disabled. CollectionUtils.subtract
     * returns a new list and removes one occurrence per enabled entry. For example, all users [a,
     * b, c] with enabled [b] gives [a, c]. Enabled names missing from the Bamboo list are ignored.
     */
    private void migrateDisableUsersSettings() {
        List<String> allUsers = pluginHandler.getUserFromBambooUsingUsername("", -1);
        List<String> enabled2FAForUsersList = settings.getEnable2FAForUsersList();
        List<String> disable2FAForUsersList = (List<String>) CollectionUtils.subtract(allUsers, enabled2FAForUsersList);
        settings.setDisable2FAForUsersList(disable2FAForUsersList);
    }

    /**
     * Nothing to release: only logs the call.
     */
    @Override
    public void destroy() throws Exception {
        LOGGER.debug("destroy method called");
    }
}
