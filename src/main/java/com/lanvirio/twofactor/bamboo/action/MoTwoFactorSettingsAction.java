/*
 * Backs the admin page that shows and saves the plugin's two-factor settings, built as a Struts
 * action whose getters feed the page template and whose setters receive form fields. execute first
 * sends non-admins to login and sends the user to the add-on management page when the license
 * check fails. It then posts any "method removed" notice and, if the form was submitted and
 * doValidate found no errors, saves the chosen methods through the plugin handler. Last,
 * initializeConfig reloads every display field from stored settings. Before that, initializeQrCode
 * keeps an authenticator secret in the HTTP session so that reloads of the page show the same QR
 * code.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.JsonObject;
import com.lanvirio.license.MoLicenseManager;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorSettingsAction extends BambooActionSupport {
    /**
     * Logger shared by every instance; most steps log at debug level, and a successful save logs
     * at info level.
     */
    private static Log LOGGER  = LogFactory.getLog(MoTwoFactorSettingsAction.class);
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private PluginLicenseManager pluginLicenseManager;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private PluginSettings pluginSettings;
    private MoLicenseManager licenseManager;
    private LicenseHandler licenseHandler;
    private I18nResolver i18nResolver;
    /**
     * Bound from the submitted form; only a true value lets execute validate and save, and a null
     * value counts as false through BooleanUtils.
     */
    private Boolean settingsSubmitted;
    /**
     * Refreshed from the current request on every execute call, before the admin check, so the
     * template can embed it in the form it posts back.
     */
    private String xsrfToken;
    private Boolean enableTwoFactor;
    private String enableTwoFactorString;
    private Boolean enableBackupMethod;
    private String setQR;
    /**
     * Raw multi-select values from the form. execute copies them into backupMethodForUserList
     * before saving, and initializeConfig then replaces that list with the stored one.
     */
    private String[] backupMethodForUser;
    private List<String> backupMethodForUserList;
    private Boolean displayEndUserReconfigurationPage;
    /**
     * Raw form values for the enabled 2FA methods. doValidate and execute each build their own
     * list from this array, and null is treated as no selection.
     */
    private String[] twoFactorMethodForUser;
    private List<String> twoFactorMethodForUserList;
    private String qrcode;
    private String secretKey;
    private Boolean googleAuthenticatorConfigured;
    private Boolean securityQuestionConfigured;
    private List<String> questionList;
    private Integer total2faEnabledUsers;
    private Boolean backupCodeConfigured;
    private Boolean shouldShowBackupCodeWarning;
    private Boolean webAuthnConfigured;
    private String currentLoggedInUser;
    private Boolean smtpConfigured ;
    private Boolean otpOverEmailConfigured ;
    private String otpOverEmailConfiguredString;
    private Boolean u2fHardwareTokenConfigured;
    private Boolean isSslSetup;
    private Boolean smsGatewayConfigured;
    private Boolean otpOverSmsConfigured ;
    /**
     * Starts at 8 and changes only through setTotalConfiguredMethods; nothing in this class
     * derives it from the method flags.
     */
    private int totalConfiguredMethods = 8;
    private Integer totalMethodsConfiguredByUser ;
    private String currentDefault2faMethod ;
    private Boolean allowToReconfigureMethod ;
    private Boolean enableEnforceCurrentMethod;
    private Boolean showAllConfiguredMethodsDirectly;
    private String primaryMethodForUser;
    private String downloadBackupCodeUrl;
    private Boolean showRemaining2FAMethodsAfterConfiguration;
    private String attestationType;
    private String authenticatorType;
    private String userVerification;
    private String residentKey;
    private Boolean duoPushNotificationConfigured;
    private Boolean duoPushNotificationSettingsConfigured;
    private String duoPushNotificationEnrollPortalUrl;
    private Boolean showWelcomePrompt ;
    private String showWelcomePromptString;
    private Boolean shareSecretKey;
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;
    /**
     * Receives the collaborators this action calls; the others, such as pluginLicenseManager, are
     * set only through their setters.
     */
    public MoTwoFactorSettingsAction(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                     MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager, LoginUriProvider loginUriProvider,MoOfflineLicenseSettings offlineLicenseSettings){
        super();
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this. pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Adds one action error for each rule that fails and returns TRUE if any was added, so execute
     * saves only when this returns FALSE. It checks the method arrays bound from the form, not the
     * stored settings.
     */
    public Boolean doValidate() {
        LOGGER.debug("Configure Action doValidate");
        Boolean hasError = Boolean.FALSE;
        // This local list hides the field of the same name, so validation leaves the field
        // untouched; it stays empty when no 2FA method was selected.
        List<String> twoFactorMethodForUserList = new ArrayList<>();
        if(twoFactorMethodForUser == null || twoFactorMethodForUser.length == 0){
            addActionError("Please select at least 1 2FA method for User");
            hasError = Boolean.TRUE;
        }else {
            for (String method : twoFactorMethodForUser) {
                twoFactorMethodForUserList.add(method);
            }

            // OtpOverEmail Method Validation
            if (twoFactorMethodForUserList.contains("OtpOverEmail") && !pluginHandler.isSmtpConfigured()) {
                this.addActionError("As SMTP is not configured, won't be able to enable OTP Over Email.");
                hasError = Boolean.TRUE;
            }

            // OtpOverSms Method Validation
            if (twoFactorMethodForUserList.contains("OtpOverSms") && !pluginHandler.isSmsGatewayConfigured()) {
                this.addActionError("As SMS Gateway is not configured, won't be able to enable OTP Over SMS.");
                hasError = Boolean.TRUE;
            }

            // Yubikey Hardware Token (U2F) Method Validation
            if (twoFactorMethodForUserList.contains("YubikeyHardwareTokenAsU2F") && !StringUtils.startsWithIgnoreCase(pluginConfiguration.getBaseUrl().trim(), "https://")) {
                addActionError("HTTPS URL required to enable Yubikey Hardware Token (U2F). Make sure your Server Base URL contain HTTPS in it.");
                hasError = Boolean.TRUE;
            }

            // Web Authentication Method Validation
            if ((twoFactorMethodForUserList.contains("WebAuthn")) && (twoFactorMethodForUserList.contains("YubikeyHardwareTokenAsU2F"))) {
                addActionError("Web Authentication and Yubikey Hardware Token cannot be enabled simultaneously. Please select either of them.");
                hasError = Boolean.TRUE;
            }
            if (twoFactorMethodForUserList.contains("WebAuthn") && !StringUtils.startsWithIgnoreCase(pluginConfiguration.getBaseUrl().trim(), "https://")) {
                this.addActionError("HTTPS URL required to enable Web Authentication. Make sure your Server Base URL contain HTTPS in it.");
                hasError = Boolean.TRUE;
            }

            // Duo Push Notification Method Validation
            if (twoFactorMethodForUserList.contains("DuoPushNotification") && !pluginHandler.isDuoPushNotificationSettingsConfigured()) {
                this.addActionError("Push Notification settings are not configured yet, won't be able to enable Push Notification.");
                hasError = Boolean.TRUE;
            }
        }

        // PrimaryMethod Validation
        if(BooleanUtils.toBoolean(enableEnforceCurrentMethod) && twoFactorMethodForUserList.size() != 0 && !twoFactorMethodForUserList.contains(primaryMethodForUser)){
            this.addActionError("Please select the valid Primary method. It should be from 2FA methods For User method.");
            hasError = Boolean.TRUE;
        }

        // Backup Method Validation
        if (BooleanUtils.toBoolean(enableBackupMethod)) {
            if(backupMethodForUser == null) {
                this.addActionError("Please select valid Backup method for user");
                hasError = Boolean.TRUE;
            } else if(backupMethodForUser.length == 0){
                this.addActionError("Please select valid Backup method for user");
                hasError = Boolean.TRUE;
            }else {
                List<String> backupMethodList = new LinkedList<>();
                for(String method : backupMethodForUser) {
                    backupMethodList.add(method);
                }
                if (backupMethodList.contains("OtpOverEmail") && !pluginHandler.isSmtpConfigured()) {
                    this.addActionError("As SMTP is not configured, won't be able to enable OTP Over Email.");
                    hasError = Boolean.TRUE;
                }
                if (backupMethodList.contains("OtpOverSms") && !pluginHandler.isSmsGatewayConfigured()) {
                    this.addActionError("As SMS Gateway is not configured, won't be able to enable OTP Over SMS.");
                    hasError = Boolean.TRUE;
                }
            }
        }

        // Rejects any method chosen both as a 2FA method and as a backup, and returns at the first
        // overlap, so at most one such error is added. Example: 2FA [WebAuthn, OtpOverEmail] and
        // backup [OtpOverEmail] fail on OtpOverEmail.
        if (BooleanUtils.toBoolean(enableBackupMethod) && twoFactorMethodForUserList.size() > 0 && backupMethodForUser != null) {
            for (String method : backupMethodForUser) {
                if (twoFactorMethodForUserList.contains(method)) {
                    this.addActionError("Same method is selected for 2FA methods For User & Backup Method for user. It should not contains same method.");
                    hasError = Boolean.TRUE;
                    return hasError;
                }
            }
        }

        return hasError;
    }

    /**
     * Runs for both page loads and form posts. It returns null after sending a redirect, INPUT
     * when an exception escapes, and SUCCESS otherwise, including when validation fails and the
     * errors are shown on the page.
     */
    @Override
    public String execute() throws Exception {

        LOGGER.debug("execute is called from MoTwoFactorSettingsAction");
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        this.xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        // Anonymous users and non-admins are redirected to login with the full current URL as the
        // return target. Returning null stops Struts from rendering a result after the redirect.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }

        try{

            // When the license is invalid the user is sent to the add-on management URL. If that
            // redirect throws IOException, the trace is printed and the page is built as usual.
            if (!settings.isLicenseValid()) {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Shown after a method reset returns to this page with reset=success. The method
            // parameter is compared without regard to case, and an unknown or missing method name
            // adds no message.
            if (StringUtils.equalsIgnoreCase(request.getParameter("reset"),"success")) {

                if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"GoogleAuthenticator")) {
                    addActionMessage("Mobile Authenticator is removed. Now you can reconfigure it again.");
                }else if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"OtpOverEmail")){
                    addActionMessage("OTP Over Email is removed. Now you can reconfigure it again.");
                }else if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"OtpOverSms")) {
                    addActionMessage("OTP Over SMS is removed. Now you can reconfigure it again.");
                }else if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"SecurityQuestion")) {
                    addActionMessage("Security Question is removed. Now you can reconfigure it again.");
                }else if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"YubikeyHardwareTokenAsU2F")) {
                    addActionMessage("Yubikey Hardware Token(U2F) is removed. Now you can reconfigure it again.");
                }else if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"DuoPushNotification")) {
                    addActionMessage("Duo Push Notification is removed. Now you can reconfigure it again.");
                }else if(StringUtils.equalsIgnoreCase(request.getParameter("method"),"WebAuthn")) {
                    addActionMessage("Web Authentication is removed. Now you can reconfigure it again.");
                }
            }

            // doValidate runs only for submitted forms because the && stops early; a FALSE result
            // means no errors, so the settings are saved.
            if(BooleanUtils.toBoolean(settingsSubmitted) && !BooleanUtils.toBoolean(doValidate())) {

                // Rebuilds the field list from the form array so the handler receives lists rather
                // than arrays; a null array gives an empty list.
                twoFactorMethodForUserList = new ArrayList<>();
                if(twoFactorMethodForUser != null){
                    for (String method : twoFactorMethodForUser) {
                        twoFactorMethodForUserList.add(method);
                    }
                }
                LOGGER.debug("twoFactorMethodForUserList : "+twoFactorMethodForUserList);

                backupMethodForUserList = new ArrayList<>();
                if(backupMethodForUser != null) {
                    for(String backupMethod : backupMethodForUser) {
                        backupMethodForUserList.add(backupMethod);
                    }
                }
                LOGGER.debug("Backup Method : "+backupMethodForUserList);

                // With backup disabled, any method also picked as a 2FA method is removed from the
                // backup list before saving. Example: 2FA [WebAuthn], backup [WebAuthn,
                // OtpOverSms] saves backup [OtpOverSms]. removeAll drops every copy, not only the
                // first.
                if(!BooleanUtils.toBoolean(enableBackupMethod)) {
                    for(String method : twoFactorMethodForUserList) {
                        backupMethodForUserList.removeAll(Collections.singleton(method));
                    }
                    LOGGER.debug("backup Method After remove : "+backupMethodForUserList);
                }

                pluginHandler.save2FASettings(enableTwoFactor, enableBackupMethod, backupMethodForUserList, twoFactorMethodForUserList, allowToReconfigureMethod, enableEnforceCurrentMethod, primaryMethodForUser, showAllConfiguredMethodsDirectly, showRemaining2FAMethodsAfterConfiguration);
                LOGGER.info("Successfully save configuration");
                addActionMessage("Two Factor Settings Updated");
            }

            // Runs on every non-redirect path, even after a save or a failed validation, so
            // form-bound fields are overwritten with stored values and the page always shows what
            // is persisted.
            initializeConfig();

            return SUCCESS;

        }catch (MoTwoFactorCommonPluginException e){
            e.printStackTrace();
            addActionError(e.getMessage());
            return INPUT;
        }catch (Exception e){
            e.printStackTrace();
            addActionError("An error occurred.");
            return INPUT;
        }
    }

    /**
     * Fills every field the template reads for the currently logged-in user. It calls the
     * user-settings object many times, asks the handler for SMTP, SMS gateway and
     * push-notification setup, and may write user settings back when it enforces the primary
     * method.
     */
    private void initializeConfig() {
        LOGGER.debug("inside initializeConfig...");
        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        MoTwoFactorCommonUserSettings twoFactorUserClass  = this.settings.getUserSettings(username);
        // Initialize all settings
        this.initializeQrCode(twoFactorUserClass);
        this.enableTwoFactor = this.settings.getEnableTwoFactor();
        this.enableBackupMethod = this.settings.getEnableBackupMethod();
        this.backupMethodForUserList = this.settings.getBackupMethodForUserList();
        this.twoFactorMethodForUserList = this.settings.get2FAMethodForUserList();
        // Each of these flags is true only when the named method is in the user's configured list;
        // the names are matched exactly, with case.
        this.googleAuthenticatorConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator");
        this.otpOverEmailConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverEmail");
        this.smtpConfigured = pluginHandler.isSmtpConfigured();
        this.otpOverSmsConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverSms");
        this.smsGatewayConfigured = pluginHandler.isSmsGatewayConfigured();
        this.duoPushNotificationConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("DuoPushNotification");
        this.duoPushNotificationSettingsConfigured = pluginHandler.isDuoPushNotificationSettingsConfigured();
        this.securityQuestionConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("SecurityQuestion");
        this.backupCodeConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("BackupCode");
        this.u2fHardwareTokenConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F");
        // True when the base URL contains "https" anywhere, a looser test than the prefix check in
        // doValidate.
        this.isSslSetup = StringUtils.contains(this.pluginConfiguration.getBaseUrl(), "https");
        this.webAuthnConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("WebAuthn");
        this.currentLoggedInUser = this.pluginConfiguration.getCurrentLoggedInUser();
        this.displayEndUserReconfigurationPage = Boolean.FALSE;
        // Warns when the backup-code method is configured but no codes remain. Example: BackupCode
        // configured with 0 stored codes gives true, and with 3 codes left gives false.
        this.shouldShowBackupCodeWarning = this.backupCodeConfigured && twoFactorUserClass.getBackupCodes().size() == 0;
        // getQuestionList also stores the list it fetches in the field, so this assignment only
        // repeats that.
        this.questionList = getQuestionList();
        this.total2faEnabledUsers = this.settings.getEnable2FAForUsersList().size();
        this.totalMethodsConfiguredByUser = twoFactorUserClass.getConfigured2FAMethodsByUser().size();
        this.allowToReconfigureMethod = this.settings.getAllowToReconfigureConfigured2faMethod();
        this.enableEnforceCurrentMethod = this.settings.getEnableEnforce2faMethodForUser();

        this.primaryMethodForUser = this.settings.getPrimary2faMethodForUser();
        this.showAllConfiguredMethodsDirectly = this.settings.getShowAllConfiguredMethodToUser();
        this.enableTwoFactorString = convertBooleanToString(this.enableTwoFactor);
        this.downloadBackupCodeUrl = this.pluginConfiguration.getDownloadBackupCodeUrl();
        this.showRemaining2FAMethodsAfterConfiguration = this.settings.getShowRemaining2FAMethodsAfterInlineRegistration();
        this.attestationType = this.settings.getAttestationType();
        this.authenticatorType = this.settings.getAuthenticatorType();
        this.userVerification = this.settings.getUserVerification();
        this.residentKey = this.settings.getResidentKey();
        this.shareSecretKey = this.settings.getEnableShareSecretKey();

        // Decrypt secret key
        if (twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator")) {
            String encryptedSecret = twoFactorUserClass.getTotpSecret();
            String userSalt = twoFactorUserClass.getUserSalt();
            String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, this.settings.getEncryptionKey());
            this.secretKey = decryptedString.replaceAll(userSalt, "");
            LOGGER.debug("Displayed secret key");
        }

        // An empty string means push notification is not set up. When it is, the preauth result
        // decides the value: "enroll", in any case, yields the enrollment portal URL from the
        // response, and any other result yields the marker "ENROLLED".
        this.duoPushNotificationEnrollPortalUrl = "";
        HttpServletRequest request = ServletActionContext.getRequest();
        JsonObject jsonObject;
        LOGGER.debug("duoPushNotificationEnrollPortalUrl::"+this.duoPushNotificationEnrollPortalUrl);
        if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
            jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username,request);
            if(StringUtils.equalsIgnoreCase("enroll",jsonObject.get("result").getAsString())) {
                this.duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
            }else{
                this.duoPushNotificationEnrollPortalUrl = "ENROLLED";
            }
        }

        // When enforcement is on and the user has configured the primary method but uses another,
        // the current method is switched and saved. Example: primary OtpOverEmail, configured
        // [GoogleAuthenticator, OtpOverEmail], current GoogleAuthenticator becomes OtpOverEmail.
        // The check is skipped if the primary method is not configured.
        if (this.enableEnforceCurrentMethod && twoFactorUserClass.getConfigured2FAMethodsByUser().contains(this.primaryMethodForUser) &&
                !StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), this.primaryMethodForUser)) {
            twoFactorUserClass.setCurrent2FAMethod(this.primaryMethodForUser);
            this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);
        }

        // Read after the enforcement step so the page shows the method that may just have been
        // switched.
        this.currentDefault2faMethod = twoFactorUserClass.getCurrent2FAMethod();

        this.showWelcomePrompt = this.settings.getShowWelcomePrompt();
        this.showWelcomePromptString = convertBooleanToString(this.showWelcomePrompt);

        this.isDatacenter = offlineLicenseSettings.isDatacenter();
        this.isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        this.daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the expiry string; if there is no space,
        // the whole string is kept.
        this.licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0] ;
    }

    /**
     * Rebuilds the full requested URL, adding the query string when present, so login returns the
     * admin to the same page. Example: a request to /settings with query a=1 becomes
     * /settings?a=1.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    public Boolean getSettingsSubmitted() {
        return settingsSubmitted;
    }

    public void setSettingsSubmitted(Boolean settingsSubmitted) {
        this.settingsSubmitted = settingsSubmitted;
    }

    public Boolean getEnableTwoFactor() {
        return enableTwoFactor;
    }

    public void setEnableTwoFactor(Boolean enableTwoFactor) {
        this.enableTwoFactor = enableTwoFactor;
    }

    public Boolean getEnableBackupMethod() {
        return enableBackupMethod;
    }

    public void setEnableBackupMethod(Boolean enableBackupMethod) {
        this.enableBackupMethod = enableBackupMethod;
    }

    public String getSetQR() {
        return setQR;
    }

    public void setSetQR(String setQR) {
        this.setQR = setQR;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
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

    public String[] getBackupMethodForUser() {
        return backupMethodForUser;
    }

    public void setBackupMethodForUser(String[] backupMethodForUser) {
        this.backupMethodForUser = backupMethodForUser;
    }

    public List<String> getBackupMethodForUserList() {
        return backupMethodForUserList;
    }

    public void setBackupMethodForUserList(List<String> backupMethodForUserList) {
        this.backupMethodForUserList = backupMethodForUserList;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public Boolean getGoogleAuthenticatorConfigured() {
        return googleAuthenticatorConfigured;
    }

    public void setGoogleAuthenticatorConfigured(Boolean googleAuthenticatorConfigured) {
        this.googleAuthenticatorConfigured = googleAuthenticatorConfigured;
    }

    public Boolean getSecurityQuestionConfigured() {
        return securityQuestionConfigured;
    }

    public void setSecurityQuestionConfigured(Boolean securityQuestionConfigured) {
        this.securityQuestionConfigured = securityQuestionConfigured;
    }

    /**
     * Builds labels for the non-custom questions: the total count minus the custom count. For
     * instance, with a total of 5 and 2 custom, the list is "Question 1" to "Question 3"; a count
     * of zero or less gives an empty list.
     */
    public List<String> getSecurityQuestionNumber(){
        int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT
                - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
        List<String> securityQuestionNumber = new ArrayList<>();
        for(int i=1;i<=securityQuestionCount;i++){
            securityQuestionNumber.add("Question "+i);
        }
        return securityQuestionNumber;
    }

    /**
     * Calling this getter refreshes the field from the utility each time, overwriting anything set
     * through setQuestionList.
     */
    public List<String> getQuestionList(){
        this.questionList = MoTwoFactorUtility.getQuestionList();
        return questionList;
    }

    public void setQuestionList(List<String> questionList) {
        this.questionList = questionList;
    }

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public Integer getTotal2faEnabledUsers() {
        return total2faEnabledUsers;
    }

    public void setTotal2faEnabledUsers(Integer total2faEnabledUsers) {
        this.total2faEnabledUsers = total2faEnabledUsers;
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

    /**
     * A new key is generated on every call, but a non-blank secret already in the session wins and
     * is passed through sanitizeText, so repeated page loads keep showing the same QR code. The QR
     * code is built from that secret, the username and the app label, and is stored in the session
     * too.
     */
    private void initializeQrCode(MoTwoFactorCommonUserSettings twoFactorUserClass) {
        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        this.secretKey = MoTwoFactorUtility.generateKey();
        HttpSession session = ServletActionContext.getRequest().getSession();

        // Save randomly generated secret in session
        if (session.getAttribute("2fa_secret") == null || StringUtils.isBlank((String) session.getAttribute("2fa_secret"))) {
            session.setAttribute("2fa_secret", this.secretKey);
        } else {
            this.secretKey = (String) session.getAttribute("2fa_secret");
            this.secretKey = MoTwoFactorUtility.sanitizeText(this.secretKey);
        }
        // Save generated qr code in session
        this.qrcode = MoTwoFactorUtility.generateQrCode(this.secretKey, username, this.settings.getAppLabel("Bamboo"));
        session.setAttribute("2fa_qrcode", this.qrcode);

        // Set salt if not present
        if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
            final String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
            twoFactorUserClass.setUserSalt(userSpecific_salt_key);
        }

        // Set instance specific secret key for encryption
        String bambooInstanceKeyValue = this.settings.getEncryptionKey();
        // The instance encryption key is created only when empty and is stored through
        // pluginConfiguration, which initializeConfig later reads back through
        // settings.getEncryptionKey.
        if (StringUtils.isEmpty(bambooInstanceKeyValue)) {
            final String bamboo_instance_key = MoTwoFactorUtility.generateRandomString(10);
            pluginConfiguration.setEncryptionKey(bamboo_instance_key);
        }
        // The user settings are saved on every call, even when neither salt nor key changed. The
        // verification flag is then set in the session.
        this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);
        session.setAttribute("2fa_verification", true);
    }

    public Integer getTotalConfiguredMethods() {
        return totalConfiguredMethods;
    }

    /**
     * This and the other getShouldShow getters always return TRUE, so the template offers every
     * method section no matter how the plugin is configured.
     */
    public Boolean getShouldShowSecurityQuestion() {
        return Boolean.TRUE;
    }

    public Boolean getShouldShowBackupCode() {
        return Boolean.TRUE;
    }

    public Boolean getShouldShowOtpOverEmail() {
        return Boolean.TRUE;
    }

    public Boolean getShouldShowOtpOverSms() {
        return Boolean.TRUE;
    }

    public Boolean getShouldShowU2FHardwareToken() {
        return Boolean.TRUE;
    }

    public Boolean getShouldShowDuoPushNotification() {
        return Boolean.TRUE;
    }

    public Boolean getShouldShowGoogleAuthenticator() {
        return Boolean.TRUE;
    }

    public String getEnableTwoFactorString() {
        return enableTwoFactorString;
    }

    public void setEnableTwoFactorString(String enableTwoFactorString) {
        this.enableTwoFactorString = enableTwoFactorString;
    }

    /**
     * Turns the value into the literal "true" or "false" for the template; null gives "false".
     */
    private String convertBooleanToString(Boolean booleanValue) {
        if(BooleanUtils.toBoolean(booleanValue))
            return "true";
        else
            return "false";
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Boolean getBackupCodeConfigured() {
        return backupCodeConfigured;
    }

    public void setBackupCodeConfigured(Boolean backupCodeConfigured) {
        this.backupCodeConfigured = backupCodeConfigured;
    }

    public Boolean getShouldShowBackupCodeWarning() {
        return shouldShowBackupCodeWarning;
    }

    public void setShouldShowBackupCodeWarning(Boolean shouldShowBackupCodeWarning) {
        this.shouldShowBackupCodeWarning = shouldShowBackupCodeWarning;
    }

    public void setTotalConfiguredMethods(int totalConfiguredMethods) {
        this.totalConfiguredMethods = totalConfiguredMethods;
    }

    public void setDownloadBackupCodeUrl(String downloadBackupCodeUrl) {
        this.downloadBackupCodeUrl = downloadBackupCodeUrl;
    }

    public String getDownloadBackupCodeUrl() {
        return downloadBackupCodeUrl;
    }

    public Integer getTotalMethodsConfiguredByUser() {
        return totalMethodsConfiguredByUser;
    }

    public void setTotalMethodsConfiguredByUser(Integer totalMethodsConfiguredByUser) {
        this.totalMethodsConfiguredByUser = totalMethodsConfiguredByUser;
    }

    public String[] getTwoFactorMethodForUser() {
        return twoFactorMethodForUser;
    }

    public void setTwoFactorMethodForUser(String[] twoFactorMethodForUser) {
        this.twoFactorMethodForUser = twoFactorMethodForUser;
    }

    public List<String> getTwoFactorMethodForUserList() {
        return twoFactorMethodForUserList;
    }

    public void setTwoFactorMethodForUserList(List<String> twoFactorMethodForUserList) {
        this.twoFactorMethodForUserList = twoFactorMethodForUserList;
    }

    public Boolean getSmtpConfigured() {
        return smtpConfigured;
    }

    public void setSmtpConfigured(Boolean smtpConfigured) {
        this.smtpConfigured = smtpConfigured;
    }

    public Boolean getOtpOverEmailConfigured() {
        return otpOverEmailConfigured;
    }

    public void setOtpOverEmailConfigured(Boolean otpOverEmailConfigured) {
        this.otpOverEmailConfigured = otpOverEmailConfigured;
    }

    public String getOtpOverEmailConfiguredString() {
        return otpOverEmailConfiguredString;
    }

    public void setOtpOverEmailConfiguredString(String otpOverEmailConfiguredString) {
        this.otpOverEmailConfiguredString = otpOverEmailConfiguredString;
    }

    public Boolean getSmsGatewayConfigured() {
        return smsGatewayConfigured;
    }

    public void setSmsGatewayConfigured(Boolean smsGatewayConfigured) {
        this.smsGatewayConfigured = smsGatewayConfigured;
    }

    public Boolean getOtpOverSmsConfigured() {
        return otpOverSmsConfigured;
    }

    public void setOtpOverSmsConfigured(Boolean otpOverSmsConfigured) {
        this.otpOverSmsConfigured = otpOverSmsConfigured;
    }

    public String getCurrentDefault2faMethod() {
        return currentDefault2faMethod;
    }

    public void setCurrentDefault2faMethod(String currentDefault2faMethod) {
        this.currentDefault2faMethod = currentDefault2faMethod;
    }

    public Boolean getAllowToReconfigureMethod() {
        return allowToReconfigureMethod;
    }

    public void setAllowToReconfigureMethod(Boolean allowToReconfigureMethod) {
        this.allowToReconfigureMethod = allowToReconfigureMethod;
    }

    public Boolean getEnableEnforceCurrentMethod() {
        return enableEnforceCurrentMethod;
    }

    public void setEnableEnforceCurrentMethod(Boolean enableEnforceCurrentMethod) {
        this.enableEnforceCurrentMethod = enableEnforceCurrentMethod;
    }

    public String getPrimaryMethodForUser() {
        return primaryMethodForUser;
    }

    public void setPrimaryMethodForUser(String primaryMethodForUser) {
        this.primaryMethodForUser = primaryMethodForUser;
    }

    public Boolean getShowAllConfiguredMethodsDirectly() {
        return showAllConfiguredMethodsDirectly;
    }

    public void setShowAllConfiguredMethodsDirectly(Boolean showAllConfiguredMethodsDirectly) {
        this.showAllConfiguredMethodsDirectly = showAllConfiguredMethodsDirectly;
    }

    public Boolean getU2fHardwareTokenConfigured() {
        return u2fHardwareTokenConfigured;
    }

    public void setU2fHardwareTokenConfigured(Boolean u2fHardwareTokenConfigured) {
        this.u2fHardwareTokenConfigured = u2fHardwareTokenConfigured;
    }

    public Boolean getIsSslSetup() {
        return isSslSetup;
    }

    public void setIsSslSetup(Boolean isSslSetup) {
        this.isSslSetup = isSslSetup;
    }

    public Boolean getShowRemaining2FAMethodsAfterConfiguration() {
        return showRemaining2FAMethodsAfterConfiguration;
    }

    public void setShowRemaining2FAMethodsAfterConfiguration(Boolean showRemaining2FAMethodsAfterConfiguration) {
        this.showRemaining2FAMethodsAfterConfiguration = showRemaining2FAMethodsAfterConfiguration;
    }

    public String getAttestationType() {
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
    public Boolean getDuoPushNotificationConfigured() {
        return duoPushNotificationConfigured;
    }

    public void setDuoPushNotificationConfigured(Boolean duoPushNotificationConfigured) {
        this.duoPushNotificationConfigured = duoPushNotificationConfigured;
    }

    public Boolean getDuoPushNotificationSettingsConfigured() {
        return duoPushNotificationSettingsConfigured;
    }

    public void setDuoPushNotificationSettingsConfigured(Boolean duoPushNotificationSettingsConfigured) {
        this.duoPushNotificationSettingsConfigured = duoPushNotificationSettingsConfigured;
    }

    public String getDuoPushNotificationEnrollPortalUrl() {
        return duoPushNotificationEnrollPortalUrl;
    }

    public void setDuoPushNotificationEnrollPortalUrl(String duoPushNotificationEnrollPortalUrl) {
        this.duoPushNotificationEnrollPortalUrl = duoPushNotificationEnrollPortalUrl;
    }

    public Boolean getShowWelcomePrompt() {
        return showWelcomePrompt;
    }

    public void setShowWelcomePrompt(Boolean showWelcomePrompt) {
        this.showWelcomePrompt = showWelcomePrompt;
    }

    public String getShowWelcomePromptString() {
        return showWelcomePromptString;
    }

    public void setShowWelcomePromptString(String showWelcomePromptString) {
        this.showWelcomePromptString = showWelcomePromptString;
    }

    public Boolean getShareSecretKey() {
        return shareSecretKey;
    }

    public void setShareSecretKey(Boolean shareSecretKey) {
        this.shareSecretKey = shareSecretKey;
    }

    /**
     * Like the other getShouldShow getters, this always returns TRUE.
     */
    public Boolean getShouldShowWebAuthn() {
        return Boolean.TRUE;
    }

    public Boolean getWebAuthnConfigured() {
        return webAuthnConfigured;
    }

    public void setWebAuthnConfigured(Boolean webAuthnConfigured) {
        this.webAuthnConfigured = webAuthnConfigured;
    }

    /**
     * Exposes the same isSslSetup field as getIsSslSetup and setIsSslSetup, under the property
     * name the template may bind to instead.
     */
    public Boolean getSslSetup() {
        return isSslSetup;
    }

    public void setSslSetup(Boolean sslSetup) {
        isSslSetup = sslSetup;
    }

    public String getCurrentLoggedInUser() {
        return currentLoggedInUser;
    }

    public void setCurrentLoggedInUser(String currentLoggedInUser) {
        this.currentLoggedInUser = currentLoggedInUser;
    }

    public Boolean getDisplayEndUserReconfigurationPage() {
        return displayEndUserReconfigurationPage;
    }

    public void setDisplayEndUserReconfigurationPage(Boolean displayEndUserReconfigurationPage) {
        this.displayEndUserReconfigurationPage = displayEndUserReconfigurationPage;
    }

    /**
     * Copied from the offline license settings on every initializeConfig call, so a value set here
     * is replaced on the next page build.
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

    public void setIsValidOfflineLicenseConfigured(Boolean offlineLicensevalid) {
        isValidOfflineLicenseConfigured = offlineLicensevalid;
    }

    /**
     * Holds the offline license settings' day count for the stored expiry date, computed during
     * initializeConfig.
     */
    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }
    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    /**
     * Holds only the part of the stored expiry string before its first space, as trimmed in
     * initializeConfig.
     */
    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }
}
