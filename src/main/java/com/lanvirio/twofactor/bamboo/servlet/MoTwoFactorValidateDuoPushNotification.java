/*
 * Runs the Duo push step of a Bamboo two-factor login. GET shows the waiting page and POST does
 * the verification. Both resolve the user from the current login or, if there is none, from the
 * sanitized BAMBOO_USERNAME cookie. They go on only when the settings accept this page for that
 * user; otherwise the plugin handler checks the cookie and redirects. Both run a Duo preauth call
 * first, and an "enroll" result becomes an error message. On POST success the session is marked
 * verified and the device may be remembered. On failure, audit logging, brute-force lockout and
 * remaining-attempt warnings run before the page is drawn again.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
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
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorValidateDuoPushNotification extends HttpServlet{
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateDuoPushNotification.class);

    /**
     * Bundled Velocity template, used only when no custom template text is stored in the plugin
     * settings.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_duopushnotification.vm";
    private final TemplateRenderer renderer;
    /**
     * These four collaborators are not final so the setters at the end of the class can replace
     * them after construction.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorValidateDuoPushNotification(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorPluginHandler pluginHandler,MoTwoFactorBambooPluginSettings pluginSettings){
        this.renderer=renderer;
        this.settings=settings;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginHandler=pluginHandler;
        this.pluginSettings=pluginSettings;
    }

    /**
     * Only renders the page; the only Duo call made here is preauth, to detect a missing
     * enrollment before the user starts the push from doPost.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateDuoPushNotification doGet called");

        String username=pluginConfiguration.getCurrentLoggedInUser();

        // With no logged-in user, the username comes from the BAMBOO_USERNAME cookie and is
        // sanitized before any use; a missing or blank cookie leaves it blank, which leads to the
        // redirect below.
        if(StringUtils.isBlank(username)){
            Cookie cookie = MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", request);
            if ( cookie != null &&StringUtils.isNotBlank(cookie.getValue())) {
                username = cookie.getValue();
                username= MoTwoFactorUtility.sanitizeText(username);
            }
        }
        // isValidUrlForUser decides whether this step of the 2FA flow is allowed for the user; any
        // other case falls through to validateCookie and redirectToValidUrl at the end.
        if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username,settings,"Validate_DuoPushNotification")){
            // If the profile's full name is blank, the page greets the user by username instead.
            UserProfile userProfile=pluginConfiguration.getBambooUser(username);
            String displayName=userProfile.getFullName();
            if(StringUtils.isBlank(displayName))
                displayName=username;

            HashMap<String,Object> context=new HashMap<>();
            context.put("username",displayName);
            context.put("logoutUrl",pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl",pluginConfiguration.getBaseUrl());

            // The remember-device checkbox is offered only when the setting is on and
            // isInternetExplorer returns false.
            Boolean enableRememberMeDevice=BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice",enableRememberMeDevice);

            List<String> errorMessage=new ArrayList<>();
            //call check duo push notification
            if(BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())){
                JsonObject jsonObject=pluginHandler.sendDuoPushNotificationPreauth(username,request);
                if(StringUtils.equalsIgnoreCase("enroll",jsonObject.get("result").getAsString())){
                    errorMessage.add("Looks like you haven't configured Duo Push notification or your DUO configuration is lost. Please check the configuration first.");
                }
            }else{
                errorMessage.add("Issue with detecting duo push notification configuration. Please contact to administrator.");
            }
            context.put("errorMessage",errorMessage);
            // The template always gets a successMessage value, even though GET never has one.
            context.put("successMessage","");
            // Drops DuoPushNotification from the user's configured methods to see whether another
            // method remains; for example [DuoPushNotification, TOTP] becomes [TOTP], size 1, so
            // the link to the method list page is added.
            MoTwoFactorCommonUserSettings twoFactorUserClass=settings.getUserSettings(username);
            List<String> configuredMethodList=twoFactorUserClass.getConfigured2FAMethodsByUser();
            configuredMethodList.removeAll(Collections.singleton("DuoPushNotification"));
            Boolean shouldShowLinkToListMethod=Boolean.FALSE;
            if(configuredMethodList.size() >= 1){
                shouldShowLinkToListMethod=Boolean.TRUE;
                context.put("validate2faMethodListUrl",pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod",shouldShowLinkToListMethod);
            // Custom template text is rendered as a fragment, with the content type set here;
            // otherwise the bundled file is rendered straight to the writer.
            String template=pluginSettings.getValidateDuoPushNotificationTemplate();
            if(StringUtils.isNotBlank(template)){
                String result=renderer.renderFragment(template,context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(VALIDATE_VM_PATH,context,response.getWriter());
            return;
        }

        // Reached when no username could be resolved or this page is not valid for the user.
        pluginHandler.validateCookie(request, response);
        pluginHandler.redirectToValidUrl(request, response);
    }

    /**
     * Sends the push, falling back to a phone call, and finishes the 2FA step on success. On
     * failure it may lock the user out, or it draws the page again with errors.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateDuoPushNotification doPost called");

        String username=pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isBlank(username)){
            Cookie cookie =  MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", request);
            if ( cookie != null && StringUtils.isNotBlank(cookie.getValue()) ) {
                username = cookie.getValue();
                username=MoTwoFactorUtility.sanitizeText(username);
            }
        }

        if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username,settings,"Validate_DuoPushNotification")){
            LOGGER.debug("User is valid user");
            // getSession() creates a session if none exists, so the attribute calls below always
            // have a session to use.
            HttpSession session=request.getSession();
            ArrayList<String> errorMessage=new ArrayList<>();
            String successMessage="";

            // Stays TRUE only if preauth passes; it is then replaced by the result of the Duo auth
            // calls.
            Boolean isValid=Boolean.TRUE;
            if(BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())){
                JsonObject jsonObject=pluginHandler.sendDuoPushNotificationPreauth(username,request);
                if(StringUtils.equalsIgnoreCase("enroll",jsonObject.get("result").getAsString())){
                    isValid=Boolean.FALSE;
                    errorMessage.add("Looks like you haven't configured Push notification or your DUO configuration is lost. Please check the configuration first.");
                }
            }else {
                isValid=Boolean.FALSE;
                errorMessage.add("Issue with detecting push notification configuration. Please contact to administrator.");
            }
            if(isValid){
                // Set before the blocking Duo calls and checked again afterwards. If the attribute
                // is gone by then (each attempt here removes it when it ends), the attempt counts
                // as failed even if Duo approved it.
                session.setAttribute("SendingDuoPushNotificationRequest",Boolean.TRUE);

                // Short-circuit: the phone call is attempted only when the push auth returns
                // false.
                isValid=pluginHandler.sendDuoPushNotificationAuth(username,request) || pluginHandler.sendDuoPhoneCallAuth(username,request);
            }

            if(isValid && session.getAttribute("SendingDuoPushNotificationRequest")!=null){
                LOGGER.debug("Push Notification validated Successfully...");

                // The audit entry records the client IP as resolved by the utility under the
                // common settings.
                pluginHandler.storeAuditLogs(username,MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Login Successful", "DUO Push Notification");

                session.removeAttribute("SendingDuoPushNotificationRequest");
                MoTwoFactorCommonUserSettings twoFactorUserClass=settings.getUserSettings(username);

                // parseBoolean yields true only for "true" in any case; a missing parameter gives
                // false, so no device is stored.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));

                if (BooleanUtils.toBoolean(rememberMeOnThisDevice))
                {
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : " + deviceDetails);

                    List<String> rememberMeDeviceDetails=twoFactorUserClass.getRememberMeDeviceDetails();

                    if (StringUtils.isNotBlank(deviceDetails))
                    {
                        LOGGER.debug("Device details is not a blank");

                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                        // Expiry is now plus the configured number of days, in epoch milliseconds;
                        // with a duration of 30, an entry is stored as "<details>=====<now + 30
                        // days in ms>".
                        int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, rememberDeviceDuration);
                        Date date = calendar.getTime();
                        long newTimeInMili = date.getTime();

                        Boolean containsDeviceInList = Boolean.FALSE;
                        // An existing entry matches if it contains the current device details,
                        // ignoring case. Only the first match is rewritten with the new expiry, so
                        // a known device is refreshed instead of added again.
                        for(int i=0;i<rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if(StringUtils.containsIgnoreCase(device, deviceDetails))
                            {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }


                        if(!BooleanUtils.toBoolean(containsDeviceInList))
                        {
                            // A new device is stored only when its details split on "||" into more
                            // than two parts; "a||b||c" gives 3 and is added, while "a||b" gives 2
                            // and is only logged.
                            if (deviceDetails.split("\\|\\|").length > 2)
                            {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            }
                            else
                            {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }

                        // The list is set back on the user settings and persisted even when
                        // nothing changed, for example when the details were invalid.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                        settings.setUserSettings(username, twoFactorUserClass);
                    }
                }
                // Marks the second factor as passed for this session and ends the 2FA flow flag
                // before recording the user as 2FA-configured. The redirect then sends the user
                // onward.
                session.setAttribute("2fa_verification",true);
                session.removeAttribute("executing_2fa_flow");
                settings.addTo2FAConfiguredUsersList(username);
                pluginHandler.validateCookie(request,response);
                pluginHandler.redirectToValidUrl(request,response);


                return;
            }
            //storing logs when fails

            LOGGER.error("Invalid response from Push Notification. Either timeout or user is performing other action.");
            // Every failure path is audited, whether the cause was preauth, push, phone call or a
            // missing session marker.
            pluginHandler.storeAuditLogs(username,MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Login Failed", "DUO Push Notification");
            session.removeAttribute("SendingDuoPushNotificationRequest");

            //brute force check
            if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username)))
            {
                // Reached only when checkBruteForceInvalidAttemptAction returns false and
                // shouldLockedOutUser returns true. The lock is audited, the lock action runs, the
                // user is logged out and no page is rendered.
                LOGGER.debug("User has exceeded number of invalid attempts");

                pluginHandler.storeAuditLogs(username,MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Temporarily Locked", "DUO Push Notification");

                pluginHandler.performBruteForceUserLockAction(username, request, response);
                pluginHandler.performUserLogout(username,response);
                return;
            }

            // The generic denied-or-timeout message is added only when preauth gave no more
            // specific error.
            if(errorMessage.isEmpty()){
                errorMessage.add("Issue with validating Push Notification. Either user DENIED request or there was a timeout. Please try again.");
                LOGGER.debug("Issue with validating Push Notification. Either user DENIED request or there was a timeout. Please try again.");
            }
            Integer loginAttemptsLeft;
            // Warnings are added only when exactly 2 or 1 attempts remain; any other count adds
            // nothing.
            if((loginAttemptsLeft=pluginHandler.checkNumberOfLoginAttemptsLeft(request, username)) == 2)
            {
                LOGGER.debug("Only a last 2 login attempts left");

                errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
            }
            else if(loginAttemptsLeft == 1)
            {
                LOGGER.debug("Last login attempt");

                errorMessage.add("This is your last login attempt! Failed authentication  will lock you out of your account.");
            }

            // The rest rebuilds the same page context as doGet, now carrying the collected error
            // messages.
            UserProfile userProfile=pluginConfiguration.getBambooUser(username);
            String displayName=userProfile.getFullName();
            if(StringUtils.isBlank(displayName))
                displayName=username;
            HashMap<String,Object> context=new HashMap<>();
            context.put("username",displayName);
            context.put("errorMessage",errorMessage);
            context.put("successMessage",successMessage);
            context.put("logoutUrl",pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl",pluginConfiguration.getBaseUrl());

            // Same remember-device rule as in doGet, so the checkbox stays available on retry.
            Boolean enableRememberMeDevice=BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice",enableRememberMeDevice);

            MoTwoFactorCommonUserSettings twoFactorUserClass=settings.getUserSettings(username);
            List<String> configuredMethodList=twoFactorUserClass.getConfigured2FAMethodsByUser();
            // As in doGet, the method-list link appears only when the user has some method besides
            // Duo push.
            configuredMethodList.removeAll(Collections.singleton("DuoPushNotification"));
            Boolean shouldShowLinkToListMethod=Boolean.FALSE;
            if(configuredMethodList.size() >= 1){
                shouldShowLinkToListMethod=Boolean.TRUE;
                context.put("validate2faMethodListUrl",pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod",shouldShowLinkToListMethod);
            // Same choice between custom template text and the bundled file as in doGet.
            String template=pluginSettings.getValidateDuoPushNotificationTemplate();
            if(StringUtils.isNotBlank(template)){
                String result=renderer.renderFragment(template,context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(VALIDATE_VM_PATH,context,response.getWriter());
            return;
        }

        // Reached when no username could be resolved or the page is not valid for the user.
        pluginHandler.validateCookie(request,response);
        pluginHandler.redirectToValidUrl(request,response);
    }

    /**
     * Detects Internet Explorer by the "MSIE" or "Trident/" tokens, ignoring case. A missing
     * user-agent header gives -1, so the result is FALSE, and a token must sit at a position
     * greater than zero to count.
     */
    private Boolean isInternetExplorer(HttpServletRequest request)
    {
        String userAgent = request.getHeader("user-agent");

        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0)
        {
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
     * The renderer has no setter because it is final; the other four collaborators can be swapped
     * through these setters.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
