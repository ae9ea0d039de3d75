/*
 * Serves the inline-registration page where a signed-in user sets up WebAuthn as a second factor,
 * and completes that setup when the page is submitted. GET checks that the user may be on this
 * step, then renders a page with the WebAuthn options taken from the shared plugin settings. POST
 * decides success from a session flag. On success it records WebAuthn in the user's settings and
 * either hands off to backup-method registration or marks the session verified and redirects
 * onward. On failure it writes an audit entry and re-renders the same page with an error; both
 * handlers redirect when no user is signed in.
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

public class MoTwoFactorInlineRegistrationWebAuthnAs2faMethod extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationWebAuthnAs2faMethod.class);
	/**
	 * Classpath location of the bundled Velocity page, used only when the Bamboo plugin settings
	 * hold no custom template text.
	 */
	private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_webauthnas2famethod.vm";
	private final TemplateRenderer renderer;
	/**
	 * Shared settings supply both per-user 2FA state and the WebAuthn ceremony options sent to the
	 * page; the setters below can replace this and the other collaborators after construction.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorInlineRegistrationWebAuthnAs2faMethod(TemplateRenderer renderer,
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
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnAs2faMethod doGet called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_WebAuthnAs2faMethod")) {
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			// A profile with an empty or whitespace full name shows the login name instead, so the
			// greeting is never blank.
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			// An empty list rather than a missing entry, so the page shows no error on first load
			// and the same template also serves the failed POST.
			context.put("errorMessage", new ArrayList<>());
			context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
			// The four WebAuthn options come from the shared settings here, so administrators can
			// change attestation, authenticator type, verification and resident-key behaviour for
			// this method.
			context.put("attestationType", settings.getAttestationType());
			context.put("authenticatorType", settings.getAuthenticatorType());
			context.put("userVerification", settings.getUserVerification());
			context.put("residentKey", settings.getResidentKey());
			// A non-blank custom template wins: it is rendered from its text as a fragment and
			// written in one piece, while the else branch streams the bundled file straight into
			// the writer; the content type is set before getWriter so the UTF-8 charset applies.
			if (StringUtils.isNotBlank(this.pluginSettings.getConfigureWebAuthnAs2faMethodTemplate())) {
				String result = this.renderer.renderFragment(this.pluginSettings.getConfigureWebAuthnAs2faMethodTemplate(), context);
				resp.setContentType("text/html;charset=utf-8");
				resp.getWriter().write(result);
			} else {
				resp.setContentType("text/html;charset=utf-8");
				this.renderer.render(VM_PATH, context, resp.getWriter());
			}
		} else {
			pluginHandler.redirectToValidUrl(req, resp);
		}
	}

	/**
	 * Unlike doGet, this handler does not check the step key; it branches only on a signed-in user
	 * and the session success flag.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnAs2faMethod doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		ArrayList<String> errorMessage = new ArrayList<>();
		// getSession() creates a session when none exists, so the attribute reads below never see
		// a null session.
		HttpSession session = req.getSession();
		if (StringUtils.isNotBlank(username)) {
			// Only a String attribute equal to TRUE, ignoring case, counts as success; a missing
			// attribute compares as null and falls to the failure path.
			if (StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
				MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
				pluginHandler.storeAuditLogs(username,
						MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Successful",
						"Web Authentication");
				LOGGER.debug("WebAuthn is configured as 2FA Successfully");
				// WebAuthn is stored both as the user's configured method value and as the current
				// method before either save below.
				twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");
				twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
				if (BooleanUtils.toBoolean(this.settings.getEnableBackupMethod())) {
					LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
					// Saved here because a successful redirect returns at once and skips the save
					// at the end; on this path the success flag and the verification attributes
					// stay unchanged.
					this.settings.setUserSettings(username, twoFactorUserClass);
					String url = pluginHandler.getInlineRegistrationBackupMethodUrl(req, twoFactorUserClass.getConfigured2FAMethodsByUser());
					// A blank backup URL falls through to the completion steps below, so the user
					// still finishes registration, and the settings are saved a second time.
					if (StringUtils.isNotBlank(url)) {
						resp.sendRedirect(url);
						return;
					}
				}
				LOGGER.debug("2FA is Configured successfully");
				// Order matters: the session is marked verified and the in-flow marker is dropped
				// before the redirect. The success flag is then removed, so a repeated POST finds
				// no flag and takes the failure path.
				session.setAttribute("2fa_verification", true);
				session.removeAttribute("executing_2fa_flow");
				if (this.settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
					session.setAttribute("2fa_show_remaining_methods", true);
				}
				session.removeAttribute("validate_WebAuthn_successfully");
				// The user joins the configured-users list and the settings are saved before
				// redirecting, so the next request sees the finished registration.
				this.settings.addTo2FAConfiguredUsersList(username);
				this.settings.setUserSettings(username, twoFactorUserClass);
				this.pluginHandler.redirectToValidUrl(req, resp);
				return;
			}
			// Reached when the flag is absent or not TRUE; the failure is audited with the client
			// address before the page is shown again.
			this.pluginHandler.storeAuditLogs(username,
					MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Failed",
					"Web Authentication");
			LOGGER.debug("WebAuthn is Not valid");
			errorMessage.add("WebAuthn is Not valid. Please enter valid system credentials.");
			UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			// The context matches doGet except that errorMessage now holds the one failure text
			// for the template to display.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", errorMessage);
			context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
			context.put("attestationType", settings.getAttestationType());
			context.put("authenticatorType", settings.getAuthenticatorType());
			context.put("userVerification", settings.getUserVerification());
			context.put("residentKey", settings.getResidentKey());
			if (StringUtils.isNotBlank(this.pluginSettings.getConfigureWebAuthnAs2faMethodTemplate())) {
				String result = this.renderer.renderFragment(this.pluginSettings.getConfigureWebAuthnAs2faMethodTemplate(), context);
				resp.setContentType("text/html;charset=utf-8");
				resp.getWriter().write(result);
			} else {
				resp.setContentType("text/html;charset=utf-8");
				this.renderer.render(VM_PATH, context, resp.getWriter());
			}
		} else {
			// With no signed-in user nothing is recorded or audited; the request is only
			// redirected.
			pluginHandler.redirectToValidUrl(req, resp);
		}
	}

	public TemplateRenderer getRenderer() {
		return this.renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return this.settings;
	}

	/**
	 * The servlet instance serves every request, so swapping settings here changes behaviour for
	 * all requests that follow.
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return this.pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoTwoFactorPluginHandler getPluginHandler() {
		return this.pluginHandler;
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
