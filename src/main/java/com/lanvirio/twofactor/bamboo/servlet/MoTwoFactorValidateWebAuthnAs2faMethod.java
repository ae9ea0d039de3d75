/*
 * Serves the WebAuthn step of a Bamboo user's second-factor login. doGet checks that the logged-in
 * user may open this page and renders the prompt. doPost decides the outcome from a session
 * attribute set elsewhere during the WebAuthn exchange. On success doPost writes an audit entry,
 * may record the device for remember-me, marks the session verified and redirects. On failure it
 * writes an audit entry and either locks the user out or re-renders the page with an error. Both
 * methods build the same template context and render either a stored template string or the
 * bundled Velocity file; without a logged-in user they hand off to
 * pluginHandler.redirectToValidUrl.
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

/**
 * The servlet gets every collaborator through its constructor; the setters below can swap all of
 * them except the final renderer.
 */
public class MoTwoFactorValidateWebAuthnAs2faMethod extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateWebAuthnAs2faMethod.class);

    /**
     * Classpath Velocity template, used only when pluginSettings holds no non-blank custom
     * template string.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_webauthnas2famethod.vm";

    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorBambooPluginSettings pluginSettings;


    public MoTwoFactorValidateWebAuthnAs2faMethod(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                  MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateWebAuthnAs2faMethod doGet called");
        String username = this.pluginConfiguration.getCurrentLoggedInUser();


        // Both checks must pass; isValidUrlForUser is asked about the page key
        // "Validate_WebAuthnAs2faMethod" for this user, and any failure goes to the else branch's
        // redirect.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, this.settings, "Validate_WebAuthnAs2faMethod")) {
            LOGGER.debug("Valid User");

            UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // The page greets the user by full name, falling back to the login name when the
            // profile has no usable full name.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);

            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // An empty list lets the template treat the first visit as having no errors; doPost
            // puts its filled list under the same key.
            context.put("errorMessage", new ArrayList<>());
            context.put("successMessage", "");
            context.put("logoutUrl", this.pluginConfiguration.getLogoutActionUrl());
            context.put("baseUrl", this.pluginConfiguration.getBaseUrl());

            // Remember-me is offered only when the global setting is true and the browser is not
            // detected as Internet Explorer; BooleanUtils.toBoolean maps a null setting to false.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
            context.put("enableRememberMeDevice", enableRememberMeDevice);

            // Every "WebAuthn" entry is removed, so the size test below counts only the user's
            // other methods.
            configuredMethodList.removeAll(Collections.singleton("WebAuthn"));
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            // Example: ["WebAuthn", "TOTP"] becomes ["TOTP"], size 1, so the link and its URL are
            // added; ["WebAuthn"] becomes empty, so the flag stays false and
            // validate2faMethodListUrl is never put in the context.
            if (configuredMethodList.size() >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);



            // A non-blank custom template takes precedence and is rendered from the string as a
            // fragment; the method returns before the bundled file is used.
            String template = this.pluginSettings.getValidateWebAuthnAs2faMethodTemplate();
            if(StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
                return;
            }

            resp.setContentType("text/html;charset=utf-8");
            // The bundled template writes straight to the response writer instead of building a
            // String first.
            renderer.render(VM_PATH, context, resp.getWriter());
            return;

        } else {
            this.pluginHandler.redirectToValidUrl(req, resp);
        }
    }

    /**
     * Decides the WebAuthn result; unlike doGet it checks only that a username is present before
     * acting.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateWebAuthnAs2faMethod doPost called");
        String username = this.pluginConfiguration.getCurrentLoggedInUser();

        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<>();
            MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);

            HttpSession session = req.getSession();
            // equalsIgnoreCase returns false for a null attribute, so a session that never set the
            // flag takes the failure branch.
            if (StringUtils.equalsIgnoreCase((String)session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
               this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings),"Login Successful", "Web Authentication");
                // parseBoolean gives false for a missing parameter or any value other than "true"
                // (case ignored).
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(req.getParameter("rememberMeOnThisDevice"));
                if(BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(req);
                    LOGGER.debug("Current Device Details : " + deviceDetails);
                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                    if(StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                        long currentTimeInMili = System.currentTimeMillis();
                        // The expiry is now plus the configured number of days in milliseconds;
                        // the 24L literal makes the product long. Example: 30 days adds 30 ×
                        // 86,400,000 = 2,592,000,000 ms.
                        long newTimeInMili = currentTimeInMili + (settings.getRememberMeDeviceDuration() * 24L * 60 * 60 * 1000);
                        Boolean containsDeviceInList = Boolean.FALSE;
                        // Entries have the form details + "=====" + expiry. The first stored entry
                        // containing the current details (case ignored) is rewritten with the new
                        // expiry, and the break leaves any later matches as they are.
                        for(int i = 0; i< rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if(StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                rememberMeDeviceDetails.set(i, (deviceDetails.concat("=====") + newTimeInMili));
                                break;
                            }
                        }

                        if(!BooleanUtils.toBoolean(containsDeviceInList)) {
                            // A device not yet stored is added only when its details split on "||"
                            // into more than two parts. Example: "a||b||c" gives 3 parts and is
                            // added; "a||b" gives 2 and is only logged.
                            if(deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====") + newTimeInMili);
                            } else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }
                        // The list is written back and the user settings saved whenever details
                        // are non-blank, even if nothing was added or updated.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                        this.settings.setUserSettings(username, twoFactorUserClass);
                    }
                }
                // The session is marked verified and the flow flags are cleared. Removing the
                // WebAuthn flag means a later POST in this session takes the failure branch unless
                // the flag is set again.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");
                session.removeAttribute("validate_U2F_successfully");
                session.removeAttribute("validate_WebAuthn_successfully");
                this.settings.addTo2FAConfiguredUsersList(username);
                // Cookie handling runs before the redirect, in the same request.
                this.pluginHandler.validateCookie(req, resp);
                this.pluginHandler.redirectToValidUrl(req, resp);
                return;
            }else {
                // A failure is audited before the lockout check, so attempts that end in a lock
                // also leave a "Login Failed" entry.
                this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings),"Login Failed", "Web Authentication");
                // The user is locked out only when checkBruteForceInvalidAttemptAction is false
                // and shouldLockedOutUser is true; then lock, logout and return, with no page
                // rendered.
                if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(req)) && BooleanUtils.toBoolean(this.pluginHandler.shouldLockedOutUser(username))) {
                    this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "Temporarily Locked", "Web Authentication");
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    this.pluginHandler.performBruteForceUserLockAction(username, req, resp);
                    this.pluginHandler.performUserLogout(username, resp);
                    return;
                }

                // Otherwise the prompt is shown again with this error. The context repeats
                // doGet's, except that successMessage is not set.
                errorMessage.add("Invalid system credentials. Please add valid one.");
                LOGGER.debug("Invalid system credentials. Please add valid one.");

                UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }

                HashMap<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("logoutUrl", this.pluginConfiguration.getLogoutActionUrl());
                context.put("baseUrl", this.pluginConfiguration.getBaseUrl());

                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
                context.put("enableRememberMeDevice", enableRememberMeDevice);

                // Same filtering as in doGet: the list link appears only when a method other than
                // WebAuthn remains.
                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                configuredMethodList.removeAll(Collections.singleton("WebAuthn"));
                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if (configuredMethodList.size() >= 1) {
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

                String template = this.pluginSettings.getValidateWebAuthnAs2faMethodTemplate();
                if(StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template, context);
                    resp.setContentType("text/html;charset=utf-8");
                    resp.getWriter().write(result);
                    return;
                }

                resp.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, resp.getWriter());
                return;

            }

        } else {
            this.pluginHandler.redirectToValidUrl(req, resp);
        }


    }

    /**
     * Detects IE by "MSIE" or "Trident/" in the user-agent header. Matches need index > 0, so a
     * header starting with either token is not counted. A missing header gives -1 from the
     * null-safe StringUtils and returns false. Example: "Mozilla/5.0 (Windows NT 10.0;
     * Trident/7.0; rv:11.0)" returns true.
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent");
        if(StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return true;
        }
        return false;
    }



    /**
     * Plain accessors; the renderer is final and has no setter, while the other collaborators can
     * be replaced after construction.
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
