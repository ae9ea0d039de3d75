/*
 * Serves the hardware-token (U2F mode) second-factor page and finishes the login once the browser
 * reports that the device was validated. doGet checks the current user and that this page is
 * allowed for them, and sends users with WebAuthn configured to the WebAuthn page. Otherwise it
 * renders the token template with the display name, logout and base URLs, a remember-me flag, and
 * a link to other methods when the user has any. doPost needs both the form's deviceValidated
 * parameter and the session attribute validate_U2F_successfully, which this class only reads and
 * removes. On success it audits, may record the device with an expiry time, marks the session as
 * verified and redirects; on failure it audits, then re-renders with an error or locks the user
 * out.
 */
package com.lanvirio.twofactor.bamboo.servlet;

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
import java.util.Collections;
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

public class MoTwoFactorValidateU2FHardwareToken extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateU2FHardwareToken.class);

    /**
     * Default template: doGet always renders it, and doPost uses it only when no custom template
     * is stored in the Bamboo plugin settings.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_u2fhardwareToken.vm";

    private final TemplateRenderer renderer;
    /**
     * These dependencies are not final, so the setters below can replace them for later requests;
     * only the renderer stays fixed after construction.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorValidateU2FHardwareToken( TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                                MoTwoFactorPluginHandler pluginHandler,
                                                MoTwoFactorPluginConfiguration pluginConfiguration,
                                                MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorValidateU2FHardwareToken doGet called");

        /** getting current logged in user Name **/
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // A blank username, or a user for whom the "Validate_U2FHardwareToken" page key is not
        // allowed, goes to the else branch and is redirected by the plugin handler instead of
        // seeing the page.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_U2FHardwareToken")) {
            LOGGER.debug("Valid User");

            /** getting the realName of user **/
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            // Falls back to the login name when the profile has no full name, so the template
            // always gets a non-blank name to show.
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            /** to get configured 2fa methods **/
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            // The removal further down acts on this same returned list object.
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            LOGGER.debug("\n\n\ngetIsWebAuthnConfigured tab is configured :- "+settings.getIsWebAuthnConfigured(username));
            /** this is to redirect the user to webauthn page if it is configured **/
            if(settings.getIsWebAuthnConfigured(username)){
                LOGGER.debug("\nredirecting to url :- /plugins/servlet/twofactor/validate_webauthnhardwaretoken\n\n");
                response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_webauthnhardwaretoken"));
                return;
            }
            HashMap<String, Object> context = new HashMap<>();

            context.put("username", displayName);
            // An empty list lets the template show no error on a first visit; the failed-POST path
            // passes a filled list under the same key.
            context.put("errorMessage", new ArrayList<>());
            context.put("successMessage", "");
            context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            //checking the internet explore
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
                    && !BooleanUtils.toBoolean(isInternetExplorer(request));
            // Remember-me is offered only when the global setting is on and the browser is not
            // Internet Explorer. Example: the setting is "true" and the user agent contains
            // "Trident/", so the flag is false.
            context.put("enableRememberMeDevice", enableRememberMeDevice);

            //To remove yubicohardwaretoken from the list
            configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
            // removeAll drops every occurrence of the U2F-mode Yubikey entry. Any method still
            // left means the user has another way to verify. Example: the Yubikey entry plus one
            // other method leaves one entry, so the link is shown.
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if (configuredMethodList.size() >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl()
                        .concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }

            // The flag key is always set, but validate2faMethodListUrl is present only when the
            // flag is true.
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            response.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, response.getWriter());
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }

    }

    /**
     * Unlike doGet, this only requires a non-blank logged-in user before processing the submitted
     * form.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateU2FHardwareToken doPost called");

        /** getting current logged in username **/
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");

            ArrayList<String> errorMessage = new ArrayList<>();

            // Read with BooleanUtils.toBoolean below, so values such as "true", "yes" or "on"
            // count as true, and a missing parameter (null) counts as false.
            String deviceValidated = request.getParameter("deviceValidated");

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

            // The request parameter alone is not enough; the session must also carry a true
            // validate_U2F_successfully flag. Because of the short-circuit, the session is only
            // checked when the parameter is truthy.
            if (BooleanUtils.toBoolean(deviceValidated) && successfullyPerformedU2FValidation(request)) {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                        "Login Successful", "Yubikey Hardware Token");
                // Boolean.parseBoolean accepts only "true" in any case; any other value, or no
                // parameter, means the device is not remembered.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : " + deviceDetails);

                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                    if (StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                        long currentTimeInMili = System.currentTimeMillis();
                        // Expiry is now plus the configured number of days in milliseconds; 24L
                        // forces long arithmetic. Example: 30 days adds 30 × 24 × 3600 × 1000 =
                        // 2,592,000,000 ms to the current time.
                        long newTimeInMili = (settings.getRememberMeDeviceDuration() * 24L * 3600 * 1000) + currentTimeInMili;
                        Boolean containsDeviceInList = Boolean.FALSE;
                        // Finds the first stored entry that contains the current device details
                        // (ignoring case) and refreshes its expiry. break means any later matching
                        // entries are left unchanged.
                        for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                // Stored entries have the form deviceDetails + "=====" + expiry
                                // millis; the match above is a substring test, so the older suffix
                                // does not stop a match.
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }
                        if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                            // A new device is stored only when its details split on "||" into more
                            // than two parts. Example: "a||b||c" gives 3 and is added; "a||b"
                            // gives 2 and is only logged.
                            if (deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }

                        // The list is written back and saved whether it was updated, extended or
                        // left as it was.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                        settings.setUserSettings(username, twoFactorUserClass);
                    }
                }

                // Marks the session as verified and clears the flow marker and the U2F flag, so
                // the same validated flag cannot satisfy a later POST.
                HttpSession session = request.getSession();
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");
                session.removeAttribute("validate_U2F_successfully");
                settings.addTo2FAConfiguredUsersList(username);

                /** validating the cookie **/
                pluginHandler.validateCookie(request, response);

                /**
                 * Redirects the user to configured url
                 */
                pluginHandler.redirectToValidUrl(request, response);
            } else {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                        "Login Failed", "Yubikey Hardware Token");
                // Re-renders with an error when the brute-force check returns true or the user
                // should not be locked. The lock branch runs only when the check is false and
                // shouldLockedOutUser is true.
                if (BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) ||
                        !BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {

                    errorMessage.add("Invalid Hardware Token Key. Please add valid one.");
                    LOGGER.debug("Invalid Hardware Token Key. Please add valid one.");
                    UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                    String displayName = userProfile.getFullName();
                    if (StringUtils.isBlank(displayName)) {
                        displayName = username;
                    }

                    // Same keys as the GET page except successMessage, with the error list filled
                    // in.
                    HashMap<String, Object> context = new HashMap<>();

                    context.put("username", displayName);
                    context.put("errorMessage", errorMessage);
                    context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
                    context.put("baseUrl", pluginConfiguration.getBaseUrl());

                    //checking the internet explore
                    Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
                            && !BooleanUtils.toBoolean(isInternetExplorer(request));
                    context.put("enableRememberMeDevice", enableRememberMeDevice);

                    /** to check whether to show link to validate2faMethodList **/
                    List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                    configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
                    Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                    if (configuredMethodList.size() >= 1) {
                        shouldShowLinkToListMethod = Boolean.TRUE;
                        context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl()
                                .concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                    }

                    context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);


                    // A stored, non-blank custom template is rendered as a fragment string and
                    // written out; otherwise the default template file is streamed to the writer.
                    String template = pluginSettings.getValidateU2FHardwareTokenTemplate();
                    if (StringUtils.isNotBlank(template)) {
                        String result = renderer.renderFragment(template, context);
                        response.setContentType("text/html;charset=utf-8");
                        response.getWriter().write(result);
                    } else {
                        response.setContentType("text/html;charset=utf-8");
                        renderer.render(VM_PATH, context, response.getWriter());
                    }

                } else {
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                            "Temporarily Locked", "Yubikey Hardware Token");

                    // Applies the lock action first, then logs the user out, both using the same
                    // response.
                    pluginHandler.performBruteForceUserLockAction(username, request, response);
                    pluginHandler.performUserLogout(username, response);
                }

            }
        } else {
            // With no logged-in user, the handler decides where the request goes instead of
            // running any validation.
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Returns true only when the attribute exists and is Boolean.TRUE. A stored value that is not
     * a Boolean makes the cast throw ClassCastException. getSession creates a session if none
     * exists.
     */
    private boolean successfullyPerformedU2FValidation(HttpServletRequest request) {
        HttpSession session = request.getSession();
        return session.getAttribute("validate_U2F_successfully") != null &&
                        BooleanUtils.toBoolean((Boolean) session.getAttribute("validate_U2F_successfully"));
    }

    //checking the browser is Internet explorer or not
    private Boolean isInternetExplorer(HttpServletRequest request) {
        // A missing header gives null, for which indexOfIgnoreCase returns -1, so the result is
        // FALSE. The "> 0" test also ignores a token at index 0 of the header.
        String userAgent = request.getHeader("user-agent");
        if(StringUtils.indexOfIgnoreCase(userAgent,"MSIE") > 0 ||
                StringUtils.indexOfIgnoreCase(userAgent,"Trident/") > 0){
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        else {
            return Boolean.FALSE;
        }
    }

    /**
     * Accessors for the injected dependencies. Each setter changes which instance every later
     * doGet or doPost call uses.
     */
    public TemplateRenderer getRenderer() {
        return renderer;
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
