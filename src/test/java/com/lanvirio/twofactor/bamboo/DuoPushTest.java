/*
 * Exercises Duo push registration and validation through the plugin servlets. setUp sets the Duo
 * integration key, secret and host name and enables alice, bob and carol. It also takes them off
 * the configured users list, so each test starts with them unregistered. The tests then read the
 * settings to check whether an approved, denied or missing device changes the user's current
 * method or the configured list.
 */
package com.lanvirio.twofactor.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Duo push through the running host, against the stand-in Duo client: alice's device allows,
 * carol's denies, bob is not enrolled.
 */
class DuoPushTest {

    private static final String SERVLET = "/plugins/servlet/twofactor/";

    private MoTwoFactorCommonPluginSettings settings;

    @BeforeEach
    void setUp() throws Exception {
        // twoFactorFor returns the settings with Duo push as the method used here.
        settings = HostSession.twoFactorFor("DuoPushNotification");
        settings.setDuoPushNotificationIntegrationKey("DIXXXXXXXXXXXXXXXXXX");
        settings.setDuoPushNotificationSecretKey("secret");
        settings.setDuoPushNotificationHostName("api-test.duosecurity.com");
        List<String> enabled = new ArrayList<>(settings.getEnable2FAForUsersList());
        enabled.addAll(Arrays.asList("alice", "bob", "carol"));
        settings.setEnable2FAForUsersList(enabled);
        // The configured list is edited and stored back, so earlier registrations of these users
        // do not carry over.
        List<String> configured = settings.getListOf2FAConfiguredUsers();
        configured.removeAll(Arrays.asList("alice", "bob", "carol"));
        settings.setListOf2FAConfiguredUsers(configured);
    }

    @Test
    void anEnrolledUserRegistersDuoPushThenValidatesWithIt() throws Exception {
        // A session that has only a username cookie and no login must not validate alice onto the
        // configured list.
        HostSession stranger = new HostSession();
        stranger.cookie("BAMBOO_USERNAME", "alice");
        stranger.post(SERVLET + "validate_duopushnotification");
        assertFalse(settings.getListOf2FAConfiguredUsers().contains("alice"));

        HostSession alice = HostSession.loggedIn("alice");
        assertEquals(200, alice.get(SERVLET + "inlineregistration_duopushnotification").statusCode());
        // The registration post must redirect and record Duo push as alice's current method.
        assertEquals(302, alice.post(SERVLET + "inlineregistration_duopushnotification").statusCode());
        assertEquals("DuoPushNotification", settings.getUserSettings("alice").getCurrent2FAMethod());

        // A fresh login, so the validate page is reached as an already registered user.
        HostSession again = HostSession.loggedIn("alice");
        assertTrue(again.get(SERVLET + "validate_duopushnotification").body().contains("Approve the Duo push"));
        assertEquals(302, again.post(SERVLET + "validate_duopushnotification").statusCode());
    }

    @Test
    void aDeniedPushIsRefused() throws Exception {
        HostSession carol = HostSession.loggedIn("carol");
        // carol's push is denied, so registration must show an error.
        assertTrue(carol.post(SERVLET + "inlineregistration_duopushnotification").body().contains("class=\"error\""));
        MoTwoFactorCommonUserSettings carolSettings = settings.getUserSettings("carol");
        // carol is then marked as registered by hand, so the check below shows that validation
        // also refuses the denied push.
        carolSettings.setConfigured2FAMethodsByUser("DuoPushNotification");
        settings.setUserSettings("carol", carolSettings);
        settings.addTo2FAConfiguredUsersList("carol");
        assertTrue(carol.post(SERVLET + "validate_duopushnotification").body().contains("class=\"error\""));
    }

    @Test
    void anUnenrolledUserIsShownTheEnrolLink() throws Exception {
        // bob has no Duo device, so the page must offer the enrol link with his username.
        String page = HostSession.loggedIn("bob").get(SERVLET + "inlineregistration_duopushnotification").body();
        assertTrue(page.contains("/duo/enroll?username=bob"), page);
    }
}
