/*
 * Checks what the plugin does on its own rather than on a request to its own pages. This covers
 * its reaction to users and groups changed through the host's user page, the scheduled deletion of
 * old audit entries, and the migrations run at start. Each test sets values on the settings bean
 * directly, triggers the directory event, job or migration, and then reads the settings or audit
 * service to see the effect.
 */
package com.lanvirio.twofactor.bamboo;

import static com.lanvirio.twofactor.bamboo.HostSession.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.host.HostPages;
import com.lanvirio.twofactor.bamboo.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What runs by itself: the directory events of the host's user page, the audit-log cleanup job and
 * the migrations at start.
 */
class BackgroundJobsTest {

    private MoTwoFactorCommonPluginSettings settings;
    private HostSession admin;

    @BeforeEach
    void setUp() throws Exception {
        settings = bean(MoTwoFactorCommonPluginSettings.class);
        admin = HostSession.loggedIn("admin");
    }

    /**
     * Each directory change is a form post to the host's users page, which must answer 302.
     */
    private void directory(String... nameValues) throws Exception {
        assertEquals(302, admin.post(HostPages.USERS_PAGE, nameValues).statusCode());
    }

    @Test
    void aNewUserIsEnabledWhileTwoFactorIsOnForAllUsers() throws Exception {
        // With the all-users flag on, a new user must land on the enabled list; with it off, the
        // next new user must land on the disabled list.
        settings.setEnable2FAForAllUsers(true);
        directory("op", "addUser", "username", "erin", "password", "erin", "fullName", "Erin Eve", "email", "erin@example.com");
        assertTrue(settings.getEnable2FAForUsersList().contains("erin"));
        settings.setEnable2FAForAllUsers(false);
        directory("op", "addUser", "username", "frank", "password", "frank", "fullName", "Frank Fox", "email", "frank@example.com");
        assertTrue(settings.getDisable2FAForUsersList().contains("frank"));

        // erin is given a current method so that a per-user entry is stored and its removal on
        // delete can be checked.
        MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings("erin");
        userSettings.setCurrent2FAMethod("OtpOverEmail");
        settings.setUserSettings("erin", userSettings);
        directory("op", "deleteUser", "username", "erin");
        assertFalse(settings.getEnable2FAForUsersList().contains("erin"));
        // Per-user settings are kept under the prefix plus the username, and deleting the user
        // must remove that key.
        assertNull(settings.getPluginSettings().get("lanvirio.twofactor.MO2FA_USERNAME_PREFIXerin"));
    }

    @Test
    void groupMembershipEnablesAndDisablesTwoFactor() throws Exception {
        // Two groups enable two factor, and gina must stay enabled while she is in either of them.
        settings.setEnable2FAForGroupsList(new ArrayList<>(Arrays.asList("testers", "testers-eu")));
        directory("op", "addUser", "username", "gina", "password", "gina", "fullName", "Gina Gold", "email", "gina@example.com");
        directory("op", "addMembership", "username", "gina", "group", "testers");
        assertTrue(settings.getEnable2FAForUsersList().contains("gina"));
        directory("op", "addMembership", "username", "gina", "group", "testers-eu");
        directory("op", "removeMembership", "username", "gina", "group", "testers-eu");
        assertTrue(settings.getEnable2FAForUsersList().contains("gina"));
        // Leaving the last enabling group must move her from the enabled list to the disabled
        // list.
        directory("op", "removeMembership", "username", "gina", "group", "testers");
        assertFalse(settings.getEnable2FAForUsersList().contains("gina"));
        assertTrue(settings.getDisable2FAForUsersList().contains("gina"));

        // Deleting a group must drop it from the enabled groups, leaving only testers-eu.
        directory("op", "deleteGroup", "group", "testers");
        assertEquals(Collections.singletonList("testers-eu"), settings.getEnable2FAForGroupsList());
    }

    @Test
    void theCleanupJobDeletesAuditLogsOlderThanTheDaysSet() throws Exception {
        MoAuditService auditService = bean(MoAuditService.class);
        // Adds one entry 40 days old and one from now; with 30 days set, only the old one should
        // go.
        auditService.add("oldtimer", "10.9.9.9", new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000), "Login Successful", "-");
        auditService.add("oldtimer", "10.9.9.9", new Date(), "Login Successful", "-");
        settings.setDaysForAutoDeleteLogs(30);
        // The job runs outside this thread, so the count is polled every 100 ms, up to 50 times or
        // about five seconds, before the assertion.
        bean(AuditLogScheduler.class).schedule();
        for (int i = 0; i < 50 && auditService.getSize("All Actions", "All Days", "oldtimer", "") > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, auditService.getSize("All Actions", "All Days", "oldtimer", ""));
    }

    @Test
    void migrationsLeaveStoredValuesInTheirNewFormAndRunOnce() throws Exception {
        // Stores values in the old layout: a plain address list not yet combined with messages,
        // user settings under the bare username harry, and both migration flags cleared.
        settings.setWhitelistIpAddresses(Arrays.asList("10.2", "192.168.1.1"));
        settings.setCombineIpAddressAndIpMessage(false);
        settings.getPluginSettings().put("harry", "{\"current2FAMethod\":\"OtpOverEmail\"}");
        settings.setEnable2FAForUsersList(new ArrayList<>(Collections.singletonList("harry")));
        settings.setUsernameMigrated(false);
        settings.setDisableUsersListMigrated(false);
        MoTwoFactorMigrationEvent migration = bean(MoTwoFactorMigrationEvent.class);
        // afterPropertiesSet runs the migrations here directly.
        migration.afterPropertiesSet();

        Map<String, String> whitelist = settings.getWhitelistIpAddressWithMessages();
        // The old list must become an address-to-message map with - as each message, and 10.2 must
        // be widened to 10.2.*.*.
        assertEquals("-", whitelist.get("10.2.*.*"));
        assertEquals("-", whitelist.get("192.168.1.1"));
        // harry's settings must move to the prefixed key, and the bare key must be removed.
        assertEquals("OtpOverEmail", settings.getUserSettings("harry").getCurrent2FAMethod());
        assertNull(settings.getPluginSettings().get("harry"));
        // The disabled list is filled from users not on the enabled list: alice and bob must join
        // it, harry must not.
        assertTrue(settings.getDisable2FAForUsersList().containsAll(Arrays.asList("alice", "bob")));
        assertFalse(settings.getDisable2FAForUsersList().contains("harry"));

        // A second run with a new old-style list must not migrate it, since the flags now mark the
        // migration as done.
        settings.setWhitelistIpAddresses(Collections.singletonList("172.16"));
        migration.afterPropertiesSet();
        assertFalse(settings.getWhitelistIpAddressWithMessages().containsKey("172.16.*.*"));
    }
}
