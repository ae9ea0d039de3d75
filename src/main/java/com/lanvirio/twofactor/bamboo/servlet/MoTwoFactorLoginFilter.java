/*
 * Servlet filter that, while two-factor is enabled, decides for each request whether to pass it
 * on, redirect it to a lock, deny or method page, or send a logged-in user into the second-factor
 * flow. doFilter runs its checks in a fixed order: it writes return-to and remember-login cookies,
 * passes ignored URLs, and honours a lockout cookie. It then resets cookies for anonymous
 * requests, honours the bypass cookie, and for logged-in users checks session flags, SSO cookies
 * and locks, then the IP blacklist, and finally asks the handler whether 2FA applies. Session
 * attributes "2fa_verification", "executing_2fa_flow" and "Referer" carry state between requests,
 * and each branch returns at once, so order decides precedence.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorLoginFilter implements Filter 
{

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorLoginFilter.class);
    
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    
    public MoTwoFactorLoginFilter(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration
    		, MoTwoFactorPluginHandler pluginHandler) {

    	this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
	}
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
    	// BooleanUtils.toBoolean turns a null flag into false, so with the switch off or unset
    	// every check is skipped and the request reaches the chain at the end.
    	if(BooleanUtils.toBoolean(settings.getEnableTwoFactor())) {
			
        	LOGGER.debug("MoTwoFactorLoginFilter doFilter called..................");

            HttpServletResponse res = (HttpServletResponse) response;
            HttpServletRequest req = (HttpServletRequest) request;
            String os_destination = req.getParameter("os_destination");
            os_destination = MoTwoFactorUtility.sanitizeText(os_destination);
			if(StringUtils.isNotBlank(os_destination)) {
				// REST destinations are not remembered, so an API call never becomes the
				// post-login target.
				if(!os_destination.contains("/rest/")) {
					LOGGER.debug("os_destination : " + os_destination);
					String return_to;
					if (StringUtils.equals(os_destination, pluginConfiguration.getBaseUrl()) || StringUtils.startsWith(os_destination, pluginConfiguration.getBaseUrl() + "/")) {
						return_to = os_destination;
					} else {
						return_to = pluginConfiguration.getBaseUrl().concat(os_destination);
					}
					LOGGER.debug("return_to : " + return_to);
					// Read back just before the 2FA redirect at the end, where it becomes the
					// session Referer.
					Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "BAMBOO_RETURNTOCOOKIE", return_to, false);
					res.addCookie(cookie);
				}			
			}
			
			Cookie loginCookie = MoTwoFactorUtility.getCookie("seraph.bamboo", req);
			// The fingerprint is the User-Agent with ';' turned into ':' and spaces removed, then
			// the username appended. For example, "Mozilla/5.0 (X; Y)" with "alice" gives
			// "Mozilla/5.0(X:Y)alice". It is encrypted with the configured key and given the
			// interval "14".
			if (loginCookie != null && StringUtils.isNotBlank(pluginConfiguration.getCurrentLoggedInUser())) {
				LOGGER.debug("Remember my login Cookie present");
				String username = pluginConfiguration.getCurrentLoggedInUser();
				// defaultString turns a missing header into "" so the replaceAll calls always have
				// a string.
				String userAgent = StringUtils.defaultString(req.getHeader("User-Agent"));
				userAgent = userAgent.replaceAll(";", ":");
				userAgent = userAgent.replaceAll(" ", "");
				userAgent = userAgent.concat(username);
				String encryptedUserAgent = MoTwoFactorUtility.encryptString(userAgent, settings.getEncryptionKey());
				Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "Bamboo_rememberMyLogin", encryptedUserAgent, false);
				cookie = MoTwoFactorUtility.setCookieTimeInterval(cookie, "14");
				res.addCookie(cookie);
			}

			// This comes after the cookie writes above, so resources, REST calls and listed URLs
			// still refresh those cookies but skip every later check.
			if (BooleanUtils.toBoolean(shouldIgnoreUrl(req))) 
			{
				LOGGER.debug("Executing the default flow");
				chain.doFilter(request, response);
				return;
			}

			Cookie userLockedCookie = MoTwoFactorUtility.getCookie("ISUSERLOCKEDOUT", req);
			// The marker, compared ignoring case, is cleared before redirecting so that only one
			// redirect follows from it.
			if(userLockedCookie != null && StringUtils.equalsIgnoreCase(userLockedCookie.getValue(), "ShowLockedOutTemplate")) {
				
				LOGGER.debug("Redirecting user to Temporary Locked URL");

				MoTwoFactorUtility.clearCookie(req, res, "ISUSERLOCKEDOUT");
				res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
				return;
			}
			
			String username = pluginConfiguration.getCurrentLoggedInUser();
			// With no one logged in, cookies tying the browser to an earlier 2FA session are
			// dropped. The bypass cookie is cleared with the same domain it is created with below,
			// because a domain-scoped cookie is only removed by a clear naming that domain.
			if(StringUtils.isBlank(username)) {
				
				MoTwoFactorUtility.clearCookie(req, res, "Bamboo_2FASessionVerified");
				MoTwoFactorUtility.clearCookie(req, res, "Bamboo_rememberMyLogin");
				
				if(StringUtils.isNotBlank(settings.getBypass2FACookieDomain())) {
		        	
		        	MoTwoFactorUtility.clearCookieWithDomain(req, res, "MO2FA_byPass2FA", settings.getBypass2FACookieDomain());
		        }else {
		        	MoTwoFactorUtility.clearCookie(req, res, "MO2FA_byPass2FA");
		        }
				
				Boolean isSsoUrl = Boolean.FALSE;
				// The SSO login URL setting is comma-separated; each entry is trimmed and matched,
				// ignoring case, as a substring of the full request URL. The first match sets a
				// marker holding the encrypted User-Agent, which the logged-in branch later
				// compares.
				if(BooleanUtils.toBoolean(settings.getIgnore2FAAfterSso())) {
						
					String currentUrl = req.getRequestURI();
					LOGGER.debug("Current URL : " + currentUrl);
					
					String ssoLoginUrl = settings.getSsoLoginUrl();
					for (String url:  ssoLoginUrl.split(",")) {
						LOGGER.debug("SSO URL : " + url);
						
						if (StringUtils.containsIgnoreCase(req.getRequestURL(), url.trim())) {
							
							Cookie loginWithSsoCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "Bamboo_loginWithSso", 
									MoTwoFactorUtility.encryptString(req.getHeader("User-Agent"), settings.getEncryptionKey()), false);
							res.addCookie(loginWithSsoCookie);
							isSsoUrl = Boolean.TRUE;
							LOGGER.debug("Is SSO URL");
							break;
						}
					}
				}
				// An anonymous request to any other URL discards a marker left by an earlier SSO
				// attempt.
				if(!isSsoUrl) {
					MoTwoFactorUtility.clearCookie(req, res, "Bamboo_loginWithSso");
				}
			} 

			// The bypass cookie holds the username encrypted with a fixed key and lets the request
			// through only when it decrypts to the current user. An anonymous request never passes
			// here: a non-blank decrypted value cannot equal a null or empty username.
			if(settings.getBypass2faAfterCrowdSso()) {
				Cookie bypassCookie = MoTwoFactorUtility.getCookie("MO2FA_byPass2FA", req); 
				if(bypassCookie != null) {

					String decryptedBypassCookie = MoTwoFactorUtility.decryptString(bypassCookie.getValue(), "MO2FA_BYPASS_2FA");
					if( StringUtils.isNotBlank(decryptedBypassCookie) && StringUtils.equals(decryptedBypassCookie, username)) {
						LOGGER.debug("Executing the default flow as bypassing 2fa after crowd sso");
						chain.doFilter(request, response);
						return;
					}
				}
			}
			
			if(StringUtils.isNotBlank(username)) {
				
				// getSession() creates a session when there is none, so the attributes below can
				// always be read and set.
				HttpSession session = req.getSession();
				Boolean twoFactorVerified = (Boolean) session.getAttribute("2fa_verification");
				
				// Check for Show Remaining 2FA Methods
				if(session.getAttribute("2fa_show_remaining_methods") != null) {
					LOGGER.debug("Redirecting user to Show Remaining methods page");
					// The flag is removed before redirecting so that the page is shown once.
					session.removeAttribute("2fa_show_remaining_methods");
					res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_remaining2famethods"));
					return;
				}
				
				// A verified session passes. When bypass after crowd SSO is on, it also issues the
				// bypass cookie, scoped to the configured domain when one is set. Checking for an
				// existing cookie first avoids reissuing it on every request.
				if(BooleanUtils.toBoolean(twoFactorVerified)) {
					
					if(settings.getBypass2faAfterCrowdSso()) {
						if(MoTwoFactorUtility.getCookie("MO2FA_byPass2FA", req) == null) {

							Cookie bypassCookie;
							if(StringUtils.isBlank(settings.getBypass2FACookieDomain())) {	
								bypassCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "MO2FA_byPass2FA", 
										MoTwoFactorUtility.encryptString(username, "MO2FA_BYPASS_2FA"), false);
							}else {
								bypassCookie = MoTwoFactorUtility.createCookieWithDomain(settings.getBypass2FACookieDomain(),
										req.getRequestURL().toString(), "MO2FA_byPass2FA", 
										MoTwoFactorUtility.encryptString(username, "MO2FA_BYPASS_2FA"), false);
							}
							res.addCookie(bypassCookie);
							LOGGER.debug("\n 2fa is verified and bypass2fa on crowd authentication is enabled so creating MO2FA_byPass2FA cookie for user : "+ username);
						}else {
							LOGGER.debug("\n MO2FA_byPass2FA is already present");
						}
					}else {
						LOGGER.debug("bypass 2fa on crowd authentication is not enabled");
					}
					chain.doFilter(request, response);
					return;
				}
	        	
				// Check of Single Sign On
				Cookie loginWithSsoCookie = MoTwoFactorUtility.getCookie("Bamboo_loginWithSso", req);
				// The marker is cleared on first use either way. 2FA is skipped only if the marker
				// equals the freshly encrypted User-Agent and no 2FA flow has started in this
				// session. executing_2fa_flow is set just before the redirect at the end, so a
				// marker cannot cut short a flow already begun.
				if(BooleanUtils.toBoolean(settings.getIgnore2FAAfterSso()) && loginWithSsoCookie != null) {
					LOGGER.debug("loginWithSsoCookie not null");
					
					MoTwoFactorUtility.clearCookie(req, res, "Bamboo_loginWithSso");
					Boolean executing2FA = (session.getAttribute("executing_2fa_flow") != null) ? Boolean.TRUE : Boolean.FALSE;
					if(StringUtils.equalsIgnoreCase(loginWithSsoCookie.getValue(), MoTwoFactorUtility.encryptString(req.getHeader("User-Agent"), settings.getEncryptionKey())) && BooleanUtils.isFalse(executing2FA)) {
						LOGGER.info("User Is Logged in from SSO and user has configured 2FA. So skipping 2FA.");
						
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Skipped 2FA (on SSO)", "-");
						
						// Marking the session verified makes later requests take the verified
						// branch above.
						session.setAttribute("2fa_verification", true);
						pluginHandler.redirectToValidUrl(req, res);
						return;
					}
					else {
						 MoTwoFactorUtility.clearCookie(req, res, "Bamboo_loginWithSso");
					}
				}
				
				// Check for Crowd 2FA SSO
				Cookie crowdSsoCookie = MoTwoFactorUtility.getCookie("crowd.saml.2fa_token", req);
				// The token must equal the username encrypted with a key made from the configured
				// SSO cookie's value, a colon and the shared secret. For example, cookie value
				// "abc" and secret "s" give the key "abc:s".
				if(BooleanUtils.toBoolean(settings.getCrowdSsoEnabled()) && crowdSsoCookie != null) {
					LOGGER.debug("crowdSsoCookie not null");
					
					MoTwoFactorUtility.clearCookie(req, res, "crowd.saml.2fa_token");
					Boolean executing2FA = (session.getAttribute("executing_2fa_flow") != null) ? Boolean.TRUE : Boolean.FALSE;
					String encryptionKey = MoTwoFactorUtility.getCookie(settings.getCrowdSsoCookieName(), req).getValue()
							+":"+ settings.getSecretKeyProvidedByCrowdSso();
					
					if(StringUtils.equalsIgnoreCase(crowdSsoCookie.getValue(), MoTwoFactorUtility.encryptString(username, encryptionKey)) && BooleanUtils.isFalse(executing2FA)) {
						LOGGER.info("User Is Logged in from Crowd SSO. So skipping 2FA.");
						
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Skipped 2FA (on Crowd SSO)", "-");
						
						session.setAttribute("2fa_verification", true);
						pluginHandler.redirectToValidUrl(req, res);
						return;
					}
					else {
						 MoTwoFactorUtility.clearCookie(req, res, "crowd.saml.2fa_token");
					}
				}

				// Check for User Locking
				if(BooleanUtils.toBoolean(settings.getEnableBruteForceProtection())) 
				{
					LOGGER.debug("Brute Force check is enabled");
					
					if(BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) 
			        { 
						LOGGER.debug("Checking for Locking of user");
						String path = req.getRequestURI();
						// The lock page itself passes through, or a locked user would be
						// redirected to it again on every request.
						if(path.contains("/twofactor/user_locked")) {
							LOGGER.debug("Is User Locked Template URL called");
							chain.doFilter(request, response);
							return;
						}
						
						Map<String,String> lockedUserDetails = settings.getLockedUserDetails();
						// Only users listed in the locked-user map are checked with isUserLocked.
						if(lockedUserDetails.size() > 0 && lockedUserDetails.containsKey(username)) {
							if(pluginHandler.isUserLocked(username)) 
							{
								LOGGER.debug("Redirecting user to Temporary Locked URL");
						        res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
						        return;				
							}
						}
			        }
					else {
						LOGGER.debug("Is License Defined : " + settings.isLicenseDefined());
				        LOGGER.debug("Is License Valid : " + settings.isLicenseValid());
				        LOGGER.debug("Is Evaluation or Subscription license: " + settings.isEvaluationOrSubscriptionLicense());
				        LOGGER.debug("Invalid License found");
					}
				}
			}
			
			// Check for Blacklist IP address
			Map<String,String> blacklistIpAddresses = settings.getBlacklistIpAddressWithMessages();
			// The blacklist applies to anonymous and logged-in requests alike, under the same
			// license condition as locking.
			if(blacklistIpAddresses.size() > 0) {
				LOGGER.debug("Considering Blacklist IP check");
				
				if(BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) 
		        { 
					String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(req, settings);	
					
					Boolean isBlacklistIp = pluginHandler.isInStoredIpAddress(currentIpAddress,blacklistIpAddresses);	
					if(BooleanUtils.toBoolean(isBlacklistIp)) {
						 LOGGER.debug("IP is in Blacklist IP");
							
						 String path = req.getRequestURI();
						 LOGGER.debug("Path : " + path);
						 // The access-denied page passes through so that a blacklisted address can
						 // still load it.
						 if(path.contains("/twofactor/access_denied")) {
							 LOGGER.debug("Is Access Denied Template URL called");
							 chain.doFilter(request, response);
								return;
						 }
						 // A logged-in user is logged out through the handler, and the filter
						 // writes nothing further. An anonymous request goes to the access-denied
						 // page instead.
						 if(StringUtils.isNotBlank(username)) {
							 pluginHandler.performUserLogout(username, res);
							 return;
						 }

						 LOGGER.debug("Redirecting user to Access Denied URL");	
						 res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/access_denied"));
						 return;
					}
		        } 
				else {
					LOGGER.debug("Is License Defined : " + settings.isLicenseDefined());
			        LOGGER.debug("Is License Valid : " + settings.isLicenseValid());
			        LOGGER.debug("Is Evaluation or Subscription license: " + settings.isEvaluationOrSubscriptionLicense());
			        LOGGER.debug("Invalid License found");
				}
			}
			
			// Reached only when no earlier branch has returned. The handler decides from the
			// username, blank for anonymous requests, and the request whether 2FA must run now.
			if(BooleanUtils.toBoolean(pluginHandler.shouldConsiderMo2FA(username, req, res))) {
				LOGGER.debug("Considering 2FA for user : " + username);
				
				HttpSession session = req.getSession(true);
				/** Saving the return-to or referer URL to redirect back to it after authentication */
				Cookie returnToCookie = MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", req);
				if(returnToCookie != null && StringUtils.isNotBlank(returnToCookie.getValue())) {
					LOGGER.debug("Return To : " + returnToCookie.getValue());
					session.setAttribute("Referer", returnToCookie.getValue());
				}else {
					String referer  = req.getHeader("referer");
					LOGGER.debug("Referer : " + referer);
					if(referer != null 
							&& !referer.contains("userlogin") // user login URL
							&& !referer.contains("/rest/") // REST API URLs
							&& (StringUtils.equals(referer, pluginConfiguration.getBaseUrl()) || StringUtils.startsWith(referer, pluginConfiguration.getBaseUrl() + "/")))
					{	
						session.setAttribute("Referer", referer);
					}
				}
				String url = pluginHandler.findValidUrlToRedirect(username, req);

				// Setting this flag stops the SSO branches above from skipping 2FA while this flow
				// is under way.
				session.setAttribute("executing_2fa_flow", Boolean.TRUE);

				res.sendRedirect(url);
				return;
			}
		}
		// Reached when two-factor is disabled or no check above intervened.
		LOGGER.debug("Executing the default flow");
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() 
	{ 
		// destroying the filter
	}
	
	/**
	 * Returns true for paths that must never be held back: web resources, REST, and the plugin's
	 * own unlock, logout, API, WebAuthn and backup-code endpoints, matched as case-insensitive
	 * substrings of the URI.
	 */
	private boolean shouldIgnoreUrl(HttpServletRequest req) 
    {
        String path = req.getRequestURI();
        if (StringUtils.containsIgnoreCase(path, "/download/resources") || StringUtils.containsIgnoreCase(path, "/download/batch") 
        		|| StringUtils.containsIgnoreCase(path, "/download/contextbatch") || StringUtils.containsIgnoreCase(path, "/images/") 
        		|| StringUtils.containsIgnoreCase(path, "/favicon.ico") || StringUtils.containsIgnoreCase(path, "/rest/")
        		|| StringUtils.containsIgnoreCase(path, "/twofactor/unlockuser") || StringUtils.containsIgnoreCase(path, "/userLogout.action") 
        		|| StringUtils.containsIgnoreCase(path, "/twofactor/userlogout") || StringUtils.containsIgnoreCase(path, "/twofactor/moapi")
        		|| StringUtils.containsIgnoreCase(path, "/webAuthn/DataStore") || StringUtils.containsIgnoreCase(path, "/twofactor/validate_webauthnhardwaretoken") 
        		|| StringUtils.containsIgnoreCase(path, "/plugins/servlet/twofactor/downloadbackupcode")) 
        {
            return true;
        }
        // Extra entries are separated by semicolons and each is matched against both the URI and
        // the full URL. For example, "a;;/b" splits into "a", "" and "/b", and the blank entry is
        // skipped.
        String skip2faUrls = settings.getSkip2faUrls();
        if(StringUtils.isNotBlank(skip2faUrls)) {
        	String[] urls = skip2faUrls.split(";");
        	for(String url: urls) {
        		LOGGER.debug("url to ignore 2FA: " + url);
        		if(StringUtils.isNotBlank(url) && (StringUtils.containsIgnoreCase(path, url) || StringUtils.containsIgnoreCase(req.getRequestURL(), url))) {
        			return true;
        		}
        	}
        }
        return false;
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
