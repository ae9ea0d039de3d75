/*
 * Offers the user a list of backup methods during inline registration and redirects to the setup
 * page of the one chosen. doGet renders only for a non-blank user who is not yet in the
 * configured-users list and otherwise redirects to the base URL. doPost requires only a non-blank
 * user. Both render one template whose context comes from initializeContext, which offers a method
 * only if the admin enabled it as a backup method and, except for BackupCode, the user has not
 * already configured it. A recognised configureTwoFactor value leads to one of four setup
 * servlets, and any other value re-renders the list with an error.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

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
	This class handles the backup methods on Inline Registration.
*/

public class MoTwoFactorInlineRegistrationBackupMethodList extends HttpServlet {
	
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration2FAMethodList.class);
	/**
	 * Template rendered by both doGet and doPost from the context that initializeContext builds.
	 */
	private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_backupmethodlist.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	
    public MoTwoFactorInlineRegistrationBackupMethodList(final TemplateRenderer renderer, MoTwoFactorCommonPluginSettings pluginSettings, MoTwoFactorPluginConfiguration pluginConfig, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = pluginSettings;
        this.pluginConfiguration = pluginConfig;
        this.pluginHandler = pluginHandler;
    }
      
	@Override protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupMethodList doGet called");
		
		String username = pluginConfiguration.getCurrentLoggedInUser();
		// Same check as the primary method list: a blank user, or one already in the
		// configured-users list, is redirected to the base URL.
		if(StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)){
			
			Map<String, Object> context = initializeContext(username,request);
			response.setContentType("text/html;charset=utf-8");	        
			this.renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
			
		}else{
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}

		
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorInlineRegistrationBackupMethodList doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		// Unlike doGet, this check does not consult the configured-users list, so only a blank
		// username is redirected.
		if(StringUtils.isNotBlank(username))
		{	
			String configureTwoFactor = request.getParameter("configureTwoFactor");	
			// A missing, empty or whitespace-only value skips all four branches and reaches the
			// error page.
			if (StringUtils.isNotBlank(configureTwoFactor)) {
				if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverEmail")) {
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
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "BackupCode")) {
					LOGGER.debug("Redirecting to Backup Code");
					response.sendRedirect(pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/inlineregistration_backupcode"));
					return;
				}
			}
			
			// Replaces the empty errorMessage that initializeContext puts, because put overwrites
			// an existing key.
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
	 * Builds the display name, an empty errorMessage, the XSRF token for the form, four method
	 * flags and the logout URL. Each flag is always put as TRUE or FALSE.
	 */
	private Map<String, Object> initializeContext(String username, HttpServletRequest request){
		
		UserProfile userProfile = pluginConfiguration.getBambooUser(username);
		String displayName = userProfile.getFullName();
		if(StringUtils.isBlank(displayName))
			displayName = username;
		
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("username", displayName);
        context.put("errorMessage","");
        context.put("xsrfToken",XsrfTokenUtils.getXsrfToken(request));
        
        // Two lists drive the flags: the admin-enabled backup methods and the methods this user
        // has already configured, read from the user's stored settings.
        List<String> backupMethodList = settings.getBackupMethodForUserList();
        MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username); 
        List<String> configuredMethods = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();
		
        // A method is offered only when it is enabled and not yet configured by this user. For
        // example, a backup list of [SecurityQuestion, OtpOverEmail] and a configured list of
        // [OtpOverEmail] give securityQuestionEnabled TRUE and otpOverEmailEnabled FALSE.
        if(backupMethodList.contains("SecurityQuestion") && !configuredMethods.contains("SecurityQuestion")){
        	context.put("securityQuestionEnabled", Boolean.TRUE);
        }else{
        	context.put("securityQuestionEnabled", Boolean.FALSE);	
        }
		
		if(backupMethodList.contains("OtpOverEmail") && !configuredMethods.contains("OtpOverEmail")){
			context.put("otpOverEmailEnabled", Boolean.TRUE);
		}else{
			context.put("otpOverEmailEnabled", Boolean.FALSE);	
		}
		
		if(backupMethodList.contains("OtpOverSms") && !configuredMethods.contains("OtpOverSms")){
			context.put("otpOverSmsEnabled", Boolean.TRUE);
		}else{
			context.put("otpOverSmsEnabled", Boolean.FALSE);	
		}
		
		// BackupCode depends only on the admin list, so it stays offered even when the user's
		// configured methods already contain it.
		if(backupMethodList.contains("BackupCode")){
			context.put("backupCodeEnabled", Boolean.TRUE);
		}else{
			context.put("backupCodeEnabled", Boolean.FALSE);	
		}
				
		// Built by string concatenation on the base URL, in the same way as the redirect paths in
		// doPost.
		context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
		
		return context;
	}

	/**
	 * Accessors for the injected collaborators. The setters replace the constructor's values, and
	 * the handlers pick up the new values on the next request.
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
