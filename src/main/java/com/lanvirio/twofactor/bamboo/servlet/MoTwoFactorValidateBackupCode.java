/*
 * Serves the backup-code step of a Bamboo two-factor login: GET renders the entry page and POST
 * checks the submitted code against the user's stored codes. A GET is served only to a logged-in
 * user whom MoTwoFactorUtility accepts for this page. A POST needs only a logged-in user, and in
 * both methods anyone else is passed to the plugin handler's redirect. A correct code is removed
 * from the stored list, the session is marked verified, remember-me device data may be refreshed,
 * and the user settings are saved before redirecting. A wrong code is audited, may lead to lockout
 * and logout, and otherwise re-renders the page with the error.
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One servlet instance handles every request, so per-request data is kept in locals, and the
 * fields hold only the collaborators shared across requests.
 */
public class MoTwoFactorValidateBackupCode extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateBackupCode.class);

    /**
     * Classpath Velocity template rendered when pluginSettings holds no custom template text.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_backupcode.vm";
    private final TemplateRenderer renderer;

    private String otpToken;
    /**
     * The four collaborators are set by the constructor and can be swapped through the setters
     * below; a swap affects every later request on this instance.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorValidateBackupCode(TemplateRenderer renderer,
                                MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorValidateBackupCode doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The page key "Validate_BackupCode" lets the utility decide whether this user should be
        // on this page at this point of the 2FA flow.
        if (StringUtils.isNotBlank(username)
                && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_BackupCode")) {
            LOGGER.debug("Valid User");
            
            // The full name is preferred for the greeting, with the login name used when the
            // profile has no usable full name.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if(StringUtils.isBlank(displayName)){
            	displayName = username;
            }
            
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            // An empty list lets the template show no errors on a first visit, while POST passes
            // its filled list through the same key.
            context.put("errorMessage", new ArrayList<>());
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));

            // Remember Me on this device
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            // The remember-me option is offered only when the global setting is on and the
            // user-agent is not recognised as Internet Explorer.
            context.put("enableRememberMeDevice", enableRememberMeDevice);

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Removing "BackupCode" leaves only the other configured methods, e.g. [TOTP,
            // BackupCode] becomes [TOTP] (size 1, link shown), while [BackupCode] becomes empty
            // (no link).
            configuredMethodList.removeAll(Collections.singleton("BackupCode"));

            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if (configuredMethodList.size() >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl()
                        .concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            // A stored template string is rendered as a fragment and written out whole; otherwise
            // the bundled file is rendered straight into the writer.
            String template = pluginSettings.getValidateBackupCodeTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
            }

        } else {
            //User is not in 2fa verification url - so redirect to valid url
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Validates the posted code, and on success completes 2FA for the session; on failure it
     * applies the brute-force rules or shows the page again with the error.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorValidateBackupCode doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> errorMessage = new ArrayList<>();

            // Get stored backup code and current backup code
            List<String> backupCodes = twoFactorUserClass.getBackupCodes();
            // trimToEmpty turns a missing parameter into "", so the blank check below covers both
            // an absent and a whitespace-only field.
            String backupCodeOtp = StringUtils.trimToEmpty(request.getParameter("backupCodeOtp"));
            LOGGER.debug("Backup Code received");
            // Check Backup code

            if (StringUtils.isBlank(backupCodeOtp)) {
                errorMessage.add("Empty Backup code entered. Please enter the valid one");
            } else {
                backupCodeOtp = backupCodeOtp.trim();
                // Stored codes are kept encrypted, so the input is encrypted with the same
                // configured key and matched by exact list equality; a code differing in case or
                // spacing inside does not match.
                if (!backupCodes.contains(MoTwoFactorUtility.encryptString(backupCodeOtp,pluginConfiguration.lanviRioSecretKey))) {
                    errorMessage.add("Invalid Backup code entered. Please enter the valid one");
                }
            }

            // An empty error list is the only success signal; the "Valid Backup Code Found" entry
            // is added afterwards and is never rendered, because this path redirects.
            if (errorMessage.size() == 0) {
                errorMessage.add("Valid Backup Code Found");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "Backup Code");

                // removeAll drops every stored copy of the matched code, so the same code cannot
                // pass this check again once the settings are saved.
                backupCodes.removeAll(Collections
                        .singleton(MoTwoFactorUtility.encryptString(backupCodeOtp, pluginConfiguration.lanviRioSecretKey)));
                twoFactorUserClass.setBackupCodes(backupCodes);

                //************* Remember Me on this Browser **********************//
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                // parseBoolean yields true only for "true" in any case; an absent or other value
                // skips the device handling.
                if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : " + deviceDetails);
                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();

                    if (StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

                        // Expiry is now plus the configured number of days in epoch milliseconds,
                        // e.g. a duration of 30 sets it 30 days from this request.
                        int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                        Date date = calendar.getTime();
                        long newTimeInMili = date.getTime();
                        Boolean containsDeviceInList = Boolean.FALSE;
                        // Entries have the form details=====millis; the first entry that contains
                        // the current details, ignoring case, is rewritten with the new expiry and
                        // the loop stops.
                        for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }
                        if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                            // A device not yet listed is added only when splitting its details on
                            // "||" gives at least three fields.
                            if (deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }
                        // This only updates the in-memory user settings object; it reaches storage
                        // with setUserSettings further down.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                    }
                }
                //*****************************Remember Me on This device ENDS************************//

                //****************** Set user as 2FA verified and redirect to appropriate url **********//
                HttpSession session = request.getSession();
                // These two attributes are what mark this session as having finished 2FA rather
                // than still being inside the flow.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");


                // The settings, including the consumed code and device list, are saved before the
                // cookie check and redirect, so the stored state is written even if the response
                // stops here.
                settings.addTo2FAConfiguredUsersList(username);
                settings.setUserSettings(username, twoFactorUserClass);
                pluginHandler.validateCookie(request, response);
                pluginHandler.redirectToValidUrl(request, response);

            } else {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "Backup Code");
                // When the handler returns false the attempt limit is treated as exceeded, and the
                // lockout decision is made next.
                Boolean invalidAttemptAction = pluginHandler.checkBruteForceInvalidAttemptAction(request);
                if(!BooleanUtils.toBoolean(invalidAttemptAction)){
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    Boolean lockedOutUser = pluginHandler.shouldLockedOutUser(username);
                    if (BooleanUtils.toBoolean(lockedOutUser)) {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "Backup Code");
                        // The lock action and logout write to the response, so the return prevents
                        // a page from also being rendered.
                        pluginHandler.performBruteForceUserLockAction(username, request, response);
                        pluginHandler.performUserLogout(username, response);
                        return;
                    }
                }

                // The rest rebuilds the same model as doGet, but with the collected error message,
                // so the form is shown again with the error.
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if(StringUtils.isBlank(displayName)){
                    displayName = username;
                }
                HashMap<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
                context.put("errorMessage", errorMessage);
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));

                // Remember Me on this device
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice", enableRememberMeDevice);

                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                configuredMethodList.removeAll(Collections.singleton("BackupCode"));

                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if (configuredMethodList.size() >= 1) {
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl()
                            .concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

                String template = pluginSettings.getValidateBackupCodeTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                } else {
                    response.setContentType("text/html;charset=utf-8");
                    renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
                }

            }
        } else {
            // No logged-in user - so redirect to valid url
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Looks for "MSIE" or "Trident/" anywhere after the first character of the user-agent; a
     * missing header gives -1 from StringUtils, so the result is false.
     */
    private Boolean isInternetExplorer(HttpServletRequest request){
        String userAgent = request.getHeader("user-agent");
        if(StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0){
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    public TemplateRenderer getRenderer() {
        return renderer;
    }

    /**
     * Exposes the token field; neither handler in this class reads or sets it.
     */
    public String getOtpToken() {
        return otpToken;
    }

    public void setOtpToken(String otpToken) {
        this.otpToken = otpToken;
    }


    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replaces the settings used by both handlers on this shared instance for all requests that
     * follow.
     */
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
