/*
 * Lets a system administrator preview an edited two-factor setup template. doPost stores the raw
 * template text in the HTTP session. It does so only for a logged-in system administrator who has
 * passed two-factor verification or has it disabled. The next doGet takes the text out of the
 * session and renders it with a context built from fixed literal values and freshly generated
 * random backup codes, so no real user's secrets are read. The POST must come before the GET in
 * the same session, and each stored template renders only once.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorTestTemplateChanges extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTestTemplateChanges.class);
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorTestTemplateChanges(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTestTemplateChanges doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Anonymous callers, and logged-in callers with no stored template, fall through to the
        // plain error text at the end.
        if (StringUtils.isNotBlank(username)) {
            HttpSession session = request.getSession();
            String templatePage = (String)session.getAttribute("templatePage");
            // The attribute is removed before the blank check, so a second GET, such as a refresh,
            // gets the error text instead of the preview.
            session.removeAttribute("templatePage");
            if (StringUtils.isNotBlank(templatePage)) {
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                // Falls back to the login name when the profile has no full name, so the username
                // slot is never blank.
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }
                // Every submit button becomes a plain button, so forms in the preview cannot post;
                // only this exact double-quoted spelling is matched, so type='submit' stays as it
                // is.
                templatePage = templatePage.replace("type=\"submit\"", "type=\"button\"");
                // This is an exact string match: the tag is removed only when its quotes and
                // spacing are exactly as written here.
                templatePage = templatePage.replace("<meta name='decorator' content='atl.general'>", "");
                HashMap<String,Object> context = new HashMap<>();
                context.put("username", displayName);
                // The "#" URLs keep every link and action on the preview page itself.
                context.put("logoutUrl", "#");
                context.put("nextPage", "#");
                String secretKey = "0123456789";
                // The QR code and the secretKey entry use the same literal key, so the two stay
                // consistent on the page; the label comes from getAppLabel("Bamboo").
                String qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Bamboo"));
                context.put("qrcode", qrcode);
                context.put("secretKey", secretKey);
                context.put("shareSecretKey", settings.getEnableShareSecretKey());
                List<String> backupCodes = generateTestBackUpCodes();
                context.put("backupCodes", backupCodes);
                context.put("downloadBackupCodeUrl", "#");
                context.put("questionList",MoTwoFactorUtility.getQuestionList());
                // With 2 this yields ["Question 1","Question 2"], one entry per question slot.
                context.put("securityQuestionNumber",getSecurityQuestionNumber(2));
                context.put("successMessage", "");
                // Passed as empty lists rather than left out of the context.
                context.put("warningMessage", new ArrayList<String>());
                context.put("errorMessage", new ArrayList<String>());

                context.put("shouldShowLinkToValidateListMethod", "#");
                context.put("validate2faMethodListUrl", "#");

                context.put("questionsListForUser",getSecurityQuestionForUsers());


                // The template text itself is rendered, not a template path, so a syntax error in
                // the edited text shows up here.
                String result = renderer.renderFragment(templatePage, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
        }
        LOGGER.debug("user is not logged in ");
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("Issue with page rendering. Please try again.");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTestTemplateChanges doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // All three checks must pass; any failure returns status 500 and leaves the session
        // unchanged.
        if (StringUtils.isNotBlank(username) && pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            // A missing parameter stores null, which the servlet API treats as removing the
            // attribute, so the next GET sees no template and shows the error text.
            String templatePage = request.getParameter("templatePage");
            HttpSession session = request.getSession();
            session.setAttribute("templatePage",templatePage);
            response.setStatus(200);
            return;
        }
        response.setStatus(500);
    }

    /**
     * Returns two fixed question texts for the questionsListForUser context entry.
     */
    private List<String> getSecurityQuestionForUsers(){
        List<String> securityQuestions = new ArrayList<>();
        securityQuestions.add("This is Question 1");
        securityQuestions.add("This is Question 2");
        return securityQuestions;
    }

    /**
     * Builds the labels "Question 1" up to "Question n"; with 2 that is two entries, and with 0
     * the list is empty.
     */
    private List<String> getSecurityQuestionNumber(int securityQuestionCount){
        List<String> securityQuestionNumber = new ArrayList<>();
        for(int i=1;i<=securityQuestionCount;i++){
            securityQuestionNumber.add("Question "+i);
        }
        return securityQuestionNumber;
    }

    /**
     * Makes 15 codes of 15 characters each from the 36-character alphabet; they are regenerated on
     * every GET, so each render shows different codes.
     */
    private List<String> generateTestBackUpCodes(){
        List<String> backupCode = new ArrayList<>();
        for(int i=0;i<15;i++){
            backupCode.add(randomAlphaNumericString(15));
        }
        return backupCode;
    }

    private String randomAlphaNumericString(int count) {
        String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        // The post-decrement runs the loop exactly count times: for 3 it checks 3, 2 and 1, then
        // stops at 0; a count of 0 gives an empty string.
        while (count-- != 0) {
            // Math.random() is in [0,1), so the product stays below 36 and the cast gives an index
            // from 0 to 35.
            int character = (int)(Math.random()*ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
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

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
