/*
 * A GET handler renders a welcome page for the logged-in user and links to the next
 * inline-registration step. That link comes from the plugin settings. When enforcement is on, it
 * maps the primary method to its page. Otherwise it uses the list of allowed methods: more than
 * one method leads to a method-list page, and a single method leads to that method's page, matched
 * in a fixed order. A custom welcome template from the Bamboo settings is rendered as a fragment
 * when one is set; otherwise the bundled template is used. A request without a logged-in user is
 * redirected to the base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet is used to show welcome message to users.
 */
public class MoTwoFactorInlineRegistration extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration.class);
    /**
     * Bundled template, used only when no custom welcome template is configured.
     */
    private static final String INLINEREGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_showinfo.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistration(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                         MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistration doGet called");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isNotBlank(username)){

            UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);

            // A blank full name falls back to the login name. For example, an empty full name with
            // user "jdoe" shows "jdoe".
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            HashMap<String, Object> context = new HashMap<String, Object>();
            // Passed to the template so forms on the page can send the XSRF token back.
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            context.put("username", displayName);
            // Built as the base URL followed by "/userLogout.action".
            context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("contextpath", this.pluginConfiguration.getBaseUrl());

            // Stays empty when no branch matches, such as an unknown primary method or an empty
            // method list, and the template then receives "".
            String nextPageUrl="";
            // BooleanUtils.toBoolean treats null as false, so an unset flag takes the non-enforced
            // branch.
            if(BooleanUtils.toBoolean(this.settings.getEnableEnforce2faMethodForUser())){
                String method = this.settings.getPrimary2faMethodForUser();

                LOGGER.debug("Enforce Primary method is selected : "+method);

                // The primary method is matched case-insensitively. "YubikeyHardwareTokenAsU2F"
                // leads to the webauthnhardwaretoken page, not a separate U2F page.
                if(method.equalsIgnoreCase("GoogleAuthenticator")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_googleauthenticator");
                }else if(method.equalsIgnoreCase("OtpOverEmail")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_otpoveremail");
                }else if(method.equalsIgnoreCase("OtpOverSms")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_otpoversms");
                }else if(method.equalsIgnoreCase("SecurityQuestion")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_securityquestion");
                }else if(method.equalsIgnoreCase("YubikeyHardwareTokenAsU2F")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken");
                } else if(method.equalsIgnoreCase("WebAuthn")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod");
                } else if(method.equalsIgnoreCase("DuoPushNotification")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_duopushnotification");
                }
            }else{

                // Any list of two or more entries goes to the method-list page, whatever it
                // contains. A single entry is matched case-sensitively with contains, in the order
                // below. For example, ["OtpOverSms"] leads to the otpoversms page.
                List<String> methodsForUser = this.settings.get2FAMethodForUserList();
                if(methodsForUser.size()>1){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2famethodlist");
                }else if(methodsForUser.contains("GoogleAuthenticator")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_googleauthenticator");
                }else if(methodsForUser.contains("OtpOverEmail")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_otpoveremail");
                }else if(methodsForUser.contains("OtpOverSms")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_otpoversms");
                }else if(methodsForUser.contains("SecurityQuestion")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_securityquestion");
                }else if(methodsForUser.contains("YubikeyHardwareTokenAsU2F")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken");
                } else if(methodsForUser.contains("WebAuthn")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod");
                } else if(methodsForUser.contains("DuoPushNotification")){
                    nextPageUrl = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_duopushnotification");
                }
            }


            context.put("nextPage",nextPageUrl);

            String template = pluginSettings.getWelcomeMessageTemplate();

            // A non-blank template from settings is rendered from its string content, not from a
            // file path, and the method returns without using the bundled template.
            if (StringUtils.isNotBlank(template)) {
                String result = this.renderer.renderFragment(template, context);
                // The content type is set before getWriter so the UTF-8 charset takes effect; the
                // servlet API ignores a charset set after the writer is obtained.
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            // Set before rendering for the same reason: the renderer writes straight into
            // response.getWriter().
            response.setContentType("text/html;charset=utf-8");

            this.renderer.render(INLINEREGISTRATION_VM_PATH, context, response.getWriter());

            return;
        }

        LOGGER.debug("user is not logged in ");
        response.sendRedirect(this.pluginConfiguration.getBaseUrl());
    }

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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
