/*
 * Serves the inline-registration page for a hardware security key used through WebAuthn, and
 * records the key as the user's second factor once setup succeeds. GET verifies the signed-in user
 * may reach this step, then renders a page with fixed WebAuthn options instead of configurable
 * ones. POST reads a session flag to decide the outcome. On success it stores the method and marks
 * WebAuthn configured both on the user object and through the shared settings, then either
 * redirects to backup-method registration or finishes the session's 2FA flow. On failure it audits
 * the attempt and re-renders the page with an error message.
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
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationWebAuthnHardwareToken extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationWebAuthnHardwareToken.class);
	/**
	 * Bundled Velocity page rendered only when the Bamboo plugin settings provide no custom
	 * hardware-token template text.
	 */
	private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_webauthnhardwaretoken.vm";
	private final TemplateRenderer renderer;
	/**
	 * Holds per-user 2FA state and the backup-method and remaining-methods switches; unlike the
	 * platform-authenticator servlet, no WebAuthn options are read from it.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorInlineRegistrationWebAuthnHardwareToken(TemplateRenderer renderer,
			MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginConfiguration pluginConfiguration,
			MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnHardwareToken doGet called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_U2FHardwareToken")) {
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			// Falls back to the login name when the profile's full name is blank, for example a
			// user created without a display name.
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", new ArrayList<>());
			// The logout link is built by appending "/userLogout.action" to the base URL, so a
			// base URL ending in a slash yields a double slash.
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			// Fixed options request a roaming key with no attestation, discouraged user
			// verification and no resident key, so the browser asks for an external token rather
			// than a built-in authenticator.
			context.put("attestationType", "none");
			context.put("authenticatorType", "cross-platform");
			context.put("userVerification", "discouraged");
			context.put("residentKey", false);
			// A configured template string is rendered as a fragment and written whole; otherwise
			// the bundled file is streamed to the writer, with the UTF-8 content type set before
			// the writer is obtained in both branches.
			if (StringUtils.isNotBlank(this.pluginSettings.getConfigureWebAuthnHardwareTokenTemplate())) {
				String result = this.renderer.renderFragment(this.pluginSettings.getConfigureWebAuthnHardwareTokenTemplate(), context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				this.renderer.render(VM_PATH, context, response.getWriter());
			}
		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
	}

	/**
	 * This handler performs no step-key check; it relies only on a signed-in user and the session
	 * success flag.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnHardwareToken doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		ArrayList<String> errorMessage = new ArrayList<>();
		// getSession() creates a session if needed, so a POST without one reads a null flag and
		// reports failure.
		HttpSession session = request.getSession();
		if (StringUtils.isNotBlank(username)) {
			// Success needs the attribute to be the String TRUE in any letter case; any other
			// value or none goes to the failure branch.
			if (StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
				MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
				this.pluginHandler.storeAuditLogs(username, 
						MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful",
						"Yubikey Hardware Token");
				LOGGER.debug("Yubikey is configured as U2F Successfully");
				// The method is recorded as "YubikeyHardwareTokenAsU2F", not "WebAuthn", so later
				// steps tell it apart from the platform authenticator.
				twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
				twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
				// The WebAuthn-configured mark is set on the in-memory user object and also
				// written separately through the settings for this username.
				twoFactorUserClass.setIsWebAuthnConfigured(true);
				this.settings.setIsWebAuthnConfigured(username, true);
				if (BooleanUtils.toBoolean(this.settings.getEnableBackupMethod())) {
					LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
					// Persisted before the possible redirect because a successful redirect returns
					// immediately and never reaches the final save; the session flags stay
					// unchanged on that path.
					this.settings.setUserSettings(username, twoFactorUserClass);
					String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request,
							twoFactorUserClass.getConfigured2FAMethodsByUser());
					// If no backup URL comes back, the flow drops through to completion and the
					// settings are saved once more below.
					if (StringUtils.isNotBlank(url)) {
						response.sendRedirect(url);
						return;
					}
				}
				LOGGER.debug("2FA is Configured successfully");
				// The session is marked verified and the in-flow marker removed, and the success
				// flag is cleared so a second POST cannot complete registration again.
				session.setAttribute("2fa_verification", true);
				session.removeAttribute("executing_2fa_flow");
				if (this.settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
					session.setAttribute("2fa_show_remaining_methods", true);
				}
				session.removeAttribute("validate_WebAuthn_successfully");
				// The user is added to the configured list and saved before the redirect, so the
				// next page load treats 2FA as set up.
				this.settings.addTo2FAConfiguredUsersList(username);
				this.settings.setUserSettings(username, twoFactorUserClass);
				this.pluginHandler.redirectToValidUrl(request, response);
				return;
			}
			// Failure is audited under the same label as success, with the client address, before
			// the page is rebuilt with the error.
			this.pluginHandler.storeAuditLogs(username,
					MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed",
					"Yubikey Hardware Token");
			LOGGER.debug("Hardware Token is Not valid");
			errorMessage.add("Hardware Token is Not valid. Please enter valid Hardware Token.");
			UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			// Same context as doGet, with the same fixed options, except that errorMessage carries
			// the single failure message.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", errorMessage);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("attestationType", "none");
			context.put("authenticatorType", "cross-platform");
			context.put("userVerification", "discouraged");
			context.put("residentKey", false);
			if (StringUtils.isNotBlank(this.pluginSettings.getConfigureWebAuthnHardwareTokenTemplate())) {
				String result = this.renderer.renderFragment(this.pluginSettings.getConfigureWebAuthnHardwareTokenTemplate(), context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				this.renderer.render(VM_PATH, context, response.getWriter());
			}
		} else {
			// Without a signed-in user nothing is saved or audited; the request is only
			// redirected.
			this.pluginHandler.redirectToValidUrl(request, response);
		}
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * The servlet instance is shared across requests, so replacing the settings here affects every
	 * later request.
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
		return this.pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
}
