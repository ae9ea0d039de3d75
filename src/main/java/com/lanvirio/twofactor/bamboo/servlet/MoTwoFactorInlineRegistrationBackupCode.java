/*
 * Final step of inline registration: generates backup codes for the current user, marks BackupCode
 * as configured, adds the user to the 2FA-configured list and shows the plain codes. doGet
 * continues only when the user is non-blank, the utility accepts the InlineRegistration_BackupCode
 * step for that user, and the session carries executing_2fa_flow. Every other GET, and every POST,
 * is handed to the plugin handler's redirectToValidUrl. On success it clears the flow flags from
 * the session and sets 2fa_verification, so the same session cannot repeat the step unless the
 * flow flag is set again.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationBackupCode extends HttpServlet {
	
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationBackupCode.class);
	private static final String BACKUPMETHOD_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_backupcode.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	/**
	 * Bamboo-specific settings; here only the custom backup code page template is read from them.
	 */
	private MoTwoFactorBambooPluginSettings pluginSettings;
	
    /**
     * The fifth argument holds the admin page templates and is separate from the common settings
     * passed second.
     */
    public MoTwoFactorInlineRegistrationBackupCode(final TemplateRenderer renderer, MoTwoFactorCommonPluginSettings pluginSettings, MoTwoFactorPluginConfiguration pluginConfig,
    												MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettingsForTemplates) {
        this.renderer = renderer;
        this.settings = pluginSettings;
        this.pluginConfiguration = pluginConfig;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettingsForTemplates;
    }
      
	@Override protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupCode doGet called");
		
		String username = pluginConfiguration.getCurrentLoggedInUser();
		// Both checks must pass before the session is read. A blank user, or a step the utility
		// rejects, goes straight to the redirect at the end of the method.
		if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_BackupCode")){
			
			final HttpSession session = request.getSession();
			// Boolean.TRUE.equals also covers a missing attribute: null counts as not in the flow,
			// is logged as an error, and then falls through to the redirect.
			if(Boolean.TRUE.equals(session.getAttribute("executing_2fa_flow"))){
			
				LOGGER.debug("2FA is Configured successfully");
					
				UserProfile userProfile = pluginConfiguration.getBambooUser(username);
				String displayName = userProfile.getFullName();
				if(StringUtils.isBlank(displayName))
					displayName = username;
				
		        HashMap<String, Object> context = new HashMap<String, Object>();
		        context.put("username", displayName);
		        context.put("errorMessage",new ArrayList<String>());		        
		        context.put("downloadBackupCodeUrl", pluginConfiguration.getDownloadBackupCodeUrl());
		        
		        // The plain codes go into the page context for display, while the user settings
		        // store only the form returned by encodeBackupCode.
		        List<String> backupCodes = pluginHandler.generateBackupCode();
		        context.put("backupCodes",backupCodes);
		        
		        
		    	// The user settings are saved through the plugin configuration before the user is
		    	// added to the configured-users list.
		    	MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);	    	
		    	userSettings.setConfigured2FAMethodsByUser("BackupCode");
		    	userSettings.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
		        pluginConfiguration.setUserSettings(username, userSettings);
		        pluginConfiguration.addTo2FAConfiguredUsersList(username);
		        
		        // Because executing_2fa_flow is removed, a reload of this page fails the session
		        // check and is redirected, instead of generating and storing a new set of codes.
		        session.removeAttribute("considering_backup_method");
		        session.setAttribute("2fa_verification", true);
		        session.removeAttribute("executing_2fa_flow");
		        
		        // The flag is set only when the admin option is on, and nothing in this class
		        // clears it.
		        if(settings.getShowRemaining2FAMethodsAfterInlineRegistration()){
		        	session.setAttribute("2fa_show_remaining_methods", true);
		        }
		        
		        // A non-blank admin template is rendered as a fragment with the same context and
		        // written directly. Otherwise the bundled template is used. Both paths set UTF-8
		        // before writing.
		        String template = pluginSettings.getConfigureBackupCodeTemplate();	    
		    	if (StringUtils.isNotBlank(template)) {
		    		String result = this.renderer.renderFragment(template, context);
		    		response.setContentType("text/html;charset=utf-8");
		    		response.getWriter().write(result);
		    	} else {
		    		response.setContentType("text/html;charset=utf-8");	        
		    		this.renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());
		    	}	        
		    	// Returning here skips the fallback redirect once the page has been written.
		    	return;
		    	
			}else{
				LOGGER.error("Failed to configure Backup Code");
			}
		}
		
		pluginHandler.redirectToValidUrl(request, response);

		
	}
	
	/**
	 * POST never configures anything and only delegates to the redirect handler.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupCode doPost called");
		pluginHandler.redirectToValidUrl(request, response);		
	}
	
	
	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public TemplateRenderer getRenderer() {
		return renderer;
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
