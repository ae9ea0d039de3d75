/*
 * Backs the Bamboo admin page for the advanced two-factor settings: it shows the stored values and
 * saves the values an admin submits. execute first checks that the caller is an admin and that the
 * license is valid, and redirects if either check fails. It then normalizes a few submitted fields
 * and, only when settingsSubmitted is true and doValidate reports no errors, passes every form
 * field to pluginHandler.saveAdvanced2FASettings. On the normal and the validation-failure paths,
 * initializeConfig then reloads each view field from stored settings and offline license data, so
 * the page shows what is stored rather than what was posted.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * The fields fall into two groups: injected services, set by the constructor, and view state.
 * Struts fills the view state from request parameters through the setters before execute runs, and
 * initializeConfig overwrites it from storage before rendering.
 */
public class MoTwoFactorAdvancedSettings extends BambooActionSupport {


    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAdvancedSettings.class);

    // Injected Beans
    private UserManager userManager;
    /**
     * Used only to build the login redirect for anonymous or non-admin callers.
     */
    private LoginUriProvider loginUriProvider;
    /**
     * The constructor does not take this service, so it stays null unless setPluginLicenseManager
     * is called.
     */
    private PluginLicenseManager pluginLicenseManager;

    /**
     * Supplies the license check, the stored allow-bypass flag read in execute, and every stored
     * value that initializeConfig reads back.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Persists the submitted values and reports whether SMTP is configured for the view.
     */
    private MoTwoFactorPluginHandler pluginHandler;
    /**
     * Supplies the URL that callers are sent to when the license check fails.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;


    // State Variables for View
    private Boolean settingsSubmitted;
    /**
     * Read from the request at the start of execute so that the rendered page can embed it.
     */
    private String xsrfToken;

    /**
     * The Boolean toggles can be null when a parameter is absent; every check reads them through
     * BooleanUtils.toBoolean, which maps null to false.
     */
    private Boolean enableRememberMeDevice;
    /**
     * Kept as text and parsed only in doValidate, which accepts 1 to 365 when remember-me is
     * enabled.
     */
    private String rememberMeDeviceDuration;
    private Boolean enableBruteForceProtection;
    /**
     * Accepts 1 to 10 when brute-force protection is enabled.
     */
    private String bruteForceNumberOfAttempts;
    /**
     * Must equal one of the values from getBruteForceTimeIntervalArray; the value "custom" makes
     * the next two fields apply.
     */
    private String bruteForceTimeInterval;
    /**
     * One of minutes, hours or days, and checked only for the custom interval.
     */
    private String bruteForceCustomTimeInterval;
    /**
     * A whole number of at least 1 with no upper bound, in the unit of
     * bruteForceCustomTimeInterval.
     */
    private String bruteForceCustomTimeDuration;
    private String appLabel;
    private Boolean showSupportedAppPopup;
    private String emailTemplate;
    private String emailTemplateBruteForce;
    /**
     * Checked on every submission, whatever the toggles are; it must be 1 to 10.
     */
    private String otpValidityDuration;
    /**
     * Checked on every submission; it must be 4 to 8.
     */
    private String otpLength;
    /**
     * View-only; only initializeConfig fills it, from pluginHandler.
     */
    private Boolean smtpConfigured;
    private String emailSubject;

    private String smsGateway;
    /**
     * Rebuilt by its getter on each call, so a value stored through the setter is never read back.
     */
    private ArrayList smsGatewayOptions;
    private String customerKey;
    private String apiKey;
    private String smsGatewayUrl;
    private String smsTemplate;

    private String attestationType;
    private String authenticatorType;
    private String userVerification;
    private String residentKey;
    /**
     * These three push fields go together: all blank passes validation, but once any one is filled
     * all three are required.
     */
    private String duoPushNotificationIntegrationKey;
    private String duoPushNotificationSecretKey;
    private String duoPushNotificationHostName;
    private String skip2faUrls;
    /**
     * Taken from stored settings in execute, not from the request, so a posted value is
     * overwritten before it is used.
     */
    private Boolean allowByPass2faAfterCrowdSso;
    private Boolean bypass2faAfterCrowdSso;
    /**
     * On submit, one leading dot is stripped before the value is sanitized, so ".example.com" is
     * saved as "example.com".
     */
    private String bypass2FACookieDomain;
    private Boolean enableShareSecretKey;
    private Boolean ignore2FAAfterSso;
    /**
     * A comma-separated list; when ignore2FAAfterSso is on, each trimmed entry must parse as a
     * java.net.URL.
     */
    private String ssoLoginUrl;
    private Boolean crowdSsoEnabled;
    /**
     * Required to be non-blank when crowdSsoEnabled is on.
     */
    private String keyProvidedByCrowdSso;
    private String crowdSsoCookieName;


    /**
     * Only initializeConfig reads it, to fill the four license view fields below.
     */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    /**
     * Stays 0 until initializeConfig runs, which the redirect and exception paths never reach.
     */
    private int daysLeftToExpire;
    /**
     * Holds the stored expiry text up to its first space.
     */
    private String licenseExpiryDate;

    /**
     * Takes every service except pluginLicenseManager; the view fields are left for Struts and
     * initializeConfig to fill.
     */
    public MoTwoFactorAdvancedSettings(UserManager userManager,LoginUriProvider loginUriProvider,MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginHandler pluginHandler,MoTwoFactorPluginConfiguration pluginConfiguration,MoOfflineLicenseSettings offlineLicenseSettings) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * The return value is inverted: true means at least one check failed. Each failure adds its
     * own action error, and each block has its own try, so one bad field does not hide the others
     * and several errors can build up. Integer.parseInt throws NumberFormatException for null,
     * blank or non-numeric text, and that lands in the block's catch with the "number format"
     * message.
     */
    public Boolean doValidate() {

        LOGGER.debug("Configure Action doValidate");
        Boolean hasError = false;

        try {
            if (BooleanUtils.toBoolean(enableRememberMeDevice)) {
                int number;
                // For example, "400" and "0" both parse and then fail the range check, while "abc"
                // throws and gets the format message instead.
                number = Integer.parseInt(rememberMeDeviceDuration);
                LOGGER.debug("number : " + number);
                if (number > 365 || number < 1) {
                    addActionError("The expiry time must be between 1 and 365.");
                    hasError = true;
                }

            }
        } catch (Exception e) {
            addActionError("Please enter valid Expiry Time. Expiry Time should be in number format.");
            hasError = true;
        }

        try {
            if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
                int number;
                // For example, "11" fails the range check, and "5" passes.
                number = Integer.parseInt(bruteForceNumberOfAttempts);
                if (number > 10 || number < 1) {
                    addActionError("Invalid Number of Login attempts Entered. The Login Attempt must be between 1 and 10.");
                    hasError = true;
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Number of Login attempts. Number of Login attempts should be in number format.");
            hasError = true;
        }
        try {
            if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
                int number;
                // List.contains uses equals, so the match is case-sensitive and a null interval
                // also fails here.
                if (!getBruteForceTimeIntervalArray().contains(bruteForceTimeInterval)) {
                    addActionError("Please select valid Time Interval");
                    hasError = true;
                } else {
                    // Only an interval that passed the exact list check reaches this test, so in
                    // practice only "custom" gets the extra checks.
                    if (StringUtils.equalsIgnoreCase("custom", bruteForceTimeInterval)) {
                        if (!getBruteForceCustomTimeIntervalArray().contains(bruteForceCustomTimeInterval)) {
                            addActionError("Please select valid Time Custom Interval");
                            hasError = true;
                        } else {
                            // A non-numeric duration throws here and gets the locking-expiry
                            // format message from the catch below.
                            number = Integer.parseInt(bruteForceCustomTimeDuration);
                            if (number < 1) {
                                addActionError("The Custom Locking Expiry Time should be greater than equal to 1.");
                                hasError = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Locking Expiry Time. Locking Expiry Time should be in number format.");
            hasError = true;
        }

        // For example, "3" fails the range check, "6" passes, and "six" gets the format message.
        try {
            int number;
            number = Integer.parseInt(otpLength);
            if (number > 8 || number < 4) {
                addActionError("Invalid OTP Length. The OTP Length must be between 4 to 8.");
                hasError = true;
            }
        } catch (Exception e) {
            addActionError("Please enter valid OTP Length. OTP Length should be in number format.");
            hasError = true;
        }

        try {
            int number;
            number = Integer.parseInt(otpValidityDuration);
            if (number > 10 || number < 1) {
                addActionError("Invalid OTP Validity Duration. The OTP Validity Duration must be between 1 and 10.");
                hasError = true;
            }
        } catch (Exception e) {
            addActionError("Please enter valid OTP Validity Duration. OTP Validity Duration date should be in number format.");
            hasError = true;
        }


        // When all three push fields are blank this only logs, and the blank values are still
        // passed on to be saved.
        if (StringUtils.isBlank(duoPushNotificationIntegrationKey) && StringUtils.isBlank(duoPushNotificationSecretKey) && (StringUtils.isBlank(duoPushNotificationHostName))) {
            LOGGER.debug("Not saving the Push Notification details");
        } else {
            // The else-if chain reports only the first missing field, checking integration key,
            // then secret key, then host name.
            if (StringUtils.isBlank(duoPushNotificationIntegrationKey)) {
                addActionError("Integration Key cannot be blank.");
                hasError = true;
            } else if (StringUtils.isBlank(duoPushNotificationSecretKey)) {
                addActionError("Secret Key cannot be blank.");
                hasError = true;
            } else if (StringUtils.isBlank(duoPushNotificationHostName)) {
                addActionError("Host Name cannot be blank.");
                hasError = true;
            } else if (StringUtils.isNotBlank(duoPushNotificationHostName)) {
                // a host name that parses as a full URL is rejected
                try {
                    new URL(duoPushNotificationHostName);
                    addActionError("Invalid Hostname found. Please enter valid hostname.");
                    hasError = true;
                } catch (MalformedURLException e) {
                    LOGGER.debug("Valid Hostname found.");
                }
            }
        }

        if (BooleanUtils.toBoolean(ignore2FAAfterSso)) {
            if (!(StringUtils.isBlank(ssoLoginUrl))) {
                String splitTxt = ",";
                String[] splitUrl = ssoLoginUrl.split(splitTxt);
                for (String url : splitUrl) {
                    try {
                        new URL(url.trim());
                    } catch (MalformedURLException e) {
                        LOGGER.error("Invalid URL", e);
                        addActionError("Invalid SSO Login URL Found.");
                        hasError = true;
                        break;
                    }
                }
            } else {
                addActionError("SSO Login URL is Empty. Please add valid SSO Login URL.");
                hasError = true;
            }

        }

        // Only checks that the key is present when Crowd SSO is on; the cookie name is not
        // validated.
        if (BooleanUtils.toBoolean(crowdSsoEnabled)) {
            if (StringUtils.isBlank(keyProvidedByCrowdSso)) {
                addActionError("Secret Key is Empty. Please add valid Secret Key Provided by Crowd SSO.");
                hasError = true;
            }

        }

        // true means that at least one action error was added.
        return hasError;
    }


    /**
     * Returns null after sending a redirect, SUCCESS after saving or after a validation failure,
     * and INPUT when saving or an earlier step throws. On SUCCESS, initializeConfig has replaced
     * the form values with stored ones.
     */
    public String execute() throws Exception {
        LOGGER.debug("MoTwoFactorAdvancedSettings doExecute called");

        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // Fetched before the admin check so that it is set whenever the page renders.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);


        // An anonymous caller or a non-admin is sent to login with the full current URL as the
        // return target. Returning null tells Struts that no result should render, because the
        // response is already a redirect.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }

        try {
            //check license status
            if (!settings.isLicenseValid()) {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //sanitize submitted values
            skip2faUrls = MoTwoFactorUtility.sanitizeText(skip2faUrls);
            // These fields are sanitized on every request, including plain page loads; on those
            // the results are later replaced by initializeConfig.
            appLabel = MoTwoFactorUtility.sanitizeText(appLabel);
            emailSubject = MoTwoFactorUtility.sanitizeText(emailSubject);

            customerKey = MoTwoFactorUtility.sanitizeText(customerKey);
            apiKey = MoTwoFactorUtility.sanitizeText(apiKey);
            smsGatewayUrl = MoTwoFactorUtility.sanitizeText(smsGatewayUrl);

            // The stored flag decides. When it is false, bypass is forced to false, so a posted
            // true is not saved.
            allowByPass2faAfterCrowdSso = settings.getAllowByPass2faAfterCrowdSso();
            if(!allowByPass2faAfterCrowdSso){
                bypass2faAfterCrowdSso = false;
            }

            //bypass cookie
            if(StringUtils.isNotBlank(bypass2FACookieDomain) && bypass2FACookieDomain.startsWith(".")) {
                bypass2FACookieDomain =  bypass2FACookieDomain.substring(1);
            }
            bypass2FACookieDomain = MoTwoFactorUtility.sanitizeText(bypass2FACookieDomain);

            // The && short-circuits, so doValidate runs only on submission. A true result, meaning
            // errors, skips the save but leaves the errors on the action, and execute still
            // returns SUCCESS. Normalization above runs first, so validation and saving see the
            // stripped and sanitized values.
            if (BooleanUtils.toBoolean(settingsSubmitted) && !BooleanUtils.toBoolean(doValidate())) {

                // Arguments are passed by position, so their order must match the handler's
                // parameter list. Numeric fields go across as the validated strings, not as parsed
                // numbers.
                pluginHandler.saveAdvanced2FASettings(enableBruteForceProtection, bruteForceNumberOfAttempts, bruteForceTimeInterval,
                        bruteForceCustomTimeInterval, bruteForceCustomTimeDuration,
                        enableRememberMeDevice, rememberMeDeviceDuration, appLabel, showSupportedAppPopup, enableShareSecretKey,
                        emailTemplate, emailTemplateBruteForce, otpLength, otpValidityDuration, emailSubject, smsGateway,
                        attestationType, authenticatorType, userVerification, residentKey,
                        customerKey, apiKey, smsGatewayUrl, smsTemplate, skip2faUrls,
                        duoPushNotificationIntegrationKey, duoPushNotificationSecretKey, duoPushNotificationHostName, bypass2faAfterCrowdSso,
                        ignore2FAAfterSso, ssoLoginUrl,
                        crowdSsoEnabled, keyProvidedByCrowdSso, crowdSsoCookieName, bypass2FACookieDomain);

                LOGGER.info("Successfully save configuration");
                addActionMessage("Two Factor Settings Updated");
            }

        } catch (MoTwoFactorCommonPluginException e) {
            e.printStackTrace();
            addActionError(e.getMessage());
            return INPUT;
        } catch (Exception e) {
            e.printStackTrace();
            addActionError("An error occurred.");
            return INPUT;
        }

        // Reached both after a save and after failed validation, so on failure the page shows
        // stored values next to the errors rather than the rejected input.
        initializeConfig();
        return SUCCESS;
    }


    /**
     * Copies every stored setting into the view fields. The numeric getters have toString called
     * on their results, so those settings must be non-null here.
     */
    private void initializeConfig() {
        LOGGER.debug("inside initializeConfig...");

        appLabel = settings.getAppLabel("Bamboo");

        enableRememberMeDevice = settings.getEnableRememberMeDevice();
        rememberMeDeviceDuration = settings.getRememberMeDeviceDuration().toString();
        enableBruteForceProtection = settings.getEnableBruteForceProtection();
        bruteForceNumberOfAttempts = settings.getBruteForceNumberOfAttempts().toString();
        bruteForceTimeInterval = settings.getBruteForceTimeInterval();
        bruteForceCustomTimeInterval = settings.getBruteForceCustomTimeInterval();
        bruteForceCustomTimeDuration = settings.getBruteForceCustomTimeDuration().toString();
        showSupportedAppPopup = settings.getShowSupportedAppPopup();
        emailTemplate = settings.getEmailTemplate();
        attestationType = settings.getAttestationType();
        authenticatorType = settings.getAuthenticatorType();
        userVerification = settings.getUserVerification();
        residentKey = settings.getResidentKey();

        emailSubject = settings.getEmailSubject();
        emailTemplateBruteForce = settings.getEmailTemplateBruteForce();
        otpValidityDuration = settings.getOtpValidityDuration().toString();
        otpLength = settings.getOtpLength().toString();
        // Asks the handler live on each render; this value is not stored with the other settings.
        smtpConfigured = pluginHandler.isSmtpConfigured();

        smsGateway = settings.getSmsGateway();
        customerKey = settings.getCustomerKey();
        apiKey = settings.getApiKey();
        smsGatewayUrl = settings.getSmsGatewayUrl();
        smsTemplate = settings.getSmsTemplate();

        skip2faUrls = settings.getSkip2faUrls();

        duoPushNotificationIntegrationKey = settings.getDuoPushNotificationIntegrationKey();
        duoPushNotificationSecretKey = settings.getDuoPushNotificationSecretKey();
        duoPushNotificationHostName = settings.getDuoPushNotificationHostName();

        bypass2faAfterCrowdSso = settings.getBypass2faAfterCrowdSso();
        enableShareSecretKey = settings.getEnableShareSecretKey();

        ignore2FAAfterSso = settings.getIgnore2FAAfterSso();
        crowdSsoEnabled = settings.getCrowdSsoEnabled();
        ignore2FAAfterSso = settings.getIgnore2FAAfterSso();
        keyProvidedByCrowdSso = settings.getSecretKeyProvidedByCrowdSso();
        crowdSsoCookieName = settings.getCrowdSsoCookieName();
        ssoLoginUrl = settings.getSsoLoginUrl();

        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        // Computed from the same stored expiry text that is trimmed for display below.
        daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());

        bypass2FACookieDomain = settings.getBypass2FACookieDomain();

        // Keeps the text before the first space; a value with no space is kept whole.
        licenseExpiryDate =  offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
    }

    /**
     * Rebuilds the full request URL and appends "?" and the query string when there is one, so
     * that login can return the admin to the same page with its parameters.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * The preset lockout intervals accepted by doValidate; a new list is built on each call.
     */
    private List<String> getBruteForceTimeIntervalArray() {
        List<String> bruteForceTimeIntervalArray = new ArrayList<>();

        bruteForceTimeIntervalArray.add("15 minutes");
        bruteForceTimeIntervalArray.add("30 minutes");
        bruteForceTimeIntervalArray.add("1 hour");
        bruteForceTimeIntervalArray.add("5 hours");
        bruteForceTimeIntervalArray.add("1 day");
        bruteForceTimeIntervalArray.add("7 days");
        bruteForceTimeIntervalArray.add("custom");

        return bruteForceTimeIntervalArray;
    }

    /**
     * The units accepted with the "custom" interval; a new list is built on each call.
     */
    private List<String> getBruteForceCustomTimeIntervalArray() {
        List<String> bruteForceCustomTimeIntervalArray = new ArrayList<>();

        bruteForceCustomTimeIntervalArray.add("minutes");
        bruteForceCustomTimeIntervalArray.add("hours");
        bruteForceCustomTimeIntervalArray.add("days");

        return bruteForceCustomTimeIntervalArray;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * Null unless setPluginLicenseManager has been called, because the constructor does not set
     * this field.
     */
    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public Boolean getSettingsSubmitted() {
        return settingsSubmitted;
    }

    /**
     * Struts calls this when the form posts the flag, and that is what enables validation and
     * saving in execute.
     */
    public void setSettingsSubmitted(Boolean settingsSubmitted) {
        this.settingsSubmitted = settingsSubmitted;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getEmailTemplate() {
        return emailTemplate;
    }

    public void setEmailTemplate(String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    public String getEmailTemplateBruteForce() {
        return emailTemplateBruteForce;
    }

    public void setEmailTemplateBruteForce(String emailTemplateBruteForce) {
        this.emailTemplateBruteForce = emailTemplateBruteForce;
    }

    public String getOtpValidityDuration() {
        return otpValidityDuration;
    }

    public void setOtpValidityDuration(String otpValidityDuration) {
        this.otpValidityDuration = otpValidityDuration;
    }

    public String getOtpLength() {
        return otpLength;
    }

    public void setOtpLength(String otpLength) {
        this.otpLength = otpLength;
    }

    public Boolean getSmtpConfigured() {
        return smtpConfigured;
    }

    public void setSmtpConfigured(Boolean smtpConfigured) {
        this.smtpConfigured = smtpConfigured;
    }

    /**
     * Gives the page the token that execute read from the current request.
     */
    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public Boolean getEnableRememberMeDevice() {
        return enableRememberMeDevice;
    }

    public void setEnableRememberMeDevice(Boolean enableRememberMeDevice) {
        this.enableRememberMeDevice = enableRememberMeDevice;
    }

    public String getRememberMeDeviceDuration() {
        return rememberMeDeviceDuration;
    }

    public void setRememberMeDeviceDuration(String rememberMeDeviceDuration) {
        this.rememberMeDeviceDuration = rememberMeDeviceDuration;
    }

    public Boolean getEnableBruteForceProtection() {
        return enableBruteForceProtection;
    }

    public void setEnableBruteForceProtection(Boolean enableBruteForceProtection) {
        this.enableBruteForceProtection = enableBruteForceProtection;
    }

    public String getBruteForceNumberOfAttempts() {
        return bruteForceNumberOfAttempts;
    }

    public void setBruteForceNumberOfAttempts(String bruteForceNumberOfAttempts) {
        this.bruteForceNumberOfAttempts = bruteForceNumberOfAttempts;
    }

    public String getBruteForceTimeInterval() {
        return bruteForceTimeInterval;
    }

    public void setBruteForceTimeInterval(String bruteForceTimeInterval) {
        this.bruteForceTimeInterval = bruteForceTimeInterval;
    }

    public String getBruteForceCustomTimeInterval() {
        return bruteForceCustomTimeInterval;
    }

    public void setBruteForceCustomTimeInterval(String bruteForceCustomTimeInterval) {
        this.bruteForceCustomTimeInterval = bruteForceCustomTimeInterval;
    }

    public String getBruteForceCustomTimeDuration() {
        return bruteForceCustomTimeDuration;
    }

    public void setBruteForceCustomTimeDuration(String bruteForceCustomTimeDuration) {
        this.bruteForceCustomTimeDuration = bruteForceCustomTimeDuration;
    }

    public String getSkip2faUrls() {
        return skip2faUrls;
    }

    public void setSkip2faUrls(String skip2faUrls) {
        this.skip2faUrls = skip2faUrls;
    }

    public Boolean getShowSupportedAppPopup() {
        return showSupportedAppPopup;
    }

    public void setShowSupportedAppPopup(Boolean showSupportedAppPopup) {
        this.showSupportedAppPopup = showSupportedAppPopup;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getSmsGateway() {
        return smsGateway;
    }

    public void setSmsGateway(String smsGateway) {
        this.smsGateway = smsGateway;
    }

    /**
     * Builds a fresh two-entry list on each call and replaces the field, so a list stored through
     * setSmsGatewayOptions is discarded.
     */
    public ArrayList getSmsGatewayOptions() {
        smsGatewayOptions = new ArrayList<String>();
        smsGatewayOptions.add("lanviRio Gateway");
        smsGatewayOptions.add("Custom Gateway");
        return smsGatewayOptions;
    }

    public void setSmsGatewayOptions(ArrayList smsGatewayOptions) {
        this.smsGatewayOptions = smsGatewayOptions;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSmsGatewayUrl() {
        return smsGatewayUrl;
    }

    public void setSmsGatewayUrl(String smsGatewayUrl) {
        this.smsGatewayUrl = smsGatewayUrl;
    }

    public String getSmsTemplate() {
        return smsTemplate;
    }

    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }

    public String getDuoPushNotificationIntegrationKey() {
        return duoPushNotificationIntegrationKey;
    }

    public void setDuoPushNotificationIntegrationKey(String duoPushNotificationIntegrationKey) {
        this.duoPushNotificationIntegrationKey = duoPushNotificationIntegrationKey;
    }

    public String getDuoPushNotificationSecretKey() {
        return duoPushNotificationSecretKey;
    }

    public void setDuoPushNotificationSecretKey(String duoPushNotificationSecretKey) {
        this.duoPushNotificationSecretKey = duoPushNotificationSecretKey;
    }

    public String getDuoPushNotificationHostName() {
        return duoPushNotificationHostName;
    }

    public void setDuoPushNotificationHostName(String duoPushNotificationHostName) {
        this.duoPushNotificationHostName = duoPushNotificationHostName;
    }

    /**
     * On every request that passes the admin and license checks this reflects stored settings,
     * because execute overwrites any posted value.
     */
    public Boolean getAllowByPass2faAfterCrowdSso() {
        return allowByPass2faAfterCrowdSso;
    }

    public void setAllowByPass2faAfterCrowdSso(Boolean allowByPass2faAfterCrowdSso) {
        this.allowByPass2faAfterCrowdSso = allowByPass2faAfterCrowdSso;
    }

    /**
     * When the stored allow flag is false, this is false during saving, whatever was posted.
     */
    public Boolean getBypass2faAfterCrowdSso() {
        return bypass2faAfterCrowdSso;
    }

    public void setBypass2faAfterCrowdSso(Boolean bypass2faAfterCrowdSso) {
        this.bypass2faAfterCrowdSso = bypass2faAfterCrowdSso;
    }

    public Boolean getEnableShareSecretKey() {
        return enableShareSecretKey;
    }

    public void setEnableShareSecretKey(Boolean enableShareSecretKey) {
        this.enableShareSecretKey = enableShareSecretKey;
    }

    public String getAttestationType(){
        return attestationType;
    }

    public void setAttestationType(String attestationType) {
        this.attestationType = attestationType;
    }

    public String getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(String authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    public String getUserVerification() {
        return userVerification;
    }

    public void setUserVerification(String userVerification) {
        this.userVerification = userVerification;
    }

    public String getResidentKey() {
        return residentKey;
    }

    public void setResidentKey(String residentKey) {
        this.residentKey = residentKey;
    }

    public Boolean getIgnore2FAAfterSso() {
        return ignore2FAAfterSso;
    }

    public void setIgnore2FAAfterSso(Boolean ignore2FAAfterSso) {
        this.ignore2FAAfterSso = ignore2FAAfterSso;
    }

    public Boolean getCrowdSsoEnabled() {
        return crowdSsoEnabled;
    }

    public void setCrowdSsoEnabled(Boolean crowdSsoEnabled) {
        this.crowdSsoEnabled = crowdSsoEnabled;
    }

    public String getSsoLoginUrl() {
        return ssoLoginUrl;
    }

    public void setSsoLoginUrl(String ssoLoginUrl) {
        this.ssoLoginUrl = ssoLoginUrl;
    }

    public String getKeyProvidedByCrowdSso() {
        return keyProvidedByCrowdSso;
    }

    public void setKeyProvidedByCrowdSso(String keyProvidedByCrowdSso) {
        this.keyProvidedByCrowdSso = keyProvidedByCrowdSso;
    }

    public String getCrowdSsoCookieName() {
        return crowdSsoCookieName;
    }

    public void setCrowdSsoCookieName(String crowdSsoCookieName) {
        this.crowdSsoCookieName = crowdSsoCookieName;
    }

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Filled only by initializeConfig from the offline license settings.
     */
    public Boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(Boolean datacenter) {
        isDatacenter = datacenter;
    }

    public Boolean getIsValidOfflineLicenseConfigured() {
        return isValidOfflineLicenseConfigured;
    }

    public void setIsValidOfflineLicenseConfigured(Boolean validOfflineLicenseConfigured) {
        isValidOfflineLicenseConfigured = validOfflineLicenseConfigured;
    }

    /**
     * Returns 0 until initializeConfig has computed the value.
     */
    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    /**
     * After a save this is the stored value; when execute returns INPUT it is the value after
     * dot-stripping and sanitizing.
     */
    public String getBypass2FACookieDomain() {
        return bypass2FACookieDomain;
    }

    public void setBypass2FACookieDomain(String bypass2FACookieDomain) {
        this.bypass2FACookieDomain = bypass2FACookieDomain;
    }

    /**
     * Returns the stored expiry text up to its first space, as set by initializeConfig.
     */
    public String getLicenseExpiryDate(){
        return licenseExpiryDate;
    }
    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }
}
