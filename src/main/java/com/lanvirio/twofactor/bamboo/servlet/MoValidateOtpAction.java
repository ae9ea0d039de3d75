/*
 * Serves the one-time-code step of a two-factor login for the signed-in user. A GET renders the
 * code entry page, filling it with the user's display name, an XSRF token, navigation URLs and
 * switches for remember-me and alternative methods. That page uses a custom template from plugin
 * settings when one is set and the bundled Velocity template otherwise. A POST checks the
 * submitted code against the user's decrypted TOTP secret. On success it records an audit entry,
 * may store the device with an expiry, marks the session as verified and passes redirection to the
 * plugin handler; on failure it either locks the user out or renders the page again with an error.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoValidateOtpAction extends HttpServlet
{
    private static Log LOGGER = LogFactory.getLog(MoValidateOtpAction.class);
    /**
     * This classpath Velocity template is rendered only when
     * getValidateGoogleAuthenticatorTemplate returns a blank value; a non-blank custom template
     * takes priority in both doGet and doPost.
     */
    private static final String VALIDATEOTP_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_otp.vm";

    public void setOtpToken(final String otpToken) {
        this.otpToken = otpToken;
    }
    
    public MoTwoFactorCommonPluginSettings getSettings() {
        return this.settings;
    }
    
    public void setSettings(final MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }
    
    public TemplateRenderer getRenderer() {
        return this.renderer;
    }
    
    public String getOtpToken() {
        return this.otpToken;
    }
    
    /**
     * Set once in the constructor and has no setter, unlike the other collaborators, which setters
     * may replace; each request reads whichever instances the fields hold at that moment.
     */
    private final TemplateRenderer renderer;
    private String otpToken;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;
    
    public MoTwoFactorPluginHandler getPluginHandler() {
        return this.pluginHandler;
    }
    
    public void setPluginHandler(final MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
    
    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return this.pluginConfiguration;
    }
    
    public void setPluginConfiguration(final MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }
    
    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return this.pluginSettings;
    }
    
    public void setPluginSettings(final MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
    
    /**
     * Receives every collaborator the request handlers use; none is checked for null here, so a
     * null argument surfaces only when a request first dereferences it.
     */
    public MoValidateOtpAction(final TemplateRenderer renderer, final MoTwoFactorCommonPluginSettings settings, final MoTwoFactorPluginHandler pluginHandler, final MoTwoFactorPluginConfiguration pluginConfiguration, final MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }
    
    /**
     * Renders the entry page only when a user is signed in and
     * MoTwoFactorUtility.isValidUrlForUser accepts the "Validate_Otp" page for that user; in every
     * other case the browser is sent to the base URL.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoValidateOtpAction doGet called");
        final String username = this.pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, this.settings, "Validate_Otp")) {
            LOGGER.debug("Valid User");
            // Falls back to the login name when the profile has a blank full name, so the page
            // always shows some name.
            final UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            final MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = this.settings.getUserSettings(username);
            final Map<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            // An empty list keeps the template's error block empty on the first visit; doPost
            // fills the same key with its messages.
            context.put("errorMessage", new ArrayList<>());
            // The backup link needs all three conditions: two-factor enabled globally, the backup
            // method enabled, and "SecurityQuestion" among the user's configured methods.
            context.put("shouldShowLinkToBackupMethod", this.settings.getEnableTwoFactor() && this.settings.getEnableBackupMethod() && twoFactorCommonUserSettings.getConfigured2FAMethodsByUser().contains("SecurityQuestion"));
            context.put("validateBackupMethodUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_securityquestion"));
            context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("contextpath", this.pluginConfiguration.getBaseUrl());
            LOGGER.debug("Enable remember me device : " + BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()));
            // Remember-me is offered only when it is enabled in settings and isInternetExplorer
            // does not recognise the user agent.
            final Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(this.isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            final List<String> configuredMethodList = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();
            // Every "GoogleAuthenticator" entry is removed so the count covers only other methods;
            // for example ["GoogleAuthenticator", "SecurityQuestion"] leaves one entry, which
            // turns the method list link on, while ["GoogleAuthenticator"] alone leaves none and
            // the link stays off.
            configuredMethodList.removeAll(Collections.singleton("GoogleAuthenticator"));
            Boolean shouldShowLinkToListMethod = false;
            if (configuredMethodList.size() >= 1) {
                shouldShowLinkToListMethod = true;
                // The URL key is added only when the link is shown, so it is absent from the
                // context otherwise.
                context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            final String template = this.pluginSettings.getValidateGoogleAuthenticatorTemplate();
            // A custom template is rendered as a fragment and written as one string; the early
            // return keeps the default template from being rendered as well.
            if (StringUtils.isNotBlank(template)) {
                final String result = this.renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(VALIDATEOTP_VM_PATH, context, response.getWriter());
        }
        else {
            // Covers both a missing signed-in user and a page that isValidUrlForUser rejects.
            response.sendRedirect(this.pluginConfiguration.getBaseUrl());
        }
    }
    
    /**
     * Unlike doGet, this only requires a signed-in user and does not consult isValidUrlForUser. A
     * malformed code and a wrong code end in the same failure handling: an audit entry, a possible
     * lockout, and otherwise a re-render with an error.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoValidateOtpAction doPost called");
        final String username = this.pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
            final ArrayList<String> errorMessage = new ArrayList<String>();
            // A missing parameter becomes an empty string and surrounding whitespace is dropped,
            // so " 123456 " is checked as "123456".
            final String otp = StringUtils.trimToEmpty(request.getParameter("validate_otp"));
            final MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
            if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                // isValidNumberFormat gates this parse. The code is compared as a number, so
                // "012345" reaches code_verification as 12345.
                final Long otp_cast = Long.parseLong(otp);
                // A blank stored secret or salt is replaced by an empty string before decryption
                // and salt removal, so neither call receives null from these fields.
                final String encryptedSecret = StringUtils.defaultIfBlank(twoFactorUserClass.getTotpSecret(), "");
                final String userSalt = StringUtils.defaultIfBlank(twoFactorUserClass.getUserSalt(), "");
                final String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, this.settings.getEncryptionKey());
                LOGGER.debug("Decrypted String");
                // Removes every match of the user's salt from the decrypted text to get the secret
                // passed to code_verification; replaceAll reads the salt as a regular expression,
                // not a literal.
                final String user_secret = decryptedString.replaceAll(userSalt, "");
                final MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
                // The current interval from get_interval_time is the time reference
                // code_verification checks the submitted code against.
                final Long time = moTwoFactorUtility.get_interval_time();
                Boolean is_otp_valid = false;
                try {
                    is_otp_valid = moTwoFactorUtility.code_verification(user_secret, otp_cast, time);
                    LOGGER.debug("Is valid OTP " + is_otp_valid);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (is_otp_valid) {
                    this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "Login Successful", "Mobile Authenticator");
                    // Boolean.parseBoolean is true only for "true" in any letter case; a missing
                    // or other value means the device is not remembered.
                    final Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                    if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                        final String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                        LOGGER.debug("Current Device Details : " + deviceDetails);
                        final List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                        // A blank device fingerprint skips this whole block, so user settings are
                        // not saved in that case.
                        if (StringUtils.isNotBlank(deviceDetails)) {
                            LOGGER.debug("Device details is not a blank");
                            LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                            // The duration is added as days, so a zero keeps the expiry at the
                            // current moment and a negative value puts it in the past.
                            final int rememberDeviceDuration = this.settings.getRememberMeDeviceDuration();
                            // expiry is the configured number of days from now
                            final Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, rememberDeviceDuration);
                            final Date date = calendar.getTime();
                            // The stored expiry is in epoch milliseconds; with a duration of 30 it
                            // lies 30 days after the moment of login.
                            final long newTimeInMili = date.getTime();
                            Boolean containsDeviceInList = false;
                            // Scans for the first stored entry that contains the current device
                            // details, ignoring case, and replaces it with the same details plus a
                            // fresh expiry joined by "=====". Stored entries end with that suffix,
                            // which is why a contains test rather than equality matches them.
                            int i = 0;
                            while (i < rememberMeDeviceDetails.size()) {
                                final String device = rememberMeDeviceDetails.get(i);
                                if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                    LOGGER.debug("Changing device details time : " + newTimeInMili);
                                    containsDeviceInList = true;
                                    rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                    break;
                                }
                                else {
                                    ++i;
                                }
                            }
                            if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                                // A new device is added only when its details split on "||" into
                                // more than two parts; "a||b||c" gives three and is stored, while
                                // "a||b" gives two and is only logged.
                                if (deviceDetails.split("\\|\\|").length > 2) {
                                    LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                    rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                                }
                                else {
                                    LOGGER.debug("Invalid Device Details : " + deviceDetails);
                                }
                            }
                            // The list is written back and the user settings saved even when
                            // nothing changed, for example when the details were rejected above.
                            twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                            LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                            this.settings.setUserSettings(username, twoFactorUserClass);
                        }
                    }
                    // The verified flag is set and the in-progress marker cleared before
                    // validateCookie and redirectToValidUrl run, so both see the finished state.
                    final HttpSession session = request.getSession();
                    session.setAttribute("2fa_verification", true);
                    session.removeAttribute("executing_2fa_flow");
                    // Records the user among those with two-factor configured once a code has been
                    // accepted.
                    this.settings.addTo2FAConfiguredUsersList(username);
                    // validateCookie runs before redirectToValidUrl, and the return that follows
                    // ends the request, so no page is rendered after the redirect.
                    this.pluginHandler.validateCookie(request, response);
                    this.pluginHandler.redirectToValidUrl(request, response);
                    return;
                }
                // Reached on a wrong code or a verification exception; the failure audit entry is
                // written before the lockout check.
                this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "Login Failed", "Mobile Authenticator");
                // Lockout happens only when checkBruteForceInvalidAttemptAction returns false and
                // shouldLockedOutUser returns true. The user is then logged as "Temporarily
                // Locked", locked and logged out, and the response ends without rendering the
                // page.
                if (!BooleanUtils.toBoolean(this.pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(this.pluginHandler.shouldLockedOutUser(username))) {
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "Temporarily Locked", "Mobile Authenticator");
                    this.pluginHandler.performBruteForceUserLockAction(username, request, response);
                    this.pluginHandler.performUserLogout(username, response);
                    return;
                }
                errorMessage.add("Invalid OTP. Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
                LOGGER.debug("Invalid OTP. Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
            }
            else {
                // A code that fails isValidNumberFormat gets the same failure audit entry and
                // lockout check as a wrong code.
                this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "Login Failed", "Mobile Authenticator");
                if (!BooleanUtils.toBoolean(this.pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(this.pluginHandler.shouldLockedOutUser(username))) {
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "Temporarily Locked", "Mobile Authenticator");
                    this.pluginHandler.performBruteForceUserLockAction(username, request, response);
                    this.pluginHandler.performUserLogout(username, response);
                    return;
                }
                errorMessage.add("Invalid OTP. Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
                LOGGER.debug("Invalid OTP. Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
            }
            // Re-renders the entry page with the collected error message, repeating doGet's
            // display-name fallback.
            final UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            // Unlike doGet's context, this one carries the error list and sets neither the
            // backup-method link flag nor its URL.
            final Map<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            context.put("errorMessage", errorMessage);
            context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("contextpath", this.pluginConfiguration.getBaseUrl());
            // Uses the same settings and Internet Explorer check as doGet, so a failed attempt
            // offers remember-me under the same conditions.
            final Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(this.isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            // The same removal of "GoogleAuthenticator" as in doGet decides whether the method
            // list link is shown.
            final List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            configuredMethodList.removeAll(Collections.singleton("GoogleAuthenticator"));
            Boolean shouldShowLinkToListMethod = false;
            if (configuredMethodList.size() >= 1) {
                shouldShowLinkToListMethod = true;
                context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            // Makes the same template choice as doGet: the custom fragment when one is set,
            // otherwise the bundled Velocity template.
            final String template = this.pluginSettings.getValidateGoogleAuthenticatorTemplate();
            if (StringUtils.isNotBlank(template)) {
                final String result = this.renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(VALIDATEOTP_VM_PATH, context, response.getWriter());
        }
        else {
            // Without a signed-in user no code is checked and no audit entry is written.
            response.sendRedirect(this.pluginConfiguration.getBaseUrl());
        }
    }
    
    /**
     * Detects Internet Explorer by "MSIE" or "Trident/" in the User-Agent header, ignoring case.
     */
    private Boolean isInternetExplorer(final HttpServletRequest request) {
        final String userAgent = request.getHeader("user-agent");
        // Only a match after position 0 counts, because index 0 fails the > 0 test. A missing
        // header gives -1 from StringUtils, so the method returns false. For example "Mozilla/5.0
        // (Windows NT 10.0; Trident/7.0; rv:11.0)" contains "Trident/" well past the start and
        // returns true.
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return true;
        }
        return false;
    }
}
