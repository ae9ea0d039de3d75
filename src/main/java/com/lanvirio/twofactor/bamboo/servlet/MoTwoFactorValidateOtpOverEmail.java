/*
 * Serves the second-factor step where a logged-in user enters a one-time code sent by email. A GET
 * sends a code if the session holds none yet, then renders the entry page. A POST either resends
 * the code or checks the submitted code against the "otp_code" and "otp_expiry_time" session
 * attributes. On success it marks the session as verified, can remember the device, and redirects.
 * On failure it logs an audit entry and may lock the user out before rendering the page again with
 * errors. Both handlers build the same template context and render either an admin-supplied
 * template or the bundled Velocity file.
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

public class MoTwoFactorValidateOtpOverEmail extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateOtpOverEmail.class);
    /**
     * Bundled Velocity template, used only when the plugin settings hold no custom template text.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_otpoveremail.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    /**
     * Collaborators are passed in once at construction; the renderer is final and has no setter,
     * while the other four can be swapped through the setters below.
     */
    public MoTwoFactorValidateOtpOverEmail(TemplateRenderer renderer,
                                            MoTwoFactorCommonPluginSettings settings,
                                            MoTwoFactorPluginConfiguration pluginConfiguration,
                                            MoTwoFactorPluginHandler pluginHandler,
                                            MoTwoFactorBambooPluginSettings pluginSettings) {

        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginHandler=pluginHandler;
        this.pluginSettings=pluginSettings;

    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateOtpOverEmail doGet called");

        // Without a logged-in user, or when the utility rejects this page for the user, control
        // goes to the redirect in the else branch and no page is rendered.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverEmail")) {

                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            // Falls back to the login name when the profile has no full name, so the greeting is
            // never blank.
            String displayName = userProfile.getFullName();
                if(StringUtils.isBlank(displayName)) displayName = username;

                HashMap<String, Object> context = new HashMap<String, Object>();
                context.put("username", displayName);
                context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("baseUrl", pluginConfiguration.getBaseUrl());

                // The remember-device checkbox is offered only when the admin has enabled it and
                // the browser is not detected as Internet Explorer.
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice", enableRememberMeDevice);

                List<String> errorMessage =  new ArrayList<String>();
                HttpSession session = request.getSession();
                // A code is sent only when the session has no "otp_code" yet, so reloading the
                // page while a code is pending does not send another email; resending goes through
                // the POST path instead.
                if(session.getAttribute("otp_code")==null)
                {try {
                    if (BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured())) {
                        pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser());
                    } else {
                        // Send failures do not stop rendering; they become messages on the page so
                        // the user can still reach logout or other methods.
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    }
                } catch (Exception e)
                {
                    errorMessage.add("Issue with sending Email. Please contact to administrator.");
                }}

                context.put("errorMessage",errorMessage);
                context.put("successMessage","");

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // Removes this method from the user's configured list so that only alternatives
                // remain; e.g. [OtpOverEmail, GoogleAuthenticator] leaves one entry, and the link
                // to the method list is shown.
                configuredMethodList.removeAll(Collections.singleton("OtpOverEmail"));

                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if (configuredMethodList.size() >= 1) {
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);


                String template = pluginSettings.getValidateOtpOverEmailTemplate();
                // A non-blank custom template is rendered as a string fragment and then written;
                // otherwise the bundled file is rendered straight to the writer. In both branches
                // the content type is set before the writer is used, so the UTF-8 charset applies
                // to the output.
                if (StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template,context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                }else {
                    response.setContentType("text/html;charset=utf-8");
                    renderer.render(VM_PATH, context, response.getWriter());}


        } else {
            pluginHandler.redirectToValidUrl(request,response);
        }
    }

    /**
     * Handles two actions from the same form: the resend link, identified by the
     * "resendOtpLinkClicked" parameter, or code submission. Any path that does not redirect or
     * lock the user out falls through and renders the page again with the collected messages.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateOtpOverEmail doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
                ArrayList<String> errorMessage=new ArrayList<>();
                String successMessage="";

                // On a resend click the submitted code is ignored entirely; only the send result
                // decides whether a success or an error message is shown.
                if (BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {
                    LOGGER.debug("Resend OTP link clicked");
                    try {
                        if (BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured())) {
                            pluginHandler.sendOtpOnEmail(request,pluginConfiguration.getBambooUser(username));
                            successMessage="Successfully resent the OTP to your email.";
                        } else {
                            errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                        }
                    } catch (Exception e) {
                        errorMessage.add("Issue with sending Email. Please contact to admin");
                    }
                } else {
                    LOGGER.debug("Checking OTP validation");
                    // The submitted code is trimmed and never null, so if the session has no
                    // stored code the comparison below fails rather than matching null to null.
                    String otp = StringUtils.trimToEmpty(request.getParameter("otpCode"));

                    if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                        LOGGER.debug("OTP has a valid format");
                        HttpSession session = request.getSession(true);
                        String storedOtpCode = (String) session.getAttribute("otp_code");
                        storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                        Boolean isValid = Boolean.FALSE;
                        if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                            long currentTimeInMili = System.currentTimeMillis();
                            // Expiry is an absolute time in epoch milliseconds. A correct code
                            // entered at or after that instant is rejected with a distinct
                            // "expired" message.
                            long storedOtpExpiryTime = (Long) session.getAttribute("otp_expiry_time");

                            if (currentTimeInMili < storedOtpExpiryTime) {
                                isValid = Boolean.TRUE;
                            } else {
                                isValid = Boolean.FALSE;
                                errorMessage.add("OTP is Valid. But Time Expired.");
                            }
                        } else {
                            isValid = Boolean.FALSE;
                            errorMessage.add("Invalid OTP Entered. Please enter valid OTP.");
                        }

                        if (isValid) {
                                // Success path: writes the audit entry, then clears all three OTP
                                // session attributes so the same code cannot be reused.
                                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "OTP Over Email");
                                LOGGER.debug("OTP validated Successfully...");
                                session.removeAttribute("otp_code");
                                session.removeAttribute("otp_expiry_time");
                                session.removeAttribute("last_otp_sent_time");

                                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                                // A missing parameter parses to false, so remembering the device
                                // needs an explicit "true".
                                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));

                                if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                                    LOGGER.debug("Current Device Details : " + deviceDetails);

                                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                                    if (StringUtils.isNotBlank(deviceDetails)) {
                                        LOGGER.debug("Device details is not a blank");
                                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                                        int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                                        Calendar calendar = Calendar.getInstance();
                                        // Expiry for a remembered device is the current time plus
                                        // the configured number of days; e.g. a duration of 30
                                        // stores now + 30 days as epoch milliseconds.
                                        calendar.add(Calendar.DATE, rememberDeviceDuration);
                                        Date date = calendar.getTime();
                                        long newTimeInMili = date.getTime();
                                        Boolean containsDeviceInList = Boolean.FALSE;

                                        // Each entry is stored as "<device details>=====<expiry time in millis>"
                                        for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                                            String device = rememberMeDeviceDetails.get(i);
                                            // Matching uses "contains, ignoring case" against the
                                            // whole stored entry, including its "=====" time
                                            // suffix. The first match found is given a fresh
                                            // expiry and the loop stops.
                                            if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                                containsDeviceInList = Boolean.TRUE;
                                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                                break;
                                            }
                                        }
                                        if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                                            // A new device is stored only when its details split
                                            // on "||" into more than two parts; e.g. "a||b||c" (3
                                            // parts) is added, while "a||b" (2 parts) is only
                                            // logged.
                                            if (deviceDetails.split("\\|\\|").length > 2) {
                                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                                            } else {
                                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                                            }
                                        }
                                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                                        // User settings are written back whenever device details
                                        // were present, even if the list did not change.
                                        settings.setUserSettings(username, twoFactorUserClass);
                                    }
                                }

                                // These two session flags mark the second factor as passed and end
                                // the in-progress 2FA flow. They are set before the cookie check
                                // and redirect, which come last, so the redirect sees a verified
                                // session.
                                session.setAttribute("2fa_verification", true);
                                session.removeAttribute("executing_2fa_flow");

                                settings.addTo2FAConfiguredUsersList(username);
                                pluginHandler.validateCookie(request, response);
                                pluginHandler.redirectToValidUrl(request, response);
                                // Returns so nothing is rendered after the redirect has been
                                // written.
                                return;
                            } else {
                                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over Email");

                                // Lockout happens only when the handler's brute-force check
                                // returns false and the handler says this user should be locked.
                                // The user is then audited as locked, locked, and logged out, and
                                // the method returns without rendering the form.
                                if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                                    LOGGER.debug("User has exceeded number of invalid attempts");
                                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over Email");
                                    pluginHandler.performBruteForceUserLockAction(username, request, response);
                                    pluginHandler.performUserLogout(username, response);
                                    return;
                                }

                                if (errorMessage.isEmpty()) {
                                    errorMessage.add("Invalid OTP. Please enter valid OTP.");
                                    LOGGER.debug("Invalid OTP. Please enter valid OTP.");
                                }
                            }
                        }else {
                            // Same failure handling as a wrong code, used when the input fails the
                            // number-format check. Here the generic invalid message is always
                            // added.
                            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over Email");

                            if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                                LOGGER.debug("User has exceeded number of invalid attempts");
                                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over Email");
                                pluginHandler.performBruteForceUserLockAction(username, request, response);
                                pluginHandler.performUserLogout(username, response);
                                return;
                            }
                            errorMessage.add("Invalid OTP. Please enter valid OTP.");
                            LOGGER.debug("Invalid OTP. Please enter valid OTP.");
                        }

                }


                // Rebuilds the same context as doGet, but with this request's error and success
                // messages. A code is never sent automatically here.
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName=userProfile.getFullName();
                if(StringUtils.isBlank(displayName)) displayName = username;

                HashMap<String, Object> context = new HashMap<String, Object>();
                context.put("username", displayName);
                context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
                context.put("errorMessage",errorMessage);
                context.put("successMessage",successMessage);
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("baseUrl", pluginConfiguration.getBaseUrl());

            // Same remember-device rule as in doGet: the admin setting is enabled and the browser
            // is not Internet Explorer.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // Same filtering as doGet: the method-list link appears only when at least one
                // method other than email OTP is configured.
                configuredMethodList.removeAll(Collections.singleton("OtpOverEmail"));

                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if (configuredMethodList.size() >= 1) {
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

                String template = pluginSettings.getValidateOtpOverEmailTemplate();
                // Same rendering choice as doGet: a custom fragment if present, else the bundled
                // file, with the content type set before writing.
                if (StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template,context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
            }else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());}

        } else {
            // A POST without a logged-in user gets the same redirect as an unauthorised GET.
            pluginHandler.redirectToValidUrl(request,response);
        }

    }

    /**
     * Detects older IE by "MSIE" or "Trident/" in the User-Agent header, ignoring case. A missing
     * header yields -1 from the null-safe lookup and so returns FALSE. The test is "> 0", so a
     * match at the very start of the string is not counted.
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Plain accessors for the injected collaborators; the setters replace the shared instance used
     * by every later request to this servlet.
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
