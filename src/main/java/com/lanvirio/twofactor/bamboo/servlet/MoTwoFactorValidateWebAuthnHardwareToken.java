/*
 * Serves the page where a logged-in Bamboo user finishes a second-factor check with a WebAuthn
 * hardware token, and acts on the result. A GET request renders the page, using an admin-supplied
 * template when one is set and the bundled Velocity file otherwise. A POST request trusts only the
 * session attribute "validate_WebAuthn_successfully", which this class reads and clears but never
 * sets. On success it may remember the device, marks the session verified and redirects. On
 * failure it writes an audit entry, then either locks the user out or renders the page again with
 * an error.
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

public class MoTwoFactorValidateWebAuthnHardwareToken extends HttpServlet {
    /**
     * Shared by every instance and used only for debug tracing of the request flow.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateWebAuthnHardwareToken.class);

    /**
     * Classpath location of the default page, rendered only when the plugin settings hold no
     * custom template.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_webauthnhardwareToken.vm";

    private final TemplateRenderer renderer;
    /**
     * Supplies per-user 2FA data and global options such as remember-me, and stores changed user
     * settings back.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Handles redirects, audit logging, cookie validation and brute-force lockout for both request
     * methods.
     */
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    /**
     * All collaborators are injected here; every one except the final renderer can later be
     * replaced through its setter.
     */
    public MoTwoFactorValidateWebAuthnHardwareToken(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateWebAuthnHardwareToken doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_U2FHardwareToken")) {
            LOGGER.debug("Valid User");
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);

            // The page greets the user by full name and falls back to the login name when the
            // profile has none.
            String displayName = userProfile.getFullName();
            if(StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // An empty error list and an empty success message are put in so the template can
            // refer to both keys on a first visit.
            context.put("errorMessage", new ArrayList<String>());
            context.put("successMessage", "");
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            // The remember-me option is offered only when the admin enabled it and
            // isInternetExplorer reports a browser other than Internet Explorer.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);

            // Removes every "YubikeyHardwareTokenAsU2F" entry, so the link to choose another
            // method appears only if some other method remains. For example,
            // [YubikeyHardwareTokenAsU2F, OTP] becomes [OTP], size 1, so the link is shown. A list
            // holding only the Yubikey entry becomes empty, so no link is shown.
            configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if(configuredMethodList.size() >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }

            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            // A non-blank custom template takes precedence and is written directly as a fragment.
            // The return keeps the bundled file from being rendered into the same response.
            String template = pluginSettings.getValidateWebAuthnHardwareTokenTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, response.getWriter());
        } else {
            pluginHandler.redirectToValidUrl(request ,response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateWebAuthnHardwareToken doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<String>();
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            HttpSession session = request.getSession();

            if(StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
                // Each outcome is audited with the caller's IP address under the method label
                // "Yubikey Hardware Token".
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "Yubikey Hardware Token");

                // parseBoolean yields false for a missing parameter, so an unticked or absent
                // checkbox leaves the stored devices untouched.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                if(BooleanUtils.toBoolean(rememberMeOnThisDevice)) { // remember this device
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : " + deviceDetails);

                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();

                    if(StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");

                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                        long currentTimeInMili = System.currentTimeMillis();
                        // Expiry is now plus the configured number of days in milliseconds. For a
                        // 30-day duration that is 30*24*60*60*1000 = 2,592,000,000 ms after now.
                        // The 24L literal makes the product a long.
                        long newTimeInMili = settings.getRememberMeDeviceDuration() * 24L * 60 * 60 * 1000 + currentTimeInMili;

                        Boolean containsDeviceInList = Boolean.FALSE;

                        // Stored entries have the form "details=====expiry". The first entry
                        // containing the current details, ignoring case, gets a fresh expiry, and
                        // the loop stops there, so any later matches keep their old expiry.
                        for(int i=0; i< rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if(StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }

                        if(!BooleanUtils.toBoolean(containsDeviceInList)) {
                            // A new device is added only if its details split on "||" into more
                            // than two fields. For example, "a||b||c" gives 3 fields and is
                            // stored, while "a||b" gives 2 and is only logged.
                            if (deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }

                        // The list is written back and persisted whenever the device details were
                        // non-blank, even if nothing changed.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);

                        settings.setUserSettings(username, twoFactorUserClass);
                    }
                }

                // The session is marked verified before the flow flags are removed, so a later
                // request cannot reuse the success flag to pass again.
                session.setAttribute("2fa_verification", true);

                // removing session variables
                session.removeAttribute("executing_2fa_flow");
                session.removeAttribute("validate_U2F_successfully");
                session.removeAttribute("validate_WebAuthn_successfully");

                // The user is recorded as having 2FA configured and the cookie is checked before
                // the final redirect. The return stops the failure path from running.
                settings.addTo2FAConfiguredUsersList(username);
                pluginHandler.validateCookie(request, response);
                pluginHandler.redirectToValidUrl(request, response);
                return;
            } else {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "Yubikey Hardware Token");
            }

            // Lockout happens only when checkBruteForceInvalidAttemptAction returns false and
            // shouldLockedOutUser returns true. The user is then locked and logged out, and no
            // page is rendered.
            if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "Yubikey Hardware Token");
                LOGGER.debug("User has exceeded number of invalid attempts");
                pluginHandler.performBruteForceUserLockAction(username, request, response);
                pluginHandler.performUserLogout(username, response);
            }else {
                // Every other failure renders the page again with this single error message.
                errorMessage.add("Invalid Hardware Token Key. Please add valid one.");
                LOGGER.debug("Invalid Hardware Token Key. Please add valid one.");

                UserProfile userProfile = pluginConfiguration.getBambooUser(username);

                String displayName = userProfile.getFullName();
                if(StringUtils.isBlank(displayName)) {
                    displayName = username;
                }

                // Same context as in doGet, except that it carries the error list and has no
                // successMessage key.
                HashMap<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("baseUrl", pluginConfiguration.getBaseUrl());
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice", enableRememberMeDevice);

                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if(configuredMethodList.size() >= 1) {
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl",  pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }

                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

                String template = pluginSettings.getValidateWebAuthnHardwareTokenTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                    return;
                }

                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());
            }
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * True only when the session holds the "validate_U2F_successfully" attribute as a Boolean
     * true. A missing attribute gives false.
     */
    private boolean successfullyPerformedU2FValidation(HttpServletRequest request) {
        HttpSession session = request.getSession();
        return session.getAttribute("validate_U2F_successfully") != null && BooleanUtils.toBoolean((Boolean) session.getAttribute("validate_U2F_successfully"));
    }

    /**
     * Looks case-insensitively for "MSIE" or "Trident/" in the User-Agent header. A missing header
     * makes indexOfIgnoreCase return -1, so the result is FALSE.
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * These setters let the collaborators be swapped after construction. Both request handlers
     * read the fields on every call, so a swap takes effect on the next request.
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
