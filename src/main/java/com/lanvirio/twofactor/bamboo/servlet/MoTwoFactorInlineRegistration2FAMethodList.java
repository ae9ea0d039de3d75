/*
 * Shows a logged-in user who is not yet in the list of 2FA-configured users a page of
 * second-factor methods, then sends them to the setup page for the method they pick. doGet and
 * doPost both read the current user from the plugin configuration and apply the same check. Anyone
 * who fails it is redirected to the base URL. Both methods render one template from a context
 * built by initializeContext, which turns the admin-enabled method list into one Boolean flag per
 * method. doPost maps the submitted configureTwoFactor value to a setup servlet path, and when
 * nothing matches it re-renders the list with an error.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
	This class handles the TwoFactor Methods on Inline Registration.
*/

public class MoTwoFactorInlineRegistration2FAMethodList extends HttpServlet {
	
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration2FAMethodList.class);
	/**
	 * Template rendered by both doGet and doPost, always with the context keys that
	 * initializeContext fills.
	 */
	private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_2famethodlist.vm";
	private final TemplateRenderer renderer;
	/**
	 * Supplies the set of users who already have 2FA configured and the admin-enabled method list.
	 * It is read on every request, so a value passed to the setter is used from the next call on.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	/**
	 * Source of the current username, the user profile, and the base URL that every redirect and
	 * the logout link are built on.
	 */
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	
    /**
     * The renderer is final, while the other three collaborators set here can later be replaced
     * through the setters.
     */
    public MoTwoFactorInlineRegistration2FAMethodList(final TemplateRenderer renderer, MoTwoFactorCommonPluginSettings pluginSettings, MoTwoFactorPluginConfiguration pluginConfig, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = pluginSettings;
        this.pluginConfiguration = pluginConfig;
        this.pluginHandler = pluginHandler;
    }
      
	/**
	 * Renders the method list only when the current username is non-blank and that user is not in
	 * the configured-users list. Otherwise it redirects to the base URL, so a user who has already
	 * configured 2FA never sees this page.
	 */
	@Override protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doGet called");
		
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if(StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)){
			
			Map<String, Object> context = initializeContext(username,request);
			// The content type with its UTF-8 charset is set before getWriter is called, because
			// the servlet writer takes its encoding from the charset in effect when it is
			// obtained.
			response.setContentType("text/html;charset=utf-8");	        
			this.renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
			
		}else{
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}

		
	}
	
	/**
	 * Uses the same check as doGet. The configureTwoFactor parameter is compared
	 * case-insensitively against seven method keys, each tied to one setup servlet under the base
	 * URL. For example, otpoveremail redirects to base URL plus
	 * /plugins/servlet/twofactor/inlineregistration_otpoveremail. Each match returns right after
	 * sendRedirect, so the error page below is never written on top of a redirect.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if(StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username))		{
			String configureTwoFactor = request.getParameter("configureTwoFactor");
			// getParameter returns null for a missing parameter. Null, like an empty or
			// whitespace-only value, skips every branch and falls through to the error page.
			if (StringUtils.isNotBlank(configureTwoFactor)) {
				if (StringUtils.equalsIgnoreCase(configureTwoFactor, "GoogleAuthenticator")) {
					LOGGER.debug("Redirecting to Google Authentication");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_googleauthenticator"));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverEmail")) {
					LOGGER.debug("Redirecting to OTP Over EMail");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_otpoveremail"));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverSms")) {
					LOGGER.debug("Redirecting to OTP Over SMS");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_otpoversms"));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "SecurityQuestion")) {
					LOGGER.debug("Redirecting to Security Question");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_securityquestion"));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "YubikeyHardwareTokenAsU2F")) {
					LOGGER.debug("Redirecting to U2F Hardware Token");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken"));
					return;
				}else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "WebAuthn")) {
					LOGGER.debug("Redirecting WebAuthn as 2FA");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod"));
					return;
				}else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "DuoPushNotification")) {
					LOGGER.debug("Redirecting to Push Notification");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_duopushnotification"));
					return;
				} 
			}
			
			// Reached for a blank or unrecognised value. The list is rebuilt, and the empty
			// errorMessage set by initializeContext is replaced with this text, since put
			// overwrites an existing key.
			String errorMessage = "Please select valid method.";
			Map<String, Object> context = initializeContext(username,request);
			context.put("errorMessage", errorMessage);
			
			response.setContentType("text/html;charset=utf-8");	        
			this.renderer.render(METHODLIST_VM_PATH, context, response.getWriter());

		}else{
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}

	}
	
	/**
	 * Builds the template model: the display name, an empty errorMessage, the XSRF token the form
	 * must post back, one flag per method, and the logout URL. Each flag is put as either TRUE or
	 * FALSE and never left out, so the template always sees all seven keys.
	 */
	private Map<String, Object> initializeContext(String username, HttpServletRequest request){
		
		UserProfile userProfile = pluginConfiguration.getBambooUser(username);
		// A blank or null full name falls back to the login name. For example, a user with login
		// user1 and an empty full name is shown as user1.
		String displayName = userProfile.getFullName();
		if(StringUtils.isBlank(displayName))
			displayName = username;
		
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("username", displayName);
        context.put("errorMessage","");
        context.put("xsrfToken",XsrfTokenUtils.getXsrfToken(request));
        
        
        // The flags come from the admin-wide list of enabled methods, not from what this user has
        // set up. For example, the list [GoogleAuthenticator, OtpOverEmail] sets
        // googleAuthenticatorEnabled and otpOverEmailEnabled to TRUE and the other five to FALSE.
        List<String> methodList = settings.get2FAMethodForUserList(); 
		
        if(methodList.contains("GoogleAuthenticator")){
        	context.put("googleAuthenticatorEnabled", Boolean.TRUE);
        }else{
        	context.put("googleAuthenticatorEnabled", Boolean.FALSE);	
        }
		
		if(methodList.contains("OtpOverEmail")){
			context.put("otpOverEmailEnabled", Boolean.TRUE);
		}else{
			context.put("otpOverEmailEnabled", Boolean.FALSE);	
		}
		
		if(methodList.contains("OtpOverSms")){
			context.put("otpOverSmsEnabled", Boolean.TRUE);
		}else{
			context.put("otpOverSmsEnabled", Boolean.FALSE);	
		}
		
		if(methodList.contains("SecurityQuestion")){
			context.put("securityQuestionEnabled", Boolean.TRUE);
		}else{
			context.put("securityQuestionEnabled", Boolean.FALSE);	
		}
		
		if(methodList.contains("WebAuthn")){
			context.put("webAuthnAs2faEnabled", Boolean.TRUE);
		}else{
			context.put("webAuthnAs2faEnabled", Boolean.FALSE);	
		}

		if(methodList.contains("YubikeyHardwareTokenAsU2F")){
			context.put("u2fHardwareTokenEnabled", Boolean.TRUE);
		}else{
			context.put("u2fHardwareTokenEnabled", Boolean.FALSE);	
		}
		
		if(methodList.contains("DuoPushNotification")){
			context.put("pushNotificationEnabled", Boolean.TRUE);
		}else{
			context.put("pushNotificationEnabled", Boolean.FALSE);	
		}
		
		// Built by plain string concatenation on the base URL, the same way as every redirect path
		// in this class.
		context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
		
		return context;
	}

	/**
	 * Accessors for the injected collaborators. The setters replace what the constructor set, and
	 * both request handlers read the fields afresh each time.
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


	
}
