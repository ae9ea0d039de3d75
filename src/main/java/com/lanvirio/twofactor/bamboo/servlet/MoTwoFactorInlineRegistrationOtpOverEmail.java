/*
 * Serves the inline-registration page where a signed-in user sets up a one-time code sent by email
 * as their second factor. GET sends a code if the session holds none and shows the entry form.
 * POST either resends the code or checks the submitted code against the "otp_code" and
 * "otp_expiry_time" session attributes. This class only reads and removes those two attributes, so
 * they must already be in the session before a POST can succeed. A correct code records the method
 * in the user's settings, then either moves on to backup-method registration or finishes the flow
 * with a redirect.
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
 * Both handlers render the same form with the same context keys and the same template choice, so a
 * template change must keep working for GET and POST.
 */
public class MoTwoFactorInlineRegistrationOtpOverEmail extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationOtpOverEmail.class);
    /**
     * Bundled Velocity template, used only when the configured OTP-over-email template is blank.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_otpoveremail.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    /**
     * The renderer is fixed at construction, while the other collaborators can be swapped through
     * the setters below.
     */
    public MoTwoFactorInlineRegistrationOtpOverEmail(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws  ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverEmail doGet called");

        // A blank name means no signed-in user, and that case takes the redirect branch.
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // "InlineRegistration_OtpOverEmail" is the stage name checked for this user; if either
        // condition fails, the user is sent to redirectToValidUrl instead of seeing the form.
        if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username,settings,"InlineRegistration_OtpOverEmail")){
            UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // Falls back to the login name when the profile has no full name, so the page always
            // shows some name.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // The XSRF token goes into the context so the rendered form can send it back with the
            // POST.
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            context.put("email", userProfile.getEmail());
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            List<String> errorMessage = new ArrayList<>();
            HttpSession session = request.getSession();

            // A code is emailed only when the session has none, so reloading the page does not
            // send another email while one is pending; a new code otherwise needs the resend POST.
            if(session.getAttribute("otp_code") == null){
                try {
                    // BooleanUtils.toBoolean turns a null result into false, so an unknown SMTP
                    // state counts as not configured.
                    if (BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured())) {
                        pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser());
                    } else {
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    }
                } catch (Exception e) {
                    // Any failure while sending becomes a message on the page instead of an error
                    // response, so the form still renders.
                    errorMessage.add("Issue with sending Email. Please contact to administrator.");
                }
            }

            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");
            // A non-blank admin-set template is rendered as a string fragment with the same
            // context and written directly; the bundled file is used only when it is blank.
            String template=pluginSettings.getConfigureOtpOverEmailTemplate();
            if(StringUtils.isNotBlank(template))
            {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            return;
        }else{
            pluginHandler.redirectToValidUrl(request,response);
            return;
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverEmail doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // POST makes the same per-stage URL check as GET.
        if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username,settings,"InlineRegistration_OtpOverEmail")){
            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";

            // BooleanUtils.toBoolean accepts values such as "true", "on" or "yes"; a missing or
            // other value means the request is treated as a code submission.
            if(BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))){
                LOGGER.debug("Reset OTP link clicked");
                try {
                    if (BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured())) {
                        pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser());
                        // The success message is set only when sendOtpOnEmail returns without
                        // throwing.
                        successMessage = "Successfully resent the OTP to your email.";
                    } else {
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending Email. Please contact to admin");
                }
            }else{
                LOGGER.debug("Checking OTP validation");
                // trimToEmpty turns a missing parameter into "" and strips spaces, so " 123456 "
                // is checked as "123456".
                String otp = StringUtils.trimToEmpty(request.getParameter("otpCode"));

                // A code that fails the number-format check is never compared; it is logged as a
                // failed configuration and the form is shown again.
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP is Valid");
                    HttpSession session = request.getSession();

                    String storedOtpCode = (String) session.getAttribute("otp_code");
                    storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                    Boolean isValid = Boolean.FALSE;
                    // If no code is stored, the non-null entered code never equals null, so the
                    // result is invalid rather than an error.
                    if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                        long currentTimeInMili = System.currentTimeMillis();
                        long storedOtpExpiryTime = (Long) session.getAttribute("otp_expiry_time");
                        // Strict comparison: with an expiry of 1000 ms and a current time of 1000
                        // ms, the code counts as expired.
                        if (currentTimeInMili < storedOtpExpiryTime) {
                            isValid = Boolean.TRUE;
                        } else {
                            isValid = Boolean.FALSE;
                            // Tells the user the code matched but came too late, which is
                            // different from a wrong code.
                            errorMessage.add("OTP is Valid. But Time Expired.");
                        }

                    } else {
                        isValid = Boolean.FALSE;
                        errorMessage.add("Invalid OTP Entered");
                    }

                    if (isValid) {

                        //Audit log of the user
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Successful", "OTP Over Email");

                        LOGGER.debug("OTP validated Successfully...");
                        // Clearing the code attributes stops the same code from being accepted
                        // again and makes the next GET send a fresh one.
                        session.removeAttribute("otp_code");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_otp_sent_time");

                        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                        // Adds OtpOverEmail to the user's configured methods before deciding
                        // whether it is the primary or a backup method.
                        twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverEmail");

                        // Counts as a first-method setup only when the session is not adding a
                        // backup method and the user has no current method yet.
                        if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                            if (BooleanUtils.toBoolean(settings.getEnableBackupMethod())) {
                                LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                                // Saved here because the redirect below returns before the later
                                // save; if the backup URL is blank, the flow falls through and
                                // finishes like a normal setup.
                                settings.setUserSettings(username, twoFactorUserClass);

                                String url=pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
                                if(StringUtils.isNotBlank(url)){
                                    response.sendRedirect(url);
                                    return;
                                }
                            } else {
                                LOGGER.debug("Setting up primary method");
                                // No backup step is needed, so this becomes the primary method; it
                                // is saved further down.
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                            }
                        } else {
                            LOGGER.debug("Configured as a Backup Method");
                            // Either a backup method was being added or a primary already existed,
                            // so only the flag is cleared and the current method stays as it is.
                            session.removeAttribute("considering_backup_method");
                        }
                        LOGGER.debug("2FA is Configured successfully");
                        // Marks second-factor verification as done for this session and ends the
                        // in-progress flow marker before redirecting.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");

                        if (settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
                            // Lets the next page offer the other methods when the admin has turned
                            // that option on.
                            session.setAttribute("2fa_show_remaining_methods", true);
                        }

                        // Saves the updated user settings and adds the user to the list of
                        // configured users before the final redirect.
                        settings.setUserSettings(username, twoFactorUserClass);
                        settings.addTo2FAConfiguredUsersList(username);

                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    }else{
                        //Audit log of the user
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Failed", "OTP Over Email");
                        // Makes sure at least one message is shown; for an expired or wrong code,
                        // the more specific message was already added.
                        if(errorMessage.size() == 0){
                            errorMessage.add("OTP is not valid");
                        }
                    }
                } else {
                    //Audit log of the user
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Failed", "OTP Over Email");
                    LOGGER.debug("OTP is Not valid");
                    errorMessage.add( "Invalid OTP entered. Please enter valid OTP.");
                }
            }

            // Reached after a resend or a failed check; the form is rendered again with the
            // collected messages.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            context.put("email", userProfile.getEmail());
            context.put("errorMessage", errorMessage);
            context.put("successMessage", successMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            // Uses the same template choice as GET: the custom template when it is set, otherwise
            // the bundled file.
            String template=pluginSettings.getConfigureOtpOverEmailTemplate();
            if(StringUtils.isNotBlank(template))
            {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            return;

        }else{
            // Users who fail the stage check are redirected, just as on GET.
            pluginHandler.redirectToValidUrl(request,response);
            return;
        }
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * The handlers read these collaborators on each request, so replacing one affects every later
     * request.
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
