/*
 * Servlet that ends a user's two-factor state on GET or POST. It clears the remember-login,
 * session-verified and bypass cookies, invalidates the HTTP session and redirects to the base URL.
 * Both handlers call the same private method, so the two verbs behave identically.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorLogoutUserAction extends HttpServlet {
	
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorLogoutUserAction.class);
    
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    
    public MoTwoFactorLogoutUserAction(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration){
    	
    	this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
    	LOGGER.debug("MoTwoFactorLogoutUserAction doGet() called...");
    	handle2FALogout(request, response);
        
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
    	LOGGER.debug("MoTwoFactorLogoutUserAction doPost() called...");
    	handle2FALogout(request, response);
    }
    
    private void handle2FALogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	LOGGER.debug("Handling User Logout");
    	// getSession() creates a session when none exists, so there is always one for invalidate
    	// to end.
    	HttpSession session = request.getSession();
		MoTwoFactorUtility.clearCookie(request, response, "Bamboo_rememberMyLogin");
		MoTwoFactorUtility.clearCookie(request, response, "Bamboo_2FASessionVerified");
		
		// The bypass cookie is cleared with the configured domain when one is set, matching how
		// the login filter creates it. A clear without that domain would leave the domain-scoped
		// cookie in place.
		if(StringUtils.isNotBlank(settings.getBypass2FACookieDomain())) {
        	
        	MoTwoFactorUtility.clearCookieWithDomain(request, response, "MO2FA_byPass2FA", settings.getBypass2FACookieDomain());
        }else {
        	MoTwoFactorUtility.clearCookie(request, response, "MO2FA_byPass2FA");
        }
		
		// Invalidating drops 2fa_verification and executing_2fa_flow, so the login filter treats
		// the next login as unverified.
		session.invalidate();
		// The cookie clears are added before this call because sendRedirect commits the response,
		// and headers added after it would be lost.
		response.sendRedirect(pluginConfiguration.getBaseUrl());  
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

	
}
