/*
 * Drives the plugin's admin pages and servlet endpoints over HTTP against the running host, then
 * reads the settings bean or audit service to see what was stored. setUp logs in as admin for each
 * test. Each test posts form name/value pairs and asserts on the returned HTML, the status codes
 * and the stored values. The settings live in the host and persist across tests, so tests that
 * fill lists or change templates or flags put them back when they finish. The tests cover refusal
 * for plain and anonymous users, policy saving, IP and user paging, templates, audit logs, CSV
 * exports, debug logs, reset and the licence page.
 */
package com.lanvirio.twofactor.bamboo;

import static com.lanvirio.twofactor.bamboo.HostSession.bean;
import static com.lanvirio.twofactor.bamboo.HostSession.lastCode;
import static com.lanvirio.twofactor.bamboo.HostSession.location;
import static com.lanvirio.twofactor.bamboo.HostSession.totp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin pages and the endpoints they post to, through the running host.
 */
class AdminPagesTest {

    /**
     * Prefix of the admin action pages; each test appends a page name and ".action".
     */
    private static final String ADMIN = "/admin/twofactor/";
    /**
     * Prefix of the plugin servlets, such as moapi, testtemplate, exportusers and configure2fa.
     */
    private static final String SERVLET = "/plugins/servlet/twofactor/";

    /**
     * Taken from the running host, so it shows exactly what the requests stored, and a value set
     * here is what the endpoints then read.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private HostSession admin;

    @BeforeEach
    void setUp() throws Exception {
        settings = bean(MoTwoFactorCommonPluginSettings.class);
        admin = HostSession.loggedIn("admin");
    }

    /**
     * Posts to the moapi servlet and returns the body. The arguments alternate name, value, name,
     * value, and most actions answer the plain text Success.
     */
    private String moapi(String... nameValues) throws Exception {
        return admin.post(SERVLET + "moapi", nameValues).body();
    }

    @Test
    void aPlainUserIsTurnedAwayFromEachAdminPage() throws Exception {
        HostSession user = HostSession.loggedIn("bob");
        // Every admin page must send bob to the login page with os_destination set instead of
        // rendering.
        for (String page : Arrays.asList("configure", "advancedsettings", "adaptiveauthentication", "userdetails", "lookandfeel", "auditlogs", "troubleshooting")) {
            assertTrue(location(user.get(ADMIN + page + ".action")).contains("/userlogin.action?os_destination="), page);
        }
        // A non-admin gets nothing useful from the exports or the log download: an empty user CSV
        // and a log without INFO lines.
        assertTrue(user.get(SERVLET + "exportusers?action=AllUsers").body().isEmpty());
        assertFalse(user.get(SERVLET + "moapi?action=downloadBambooLogs").body().contains("INFO"));
        // The debug switch posted by bob must leave the stored flag off.
        user.post(SERVLET + "moapi", "action", "enableDebugLogs", "enableDebugLogs", "true");
        assertFalse(settings.getEnableDebugLogs());
        // The template prints 42 only if it is stored and rendered, so 42 must be absent for bob.
        user.post(SERVLET + "testtemplate", "templatePage", "#set($x = 6 * 7)$x");
        assertFalse(user.get(SERVLET + "testtemplate").body().contains("42"));
        // Two factor is switched on first, so a reset by the anonymous POST, which must get 403,
        // would show as the flag turning off.
        settings.setEnableTwoFactor(true);
        assertEquals(403, new HostSession().post(SERVLET + "moconfreset").statusCode());
        assertTrue(settings.getEnableTwoFactor());
        MoSettings webAuthnSettings = bean(MoSettings.class);
        // WebAuthn is switched on so the check after the two refused calls can show that they
        // changed nothing.
        webAuthnSettings.setEnableWebAuthn(true);
        assertEquals(403, user.post("/plugins/servlet/webAuthn/DataStore", "action", "clearPlugin").statusCode());
        assertEquals(403, user.post("/plugins/servlet/webAuthn/MoSecureUtil", "action", "ResetWebAuthnForAllUsers").statusCode());
        assertTrue(webAuthnSettings.getEnableWebAuthn());
    }

    @Test
    void savesThePolicyAndShowsItKept() throws Exception {
        // twoFactorMethodForUser is sent twice, and both values must be kept, in order, as the
        // selected methods.
        String saved = admin.post(ADMIN + "configure.action", "settingsSubmitted", "true", "enableTwoFactor", "true",
                "twoFactorMethodForUser", "GoogleAuthenticator", "twoFactorMethodForUser", "SecurityQuestion",
                "enableEnforceCurrentMethod", "true", "primaryMethodForUser", "SecurityQuestion").body();
        assertTrue(saved.contains("Two Factor Settings Updated"), saved);
        assertEquals(Arrays.asList("GoogleAuthenticator", "SecurityQuestion"), settings.get2FAMethodForUserList());
        assertEquals("SecurityQuestion", settings.getPrimary2faMethodForUser());
        // On reload, the primary method's radio button is rendered as checked from the stored
        // value.
        assertTrue(admin.get(ADMIN + "configure.action").body().contains("value=\"SecurityQuestion\" checked"));
    }

    @Test
    void refusesAPolicyWhosePrimaryMethodIsNotSelected() throws Exception {
        // OtpOverEmail is chosen as primary but is not among the selected methods, so the page
        // must show an error and save nothing.
        String page = admin.post(ADMIN + "configure.action", "settingsSubmitted", "true", "twoFactorMethodForUser", "GoogleAuthenticator",
                "enableEnforceCurrentMethod", "true", "primaryMethodForUser", "OtpOverEmail").body();
        assertTrue(page.contains("class=\"error\""), page);
        assertFalse(page.contains("Two Factor Settings Updated"));
        // A submission with no methods at all is refused as well.
        assertTrue(admin.post(ADMIN + "configure.action", "settingsSubmitted", "true").body().contains("class=\"error\""));
    }

    @Test
    void adminSetsUpTheirOwnTotpFromTheSettingsPage() throws Exception {
        // With secret sharing on, the page shows the admin's TOTP secret in a code element. The
        // pattern matches only the base32 letters A to Z and the digits 2 to 7.
        settings.setEnableShareSecretKey(true);
        Matcher secret = Pattern.compile("<code>([A-Z2-7]+)</code>").matcher(admin.get(ADMIN + "configure.action").body());
        assertTrue(secret.find());
        // totp turns the secret into a code, which is posted to configure2fa; GoogleAuthenticator
        // must then be among the admin's configured methods.
        HttpResponse<String> configured = admin.post(SERVLET + "configure2fa", "method", "GoogleAuthenticator", "otp", totp(secret.group(1), 0));
        assertEquals(200, configured.statusCode(), configured.body());
        assertTrue(settings.getUserSettings("admin").getConfigured2FAMethodsByUser().contains("GoogleAuthenticator"));
        assertTrue(admin.get(ADMIN + "configure.action").body().contains("Mobile authenticator: configured"));
    }

    @Test
    void theWelcomePromptIsShownUntilDismissed() throws Exception {
        settings.setShowWelcomePrompt(true);
        assertTrue(admin.get(ADMIN + "configure.action").body().contains("id=\"welcome\""));
        // Dismissing the prompt through moapi is stored, so the next page load leaves out the
        // welcome block.
        assertEquals("Success", moapi("action", "disableWelcomePrompt"));
        assertFalse(admin.get(ADMIN + "configure.action").body().contains("id=\"welcome\""));
    }

    @Test
    void advancedSettingsAreSavedAndUsedByTheUserPages() throws Exception {
        // Saves all advanced settings in one post. The SMS gateway URL points back at the host
        // with ##phone## and ##message## placeholders, and the skip list is empty.
        String page = admin.post(ADMIN + "advancedsettings.action", "settingsSubmitted", "true", "rememberMeDeviceDuration", "30",
                "bruteForceNumberOfAttempts", "3", "bruteForceTimeInterval", "1 hour", "bruteForceCustomTimeDuration", "1",
                "bruteForceCustomTimeInterval", "minutes", "otpLength", "8", "otpValidityDuration", "5", "appLabel", "OurBamboo",
                "emailSubject", "Your code", "emailTemplate", "Code for $$username$$: $$otp$$", "smsGateway", "Custom Gateway",
                "smsGatewayUrl", admin.baseUrl + "/smsgateway?phone=##phone##&message=##message##", "skip2faUrls", "").body();
        assertTrue(page.contains("Two Factor Settings Updated"), page);
        assertEquals("OurBamboo", settings.getAppLabel("Bamboo"));

        // With email OTP as the only method, a new user's inline registration page sends a code,
        // and its length must follow the otpLength of 8 saved above.
        settings.set2FAMethodForUserList(Arrays.asList("OtpOverEmail"));
        String user = HostSession.newUser();
        HostSession session = HostSession.loggedIn(user);
        session.get(SERVLET + "inlineregistration_otpoveremail");
        assertEquals(8, lastCode(user + "@example.com").length());
    }

    @Test
    void refusesAnOtpLengthOutOfRange() throws Exception {
        // 12 is outside the allowed 4 to 8, so the page returns the range message.
        String page = admin.post(ADMIN + "advancedsettings.action", "settingsSubmitted", "true", "otpLength", "12", "otpValidityDuration", "5").body();
        assertTrue(page.contains("The OTP Length must be between 4 to 8."), page);
    }

    @Test
    void addsSearchesAndRemovesAllowedAddresses() throws Exception {
        // IP management is switched to the allow-list view before the adaptive authentication form
        // is posted.
        assertEquals("Success", moapi("action", "ChangeIpManagementSelectedAction", "selectedAction", "WhitelistIpAction"));
        // The partial address 10.2 is accepted and is later found stored as 10.2.*.*, with -
        // standing for the missing message.
        assertTrue(admin.post(ADMIN + "adaptiveauthentication.action", "whiteListIpFormSubmitted", "true", "ipAddress", "10.2").body()
                .contains("Successfully Added Whitelist IP Address"));
        admin.post(ADMIN + "adaptiveauthentication.action", "whiteListIpFormSubmitted", "true", "ipAddress", "192.168.1.0/24", "ipAddressMessage", "office");
        // 300 is not a valid octet, so this address is refused with the invalid-address message.
        assertTrue(admin.post(ADMIN + "adaptiveauthentication.action", "whiteListIpFormSubmitted", "true", "ipAddress", "300.1.1.1").body()
                .contains("Invalid IP Address. Please add the valid one."));
        assertEquals("-", settings.getWhitelistIpAddressWithMessages().get("10.2.*.*"));

        // Searching for 192 must list the /24 range and leave out the 10.2 entry.
        String found = admin.post(ADMIN + "adaptiveauthentication.action", "whiteListIpSearchKeyword", "192").body();
        assertTrue(found.contains("192.168.1.0/24") && !found.contains("10.2.*.*"), found);
        // Removal uses the stored form of the address, 10.2.*.*, not the form that was typed.
        assertEquals("Success", moapi("action", "RemoveWhitelistIp", "ipAddress", "10.2.*.*"));
        assertFalse(settings.getWhitelistIpAddressWithMessages().containsKey("10.2.*.*"));
    }

    @Test
    void theConfigurationSaveEndpointKeepsAllowedAddressesForTheIpPage() throws Exception {
        moapi("action", "ChangeIpManagementSelectedAction", "selectedAction", "WhitelistIpAction");
        // moconfsave takes the allowed addresses as a JSON object mapping address to message. It
        // must store them where the adaptive authentication page reads them.
        assertEquals("Success", admin.post(SERVLET + "moconfsave", "action", "setWhitelistIpAddressWithMessages",
                "whitelistIpAddresses", "{\"10.5.5.5\":\"lab\"}").body());
        assertTrue(admin.get(ADMIN + "adaptiveauthentication.action").body().contains("10.5.5.5"));
        // Removes the address again so it does not reach later tests.
        moapi("action", "RemoveWhitelistIp", "ipAddress", "10.5.5.5");
    }

    @Test
    void pagesOfBlockedAddressesHoldTwentyEach() throws Exception {
        moapi("action", "ChangeIpManagementSelectedAction", "selectedAction", "BlacklistIpAction");
        Map<String, String> blocked = new HashMap<>();
        for (int i = 10; i < 35; i++) {
            blocked.put("172.16.0." + i, "-");
        }
        settings.setBlacklistIpAddressWithMessages(blocked);
        try {
            // At twenty per page, the page for indexes 21 to 40 holds the last 5. The number of
            // split pieces minus one counts the table cells that start with the address prefix.
            String second = admin.get(ADMIN + "adaptiveauthentication.action?startIndex=21&endIndex=40").body();
            assertEquals(5, second.split("<td>172\\.16\\.0\\.").length - 1);
        } finally {
            // Empties the list even when the assertion fails, since later tests share the
            // settings.
            settings.setBlacklistIpAddressWithMessages(new HashMap<>());
        }
    }

    @Test
    void firstPageOfLockedUsersHoldsTwenty() throws Exception {
        moapi("action", "ChangeUserManagementSelectedAction", "selectedAction", "LockedUserAction");
        Map<String, String> locked = new HashMap<>();
        for (int i = 10; i < 35; i++) {
            // Each value is the lock's expiry in epoch milliseconds, one hour from now, then =====
            // and the address, so all 25 users are still locked when the page is drawn.
            locked.put("locked" + i, (System.currentTimeMillis() + 3600000) + "=====10.0.0.1");
        }
        settings.setLockedUserDetails(locked);
        try {
            String first = admin.get(ADMIN + "userdetails.action").body();
            // Of the 25 locked users, the first page shows 20.
            assertEquals(20, first.split("<td>locked").length - 1);
        } finally {
            // Empties the list even when the assertion fails, since later tests share the
            // settings.
            settings.setLockedUserDetails(new HashMap<>());
        }
    }

    @Test
    void listsUsersAndEnablesTwoFactorForAGroupAndExcludesOne() throws Exception {
        moapi("action", "ChangeUserManagementSelectedAction", "selectedAction", "UserAction");
        assertTrue(admin.get(ADMIN + "userdetails.action").body().contains("<td>alice</td>"));
        // Enabling the developers group must add its members alice and carol to the enabled users
        // list.
        assertEquals("Success", moapi("action", "Enable2faForGroup", "groupname", "developers"));
        assertTrue(settings.getEnable2FAForUsersList().containsAll(Arrays.asList("alice", "carol")));
        // The EnabledUsers filter must list carol with the status enabled.
        String enabled = admin.post(ADMIN + "userdetails.action", "userDetailsSubmitted", "true", "userSearchFilter", "EnabledUsers").body();
        assertTrue(enabled.contains("<td>carol</td>") && enabled.contains("<td>enabled</td>"), enabled);

        moapi("action", "ChangeUserManagementSelectedAction", "selectedAction", "GroupAction");
        // Excluded groups are sent as one comma-separated value and stored as a list in the order
        // given.
        admin.post(ADMIN + "userdetails.action", "currentForm", "Form1", "excludeGroups", "bamboo-admin,developers");
        assertEquals(Arrays.asList("bamboo-admin", "developers"), settings.getExclude2faForGroupList());
        // Disabling the group takes its members back off the enabled list.
        assertEquals("Success", moapi("action", "Disable2faForGroup", "groupname", "developers"));
        assertFalse(settings.getEnable2FAForUsersList().contains("alice"));
    }

    @Test
    void anEditedTemplateIsPreviewedAndUsedByTheUserPage() throws Exception {
        // $username and $nextPage are template variables. The look-and-feel page must show them as
        // written, while testtemplate and the user page render them.
        String template = "<h1>Custom welcome for $username</h1><a href=\"$nextPage\">Go</a>";
        admin.post(ADMIN + "lookandfeel.action", "settingsSubmitted", "true", "welcomeMessageTemplate", template);
        assertTrue(admin.get(ADMIN + "lookandfeel.action").body().contains("Custom welcome for $username"));
        admin.post(SERVLET + "testtemplate", "templatePage", template);
        assertTrue(admin.get(SERVLET + "testtemplate").body().contains("Custom welcome for"));

        HostSession user = HostSession.loggedIn("bob");
        // Rendered for bob, $username becomes his full name, Bob Builder.
        assertTrue(user.get(SERVLET + "inlineregistration_2faenabledinfo").body().contains("Custom welcome for Bob Builder"));
        // Saves an empty template so the custom one does not reach later tests.
        admin.post(ADMIN + "lookandfeel.action", "settingsSubmitted", "true", "welcomeMessageTemplate", "");
    }

    @Test
    void auditLogsShowTheLoginsAndFilterThem() throws Exception {
        // With email OTP only, the new user's inline registration sends a code, and the posted
        // 1234 must be logged as a failed configuration.
        settings.set2FAMethodForUserList(Arrays.asList("OtpOverEmail"));
        String user = HostSession.newUser();
        HostSession session = HostSession.loggedIn(user);
        session.get(SERVLET + "inlineregistration_otpoveremail");
        session.post(SERVLET + "inlineregistration_otpoveremail", "otpCode", "1234");

        // Filters by that user, the failed-configuration action and a period of 1; the count line
        // must read 1 logs.
        String page = admin.post(ADMIN + "auditlogs.action", "auditLogsUserDetailsSubmitted", "true", "auditLogUsernameSearchKeyword", user,
                "filterUsersByAction", "2FA Configuration Failed", "filterUsersByPeriod", "1").body();
        assertTrue(page.contains("<td>" + user + "</td>") && page.contains("1 logs."), page);
        // The same user has no entries under the successful-login action.
        assertTrue(admin.post(ADMIN + "auditlogs.action", "auditLogsUserDetailsSubmitted", "true", "auditLogUsernameSearchKeyword", user,
                "filterUsersByAction", "Login Successful").body().contains("0 logs."));

        // Turning on auto delete with 15 days must store both the flag and the day count.
        admin.post(ADMIN + "auditlogs.action", "autoDeleteAuditLogsDetailsSubmitted", "true", "autoDeleteAuditLogs", "true", "autoDeleteLogsAfterDays", "15");
        assertEquals(15, settings.getDaysForAutoDeleteLogs());
        assertTrue(settings.getAutoDeleteAuditLogs());
    }

    @Test
    void auditLogsArePagedTwentyAtATimeNewestFirst() throws Exception {
        MoAuditService auditService = bean(MoAuditService.class);
        long now = System.currentTimeMillis();
        // Adds 21 entries one second apart, with paged0 the oldest and paged20 the newest.
        for (int i = 0; i < 21; i++) {
            auditService.add("paged" + i, "10.9.9.9", new Date(now + i * 1000L), "Login Failed", "-");
        }
        // This is page 2 of the search for paged. Newest first at twenty per page puts paged20 to
        // paged1 on page 1 and leaves only paged0 here.
        String second = admin.get(ADMIN + "auditlogs.action?currentIndex=2&logsUsernameSearchKeywordUrl=paged").body();
        assertTrue(second.contains("21 logs.") && second.contains("<td>paged0</td>"), second);
        assertEquals(1, second.split("<td>paged").length - 1);
    }

    @Test
    void exportsUsersGroupsAndAuditLogsAsCsv() throws Exception {
        assertTrue(admin.get(SERVLET + "exportusers?action=AllUsers").body().contains("alice,alice@example.com"));
        assertTrue(admin.get(SERVLET + "exportgroups?action=AllGroups").body().contains("developers"));
        bean(MoAuditService.class).add("exported", "10.8.8.8", new Date(), "Login Successful", "OtpOverEmail");
        bean(MoAuditService.class).add("exported", "10.8.8.9", new Date(), "Login Successful", "OtpOverEmail");
        HttpResponse<String> logs = admin.get(SERVLET + "exportauditlogs?username=exported&ip=10.8.8.8&action=All+Actions&period=All+Days&logtype=");
        // The download's file name comes from the Content-Disposition header.
        assertTrue(logs.headers().firstValue("Content-Disposition").orElse("").contains("Bamboo_2FA_Audit_Logs.csv"));
        String[] rows = logs.body().split("\n");
        assertEquals(3, rows.length, logs.body());
        assertTrue(rows[2].startsWith("1,exported,") && rows[2].endsWith(",10.8.8.8,Login Successful,OtpOverEmail"), rows[2]);
    }

    @Test
    void debugLoggingIsTurnedOnAndTheLogDownloaded() throws Exception {
        // With debug logging on, the downloaded log must contain FINE records; the switch is
        // turned off at the end for the other tests.
        assertEquals("Success", moapi("action", "enableDebugLogs", "enableDebugLogs", "true"));
        assertTrue(settings.getEnableDebugLogs());
        assertTrue(admin.get(ADMIN + "troubleshooting.action").body().contains("Debug logging is on"));
        HttpResponse<String> log = admin.get(SERVLET + "moapi?action=downloadBambooLogs");
        assertTrue(log.body().contains("FINE"), log.body());
        moapi("action", "enableDebugLogs", "enableDebugLogs", "false");
    }

    @Test
    void resetsAllSettingsAndAuditLogs() throws Exception {
        settings.setEnableTwoFactor(true);
        MoAuditService auditService = bean(MoAuditService.class);
        auditService.add("someone", "10.0.0.1", new Date(), "Login Failed", "-");
        // A GET to moconfreset answers with a page naming configure.action. It must turn two
        // factor off and leave no audit entries.
        assertTrue(admin.get(SERVLET + "moconfreset").body().contains("/admin/twofactor/configure.action"));
        assertFalse(settings.getEnableTwoFactor());
        assertEquals(0, auditService.getSize("All Actions", "All Days", "", ""));
    }

    @Test
    void theLicencePageSaysNoLicenceIsInstalled() throws Exception {
        // With no licence stored, the licence page must say that none is installed.
        assertTrue(admin.get(SERVLET + "offlinelicense").body().contains("No valid licence is installed."));
    }
}
