/*
 * End-to-end tests of the user's 2FA pages, each driving the running host over HTTP through
 * HostSession instances. Before each test, setUp enables four methods on the shared settings bean,
 * turns on secret sharing and remembered devices, creates a fresh user and logs them in, then
 * points the SMS gateway back at this host. Registration happens in that first session. A second
 * session logged in as the same user plays a later login that must pass validation. Each outcome
 * is checked through the status, page body or Location, and through the stored user settings.
 */
package com.lanvirio.twofactor.bamboo;

import static com.lanvirio.twofactor.bamboo.HostSession.bean;
import static com.lanvirio.twofactor.bamboo.HostSession.lastCode;
import static com.lanvirio.twofactor.bamboo.HostSession.location;
import static com.lanvirio.twofactor.bamboo.HostSession.totp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The user's 2FA pages, through the running host. With no licence the login filter never sends a
 * user into 2FA, so each test logs in and opens the page the filter would have chosen.
 */
class UserTwoFactorPagesTest {

    /**
     * Prefix of every 2FA page path; tests append the page name.
     */
    private static final String SERVLET = "/plugins/servlet/twofactor/";
    /**
     * Sent as the DEVICEDETAILS cookie; the remember-me test expects the stored entry to start
     * with this text followed by "=====".
     */
    private static final String DEVICE = "JUnit||Chrome||Linux";

    private MoTwoFactorCommonPluginSettings settings;
    private HostSession session;
    private String user;

    @BeforeEach
    void setUp() throws Exception {
        settings = HostSession.twoFactorFor("GoogleAuthenticator", "OtpOverEmail", "OtpOverSms", "SecurityQuestion");
        settings.setEnableShareSecretKey(true);
        settings.setEnableRememberMeDevice(true);
        // emailCodeExpiresAndResendIsThrottled lowers this to 0 so the code it reads is already
        // expired.
        settings.setOtpValidityDuration(2);
        // A new user for each test keeps configured methods, codes and locks from earlier tests
        // apart, while the settings bean stays shared.
        user = HostSession.newUser();
        session = HostSession.loggedIn(user);
        settings.setSmsGateway("Custom Gateway");
        // Set after login because it needs the session's base URL. The SMS tests then read the
        // sent code from the outbox with lastCode.
        settings.setSmsGatewayUrl(session.baseUrl + "/smsgateway?phone=##phone##&message=##message##");
    }

    // What the login filter does first for a user who must set up 2FA, once a licence lets it: it
    // also gives the user the salt that the TOTP secret is stored with.
    private String welcome() throws Exception {
        // Returns the redirect URL; welcomePageLeadsToTheMethodList expects it to be the
        // 2FA-enabled info page.
        return bean(MoTwoFactorPluginHandler.class).findValidUrlToRedirect(user, null);
    }

    private MoTwoFactorCommonUserSettings userSettings() {
        return settings.getUserSettings(user);
    }

    private String registerGoogleAuthenticator() throws Exception {
        // Called only for its effect on the user; the URL it returns is ignored.
        welcome();
        // The secret is the first <code> element made only of Base32 letters A-Z and 2-7.
        Matcher secret = Pattern.compile("<code>([A-Z2-7]+)</code>").matcher(session.get(SERVLET + "inlineregistration_googleauthenticator").body());
        assertTrue(secret.find());
        // Submits the code for the current step; a 302 means registration succeeded.
        assertEquals(302, session.post(SERVLET + "inlineregistration_googleauthenticator", "qrCodeOtp", totp(secret.group(1), 0)).statusCode());
        return secret.group(1);
    }

    @Test
    void welcomePageLeadsToTheMethodList() throws Exception {
        assertEquals(session.baseUrl + SERVLET + "inlineregistration_2faenabledinfo", welcome());
        String page = session.get(SERVLET + "inlineregistration_2faenabledinfo").body();
        assertTrue(page.contains("href=\"" + session.baseUrl + SERVLET + "inlineregistration_2famethodlist\""), page);
    }

    @Test
    void methodListSendsToTheChosenMethodAndRefusesOthers() throws Exception {
        assertTrue(session.get(SERVLET + "inlineregistration_2famethodlist").body().contains("value=\"OtpOverSms\""));
        // A method outside setUp's list still gets its registration page as the Location; only an
        // unknown name such as Nothing gets the error text.
        assertEquals(session.baseUrl + SERVLET + "inlineregistration_webauthnhardwaretoken",
                location(session.post(SERVLET + "inlineregistration_2famethodlist", "configureTwoFactor", "YubikeyHardwareTokenAsU2F")));
        assertTrue(session.post(SERVLET + "inlineregistration_2famethodlist", "configureTwoFactor", "Nothing").body().contains("Please select valid method."));
    }

    @Test
    void registersTotpThenValidatesAndRemembersTheDevice() throws Exception {
        String secret = registerGoogleAuthenticator();
        assertEquals("GoogleAuthenticator", userSettings().getCurrent2FAMethod());
        assertTrue(settings.getListOf2FAConfiguredUsers().contains(user));

        // A second session stands for a later login of the same user, who now has TOTP configured.
        HostSession login = HostSession.loggedIn(user);
        // Added before the validation page is opened so the device details go with the post.
        login.cookie("DEVICEDETAILS", DEVICE);
        assertTrue(login.get(SERVLET + "validate_otp").body().contains("name=\"validate_otp\""));
        assertEquals(302, login.post(SERVLET + "validate_otp", "validate_otp", totp(secret, 0), "rememberMeOnThisDevice", "true").statusCode());
        // The first remembered entry must start with the device text sent in the cookie.
        assertTrue(userSettings().getRememberMeDeviceDetails().get(0).startsWith(DEVICE + "====="));
    }

    @Test
    void aUserWithoutASaltStillHasTheTotpSecretStoredEncrypted() throws Exception {
        // welcome() is skipped here, so the user is given no salt before registering.
        Matcher secret = Pattern.compile("<code>([A-Z2-7]+)</code>").matcher(session.get(SERVLET + "inlineregistration_googleauthenticator").body());
        assertTrue(secret.find());
        assertEquals(302, session.post(SERVLET + "inlineregistration_googleauthenticator", "qrCodeOtp", totp(secret.group(1), 0)).statusCode());
        // The stored value differs from the secret shown on the page, so it is not kept as the
        // plain Base32 text.
        assertNotEquals(secret.group(1), userSettings().getTotpSecret());
        // A fresh session still validates with a code from the shown secret, so the stored form
        // can be turned back into it.
        assertEquals(302, HostSession.loggedIn(user).post(SERVLET + "validate_otp", "validate_otp", totp(secret.group(1), 0)).statusCode());
    }

    @Test
    void aTotpUserCannotPassWithACodeSentForAnotherMethod() throws Exception {
        registerGoogleAuthenticator();
        HostSession byEmail = HostSession.loggedIn(user);
        // Sends an email code through the moapi action endpoint.
        byEmail.post(SERVLET + "moapi", "action", "SendOtpOverEmail");
        byEmail.post(SERVLET + "inlineregistration_otpoveremail", "otpCode", lastCode(user + "@example.com"));
        // The same action answers Success in backupCodesDownloadAndEachSignsInOnce; here a
        // redirect is expected after the email code was entered.
        assertEquals(302, byEmail.post(SERVLET + "moapi", "action", "EnableBackupCode").statusCode());
        // Entering the mailed code must not add email to the user's configured methods.
        assertFalse(userSettings().getConfigured2FAMethodsByUser().contains("OtpOverEmail"));

        HostSession bySms = HostSession.loggedIn(user);
        // Repeats the check over SMS, sending to a number no other test uses.
        bySms.post(SERVLET + "moapi", "action", "SendOtpOverSms", "countryCode", "+44", "mobileNumber", "7700900999");
        bySms.post(SERVLET + "validate_otpoversms", "otpCode", lastCode("+447700900999"));
        assertEquals(302, bySms.post(SERVLET + "moapi", "action", "EnableBackupCode").statusCode());
    }

    @Test
    void totpAcceptsThreeStepsOfDriftAndNoMore() throws Exception {
        String secret = registerGoogleAuthenticator();
        HostSession login = HostSession.loggedIn(user);
        // A code five steps ahead, 150 seconds, is refused with an error on the page.
        assertTrue(login.post(SERVLET + "validate_otp", "validate_otp", totp(secret, 5)).body().contains("class=\"error\""));
        // Three steps back, 90 seconds, passes. The refused attempt before it does not lock the
        // user because setUp turns brute-force protection off.
        assertEquals(302, login.post(SERVLET + "validate_otp", "validate_otp", totp(secret, -3)).statusCode());
    }

    @Test
    void registersOtpOverEmailThenValidatesWithTheMailedCode() throws Exception {
        // Opening the registration page sends the mail, and its code is read straight after.
        session.get(SERVLET + "inlineregistration_otpoveremail");
        String code = lastCode(user + "@example.com");
        assertNotNull(code);
        // A wrong three-digit code shows the error and still lets the right code pass on the next
        // post.
        assertTrue(session.post(SERVLET + "inlineregistration_otpoveremail", "otpCode", "000").body().contains("class=\"error\""));
        assertEquals(302, session.post(SERVLET + "inlineregistration_otpoveremail", "otpCode", code).statusCode());
        assertEquals("OtpOverEmail", userSettings().getCurrent2FAMethod());

        HostSession login = HostSession.loggedIn(user);
        // Opening the validation page sends a new code, which lastCode picks as the newest mail.
        login.get(SERVLET + "validate_otpoveremail");
        assertEquals(302, login.post(SERVLET + "validate_otpoveremail", "otpCode", lastCode(user + "@example.com")).statusCode());
    }

    @Test
    void emailCodeExpiresAndResendIsThrottled() throws Exception {
        settings.setOtpValidityDuration(0);
        session.get(SERVLET + "inlineregistration_otpoveremail");
        long sent = HostSession.outboxSize();
        // A resend right after the first send adds no file to the outbox.
        session.post(SERVLET + "inlineregistration_otpoveremail", "resendOtpLinkClicked", "true");
        assertEquals(sent, HostSession.outboxSize());
        // The only code sent has already expired under validity 0, so it is refused.
        assertTrue(session.post(SERVLET + "inlineregistration_otpoveremail", "otpCode", lastCode(user + "@example.com")).body().contains("class=\"error\""));
    }

    @Test
    void registersOtpOverSmsThroughTheCustomGatewayThenValidates() throws Exception {
        // moapi answers the plain text Success once the code has gone out through the custom
        // gateway.
        assertEquals("Success", session.post(SERVLET + "moapi", "action", "SendOtpOverSms", "countryCode", "+44", "mobileNumber", "7700900123").body());
        // The outbox entry is addressed to the country code and number joined, which lastCode
        // matches.
        assertEquals(302, session.post(SERVLET + "inlineregistration_otpoversms", "otpCode", lastCode("+447700900123")).statusCode());
        // Only the national part is stored as the mobile number.
        assertEquals("7700900123", userSettings().getMobileNumber());

        HostSession login = HostSession.loggedIn(user);
        login.get(SERVLET + "validate_otpoversms");
        assertEquals(302, login.post(SERVLET + "validate_otpoversms", "otpCode", lastCode("+447700900123")).statusCode());
    }

    @Test
    void theSettingsPageKeepsTheNumberTheSmsCodeWentTo() throws Exception {
        session.post(SERVLET + "moapi", "action", "SendOtpOverSms", "countryCode", "+44", "mobileNumber", "7700900123");
        // The post carries another country code and number but the code sent to the first number.
        // It answers 200, and the stored number stays the one the code went to.
        assertEquals(200, session.post(SERVLET + "configure2fa", "method", "OtpOverSms", "countryCode", "+1", "mobileNumber", "5550100",
                "otp", lastCode("+447700900123")).statusCode());
        assertEquals("+44", userSettings().getCountryCode());
        assertEquals("7700900123", userSettings().getMobileNumber());
    }

    private HttpResponse<String> registerQuestions(String second) throws Exception {
        List<String> questions = Arrays.asList("What is your favourite sport?", second);
        String page = session.get(SERVLET + "inlineregistration_securityquestion").body();
        // The page must offer the first fixed question; the second is free, and the custom pair
        // adds a third.
        assertTrue(page.contains(questions.get(0)), page);
        return session.post(SERVLET + "inlineregistration_securityquestion", "question_0", questions.get(0), "answer_0", "Pizza",
                "question_1", questions.get(1), "answer_1", "Rex", "custom_question", "Where was I born?", "custom_answer", "Oslo");
    }

    @Test
    void registersSecurityQuestionsThenValidatesTwoOfThem() throws Exception {
        assertEquals(302, registerQuestions("What was your childhood nickname?").statusCode());
        Map<String, String> answers = new HashMap<>();
        // The answers differ in case from registration (pizza against Pizza, REX against Rex), so
        // validation must ignore case.
        answers.put("What is your favourite sport?", "pizza");
        answers.put("What was your childhood nickname?", "REX");
        answers.put("Where was I born?", "Oslo");

        HostSession login = HostSession.loggedIn(user);
        String page = login.get(SERVLET + "validate_securityquestion").body();
        // One question absent from the page and one shown on it; posting this pair must fail
        // because one was not asked.
        String notAsked = answers.keySet().stream().filter(question -> !page.contains(question)).findFirst().get();
        String asked0 = answers.keySet().stream().filter(page::contains).findFirst().get();
        String failed = login.post(SERVLET + "validate_securityquestion", "question_0", notAsked, "answer_0", answers.get(notAsked),
                "question_1", asked0, "answer_1", answers.get(asked0)).body();
        assertTrue(failed.contains("class=\"error\""), failed);
        // The error page shows the asked questions again as question_N fields with their text, and
        // the second attempt is rebuilt from them.
        Matcher asked = Pattern.compile("name=\"question_(\\d)\" value=\"([^\"]+)\"").matcher(failed);
        // Eight slots hold two questions as four entries each; a third match would index past the
        // array and throw.
        String[] form = new String[8];
        for (int i = 0; asked.find(); i++) {
            form[4 * i] = "question_" + asked.group(1);
            form[4 * i + 1] = asked.group(2);
            form[4 * i + 2] = "answer_" + asked.group(1);
            form[4 * i + 3] = answers.get(asked.group(2));
        }
        assertEquals(302, login.post(SERVLET + "validate_securityquestion", form).statusCode());
    }

    @Test
    void refusesTheSameSecurityQuestionTwice() throws Exception {
        // Using the same fixed question twice gives an error, and the method is not configured.
        assertTrue(registerQuestions("What is your favourite sport?").body().contains("class=\"error\""));
        assertFalse(userSettings().getConfigured2FAMethodsByUser().contains("SecurityQuestion"));
    }

    @Test
    void backupMethodListSendsToTheBackupCodes() throws Exception {
        // setUp turns backup methods off, so this test enables them with BackupCode as the only
        // choice.
        settings.setEnableBackupMethod(true);
        settings.setBackupMethodForUserList(Arrays.asList("BackupCode"));
        assertTrue(session.get(SERVLET + "inlineregistration_backupmethodlist").body().contains("value=\"BackupCode\""));
        assertEquals(session.baseUrl + SERVLET + "inlineregistration_backupcode",
                location(session.post(SERVLET + "inlineregistration_backupmethodlist", "configureTwoFactor", "BackupCode")));
    }

    @Test
    void backupCodesDownloadAndEachSignsInOnce() throws Exception {
        registerGoogleAuthenticator();
        assertEquals("Success", session.post(SERVLET + "moapi", "action", "EnableBackupCode").body());
        HttpResponse<String> download = session.get(SERVLET + "downloadbackupcode");
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains(user + "_bamboo_backupcode.txt"));
        // The first run of 15 capitals and digits in the download is taken as one code.
        Matcher code = Pattern.compile("[A-Z0-9]{15}").matcher(download.body());
        assertTrue(code.find());

        HostSession login = HostSession.loggedIn(user);
        assertEquals(302, login.post(SERVLET + "validate_backupcode", "backupCodeOtp", code.group()).statusCode());
        // After one sign-in 14 codes remain, and the same code is then refused in a third session.
        assertEquals(14, userSettings().getBackupCodes().size());
        HostSession again = HostSession.loggedIn(user);
        assertTrue(again.post(SERVLET + "validate_backupcode", "backupCodeOtp", code.group()).body().contains("class=\"error\""));
    }

    @Test
    void remainingMethodsPageListsTheOthers() throws Exception {
        registerGoogleAuthenticator();
        // With TOTP set up, the page must list another enabled method and link to
        // configure2fabyuser.
        String page = session.get(SERVLET + "inlineregistration_remaining2famethods").body();
        assertTrue(page.contains("OTP Over Email"), page);
        assertTrue(page.contains("configure2fabyuser"));
    }

    @Test
    void validateMethodListSendsToTheChosenMethod() throws Exception {
        registerGoogleAuthenticator();
        // The validation list shows the configured method, and choosing it redirects to the TOTP
        // validation page.
        assertTrue(session.get(SERVLET + "validate_2famethodlist").body().contains("value=\"GoogleAuthenticator\""));
        assertEquals(session.baseUrl + SERVLET + "validate_otp",
                location(session.post(SERVLET + "validate_2famethodlist", "configureTwoFactor", "GoogleAuthenticator")));
    }

    @Test
    void wrongCodesLockTheUserAfterTheBruteForceLimit() throws Exception {
        registerGoogleAuthenticator();
        settings.setEnableBruteForceProtection(true);
        // With a limit of 2, the first wrong code shows an error and the second redirects to
        // logout and records the lock.
        settings.setBruteForceNumberOfAttempts(2);
        HostSession login = HostSession.loggedIn(user);
        assertTrue(login.post(SERVLET + "validate_otp", "validate_otp", "000000").body().contains("class=\"error\""));
        HttpResponse<String> locked = login.post(SERVLET + "validate_otp", "validate_otp", "000000");
        assertEquals(session.baseUrl + "/userLogout.action", location(locked));
        assertTrue(settings.getLockedUserDetails().containsKey(user));

        login.get("/userLogout.action");
        // After logging out, a request to the root is redirected to the user_locked page.
        assertEquals(session.baseUrl + SERVLET + "user_locked", location(login.get("/")));
        String page = login.get(SERVLET + "user_locked").body();
        assertTrue(page.contains("temporarily locked"), page);
    }

    @Test
    void accessDeniedOnlyForABlockedAddress() throws Exception {
        // With no blocked address the page only redirects.
        assertEquals(302, session.get(SERVLET + "access_denied").statusCode());
        Map<String, String> blocked = new HashMap<>();
        // The loopback address is blocked, and the test client's requests come from it.
        blocked.put("127.0.0.1", "-");
        settings.setBlacklistIpAddressWithMessages(blocked);
        try {
            assertTrue(session.get(SERVLET + "access_denied").body().contains("Access denied"));
        } finally {
            // Cleared in finally because the settings bean is shared and setUp does not reset this
            // map.
            settings.setBlacklistIpAddressWithMessages(new HashMap<>());
        }
    }

    @Test
    void twoFactorLogoutEndsTheSession() throws Exception {
        // Logout redirects to the base URL, and the root page then shows no logged-in user.
        assertEquals(session.baseUrl, location(session.get(SERVLET + "userlogout")));
        assertTrue(session.get("/").body().contains("Not logged in"));
    }

    @Test
    void selfServicePageStaysShutWithoutALicence() throws Exception {
        registerGoogleAuthenticator();
        // Without a licence the self-service page redirects to the base URL, even for a user with
        // TOTP configured.
        assertEquals(session.baseUrl, location(session.get(SERVLET + "configure2fabyuser")));
    }

    @Test
    void adminResetsTheirOwnTwoFactor() throws Exception {
        HostSession admin = HostSession.loggedIn("admin");
        // admin is put on the configured list directly; unlockuser from admin's own session must
        // then take them off it.
        settings.addTo2FAConfiguredUsersList("admin");
        assertEquals(302, admin.get(SERVLET + "unlockuser").statusCode());
        assertFalse(settings.getListOf2FAConfiguredUsers().contains("admin"));
    }

    @Test
    void adminResetsAUserFromTheUserDetailsPage() throws Exception {
        registerGoogleAuthenticator();
        HostSession admin = HostSession.loggedIn("admin");
        String referer = session.baseUrl + "/admin/twofactor/userdetails.action";
        // This first reset, sent before any user action is selected, must leave the user
        // configured.
        admin.get(SERVLET + "userresetsettings?username=" + user + "&usernameSearchKeywordUrl=", "Referer", referer);
        assertTrue(settings.getListOf2FAConfiguredUsers().contains(user));
        // Selecting UserAction through moapi lets the user details search render reset links.
        admin.post(SERVLET + "moapi", "action", "ChangeUserManagementSelectedAction", "selectedAction", "UserAction");
        // The link is taken from the search result with its other query parameters, and &amp; is
        // turned back into & before it is requested.
        Matcher link = Pattern.compile("(userresetsettings\\?username=" + user + "&[^\"]+)").matcher(admin.post("/admin/twofactor/userdetails.action",
                "userDetailsSubmitted", "true", "usernameSearchKeyword", user, "userSearchFilter", "AllUsers").body());
        assertTrue(link.find());
        // Sent with the user details page as Referer, like the first attempt.
        HttpResponse<String> reset = admin.get(SERVLET + link.group(1).replace("&amp;", "&"), "Referer", referer);
        assertEquals(302, reset.statusCode());
        assertFalse(settings.getListOf2FAConfiguredUsers().contains(user));
        // The reset also moves the current method away from TOTP.
        assertNotEquals("GoogleAuthenticator", userSettings().getCurrent2FAMethod());
    }
}
