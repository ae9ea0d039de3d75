/*
 * Drives the inline registration page for OTP over SMS as a second factor. doGet renders an empty
 * form, while doPost either resends a code or checks the one entered, using the country code and
 * mobile number already held in the HTTP session. A checked code is compared either through the
 * plugin handler with a session transaction id, or against a code and expiry time stored in the
 * session. On success the session's OTP state is cleared, the number is saved on the user's
 * settings and the user is sent onward; on failure the same form is shown again with messages.
 * Both methods first require a logged-in user allowed on this page, otherwise the handler
 * redirects.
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

public class MoTwoFactorInlineRegistrationOtpOverSms extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationOtpOverSms.class);

    /**
     * Bundled Velocity template, rendered only when the plugin settings hold no custom template
     * text.
     */
    private static final String REGISTRATION_VM_PATH =
            "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_otpoversms.vm";
    private final TemplateRenderer renderer;

    /**
     * These collaborators are not final because the setters at the end of the class can replace
     * them; settings serves both per-user records and global 2FA options.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationOtpOverSms(TemplateRenderer renderer,
                                                   MoTwoFactorCommonPluginSettings settings,
                                                   MoTwoFactorPluginConfiguration pluginConfiguration,
                                                   MoTwoFactorPluginHandler pluginHandler,
                                                   MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverSms doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The utility checks the page key "InlineRegistration_OtpOverSms" for this user; a blank
        // user or a refused key sends the request to the handler's redirect instead of rendering.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_OtpOverSms")) {
            LOGGER.debug("inside");
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // A blank full name falls back to the login name, so the greeting is never empty.
            if(StringUtils.isBlank(displayName)){
                displayName = username;
            }

            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            // A fresh form always starts with "+1", an empty number and no messages; the session
            // values used by doPost are not read here.
            context.put("countryCode","+1");
            context.put("mobileNumber","");
            List<String> errorMessage = new ArrayList<>();
            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");

            // Custom template text from the plugin settings is rendered as a fragment into a
            // string and written directly; the return keeps the bundled template from being
            // written after it.
            String template = pluginSettings.getConfigureOtpOverSmsTemplate();
            if(StringUtils.isNotBlank(template)){
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverSms doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // getSession() creates a session when none exists, in which case the attributes read below
        // are absent.
        HttpSession session = request.getSession();
        // Country code and number come from the session, not from the form, so the values saved on
        // success are the ones stored there before this request.
        String countryCode = (String) session.getAttribute("countryCode");
        countryCode = MoTwoFactorUtility.sanitizeText(countryCode);

        String mobileNumber = (String) session.getAttribute("mobileNumber");
        mobileNumber = MoTwoFactorUtility.sanitizeText(mobileNumber);

        LOGGER.debug("countryCode: " + countryCode);
        LOGGER.debug("mobileNumber: " + mobileNumber);


        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_OtpOverSms")) {

            ArrayList<String> errorMessage = new ArrayList<String>();
            String successMessage = "";

            // BooleanUtils.toBoolean accepts "true", "on", "yes" and similar values ignoring case;
            // a missing or other value takes the verification branch.
            if (BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {
                LOGGER.debug("Resend OTP link clicked");
                try {
                    // Sending is attempted only when the handler reports a configured gateway; any
                    // exception while sending becomes one generic error message and the form is
                    // rendered again.
                    if (BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                        pluginHandler.sendOtpOnSms(request,pluginConfiguration.getBambooUser(username),countryCode,mobileNumber);
                        successMessage = "Successfully resent the OTP to your mobile.";

                    }else {
                        errorMessage.add("Issue with sending SMS on mobile. SMS gateway is not Configured. Please contact the administrator.");
                    }

                }
                catch (Exception e) {
                    errorMessage.add("Issue with sending SMS on mobile. Please contact to admin");
                    LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                }

            } else {
                LOGGER.debug("Checking OTP validation");
                // trimToEmpty turns a missing parameter into an empty string before the
                // number-format check.
                String otp = StringUtils.trimToEmpty(request.getParameter("otpCode"));
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP is Valid");
                    Boolean isValid = Boolean.FALSE;

                    // An exact, case-sensitive match of the configured gateway name selects the
                    // validation mode; every other value uses the session-stored code.
                    if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
                        String txId = (String)session.getAttribute("txId");
                        txId = MoTwoFactorUtility.sanitizeText(txId);
                        LOGGER.debug("txId: " + txId);

                        try {
                            // Validation gets the current time, the entered code and the session
                            // transaction id; if it throws, isValid stays false and the attempt
                            // counts as invalid.
                            isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp, txId);
                        } catch (Exception e) {
                            LOGGER.error("Error occurred while validating OTP via lanviRio Gateway" + e);
                        }

                        if (!isValid) {
                            errorMessage.add("Invalid OTP Entered.");
                        }
                    } else {
                        String storedOtpCode = (String)session.getAttribute("otp_code");
                        storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                        // The entered code is compared ignoring case, then the expiry is checked
                        // with a strict less-than: with an expiry of 1000 ms, a request at 999
                        // passes while one at 1000 is reported as expired.
                        if(StringUtils.equalsIgnoreCase(otp, storedOtpCode)){
                            long currentTimeInMili= System.currentTimeMillis();
                            long storedOtpExpiryTime = (Long)session.getAttribute("otp_expiry_time");
                            if (currentTimeInMili<storedOtpExpiryTime){
                                isValid = Boolean.TRUE;
                            } else{
                                isValid = Boolean.FALSE;
                                errorMessage.add("OTP is Valid. But Time Expired.");
                            }
                        } else {
                            isValid = Boolean.FALSE;
                            errorMessage.add("Invalid OTP Entered");
                        }
                    }

                    if (isValid) {

                        // Success is written to the audit log, with the client address from the
                        // utility, before any session or settings change.
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                                "2FA Configuration Successful", "OTP Over SMS");

                        LOGGER.debug("OTP validated Successfully...");

                        // The OTP state and the pending number are removed so a later request in
                        // this session cannot reuse the same code or stored values.
                        session.removeAttribute("otp_code");
                        session.removeAttribute("txId");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_otp_sent_time");
                        session.removeAttribute("countryCode");
                        session.removeAttribute("mobileNumber");

                        // The method id, number and country code are set on the user's settings
                        // object here but persisted only by one of the setUserSettings calls
                        // below.
                        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                        twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverSms");
                        twoFactorUserClass.setMobileNumber(mobileNumber);
                        twoFactorUserClass.setCountryCode(countryCode);
                        LOGGER.debug("twoFactorUserClass: " + twoFactorUserClass);
                        // With no backup flag in the session and no current method on the user,
                        // this registration becomes the primary method; otherwise it is taken as a
                        // backup and the flag is cleared.
                        if (session.getAttribute("considering_backup_method") == null  && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                            // When backup methods are enabled, settings are saved first so the
                            // backup page sees the new primary method; a blank backup URL falls
                            // through to the normal completion below.
                            if (BooleanUtils.toBoolean(settings.getEnableBackupMethod())) {
                                LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
                                settings.setUserSettings(username, twoFactorUserClass);
                                String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request,twoFactorUserClass.getConfigured2FAMethodsByUser());
                                if (StringUtils.isNotBlank(url)) {
                                    response.sendRedirect(url);
                                    return;
                                }
                            }
                            else{
                                LOGGER.debug("Setting up primary method");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
                            }
                        } else {
                            LOGGER.debug("Configured as a Backup Method");
                            session.removeAttribute("considering_backup_method");
                        }
                        LOGGER.debug("2FA is Configured successfully");
                        // The session is marked verified and the in-flow flag removed before the
                        // settings are persisted, the user is added to the configured list and the
                        // redirect is sent.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");
                        settings.setUserSettings(username, twoFactorUserClass);
                        settings.addTo2FAConfiguredUsersList(username);
                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    } else {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                                "2FA Configuration Failed", "OTP Over SMS");
                        // The gateway path can fail without adding a message, for example after an
                        // exception, so a generic one is added to keep the page from showing none.
                        if (errorMessage.size() == 0) {
                            errorMessage.add("OTP is not valid");
                        }
                    }
                } else {
                    // A code that fails the number-format check is audited as a failed
                    // configuration, just like a wrong code.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                            "2FA Configuration Failed", "OTP Over SMS");
                    LOGGER.debug("OTP is Not valid");
                    errorMessage.add("Invalid OTP entered. Please enter valid OTP.");
                }
            }
            // Every path that did not redirect renders the form again with the collected messages
            // and the session's country code and number, choosing the template the same way as
            // doGet.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if(StringUtils.isBlank(displayName)){
                displayName = username;
            }
            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("username",displayName);
            context.put("errorMessage", errorMessage);
            context.put("successMessage", successMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("countryCode",countryCode);
            context.put("mobileNumber",mobileNumber);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));

            String template = pluginSettings.getConfigureOtpOverSmsTemplate();
            if(StringUtils.isNotBlank(template)){
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }
        return;
    }

    /**
     * Accessors for the injected collaborators; replacing one through a setter changes what later
     * requests on this instance use.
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

    public MoTwoFactorBambooPluginSettings getPluginSettings(){return pluginSettings;}

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings){this.pluginSettings = pluginSettings;}
}
