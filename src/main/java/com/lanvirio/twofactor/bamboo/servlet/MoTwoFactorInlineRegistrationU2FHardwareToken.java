/*
 * Confirms the inline registration of a U2F hardware token as a second factor. GET renders the
 * token page for a non-blank user whom isValidUrlForUser accepts for the
 * "InlineRegistration_U2FHardwareToken" step. POST stores no device itself: it only succeeds when
 * the request says "deviceRegistered" and the user settings already hold device details with the
 * token method listed. On success it decides between primary and backup method, sets session
 * flags, saves and redirects; on failure it audits and renders the page again with an error.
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationU2FHardwareToken extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationU2FHardwareToken .class);
	/**
	 * Fallback template for when pluginSettings has no configured U2F page template.
	 */
	private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_u2fhardwaretoken.vm";

	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorInlineRegistrationU2FHardwareToken(final TemplateRenderer renderer,
			MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,
			MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
		super();
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorInlineRegistrationU2FHardwareToken doGet called");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings,
				"InlineRegistration_U2FHardwareToken")) {

			UserProfile userProfile = pluginConfiguration.getBambooUser(username);

			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", new ArrayList<String>());
			// The logout link comes from getLogoutActionUrl rather than being built from the base
			// URL.
			context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());

			// A configured template is rendered as a fragment and written out; a blank one falls
			// back to the bundled VM_PATH file.
			String template = pluginSettings.getConfigureU2FHardwareTokenTemplate();

			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(VM_PATH, context, response.getWriter());
			}
		} else {
			// Users who fail the guard go through redirectToValidUrl instead of being shown the
			// page.
			pluginHandler.redirectToValidUrl(request, response);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationU2FHardwareToken doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		ArrayList<String> errorMessage = new ArrayList<String>();

		// POST is guarded differently from GET: isValidUrlForUser is not consulted, and users
		// already in the configured list are redirected away.
		if (StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) {

			String deviceRegistered = request.getParameter("deviceRegistered");

			// BooleanUtils.toBoolean gives false for a missing parameter or unrecognised text, so
			// that case goes straight to the "Hardware Token is Not valid" branch.
			if (BooleanUtils.toBoolean(deviceRegistered)) {
				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

				// The device must already be stored and flagged as a configured method for this user
				Boolean isValid = !twoFactorUserClass.getHardwareTokenU2FDeviceDetails().isEmpty() && twoFactorUserClass.getConfigured2FAMethodsByUser()
						.contains("YubikeyHardwareTokenAsU2F") ? Boolean.TRUE : Boolean.FALSE;

				if (BooleanUtils.toBoolean(isValid)) {
					LOGGER.debug("Yubikey is configured as U2F Successfully");

					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
							"2FA Configuration Successful",
							"Yubikey Hardware Token");

					// Recorded as a configured method. With no backup-method flag and no current
					// method it is made the current one, so the token becomes the primary method;
					// otherwise it is added as a backup.
					twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
					HttpSession session = request.getSession();
					boolean isPrimaryMethod = session.getAttribute("considering_backup_method") == null && StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod());
					if (isPrimaryMethod) {
						twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
					} else {
						session.removeAttribute("considering_backup_method");
					}

					// isPrimaryMethod is computed once above and reused here, so the backup-method
					// redirect only follows registration of a first method.
					if (BooleanUtils.toBoolean(settings.getEnableBackupMethod()) && isPrimaryMethod) {

						LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
						// The settings are saved before the redirect because the return skips the
						// save further down; a blank URL falls through to finishing normally.
						settings.setUserSettings(username, twoFactorUserClass);

						String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request,
								twoFactorUserClass.getConfigured2FAMethodsByUser());
						if (StringUtils.isNotBlank(url)) {
							response.sendRedirect(url);
							return;
						}
					}

					LOGGER.debug("2FA is Configured successfully");

					// The session is marked as verified and the 2FA flow flag is removed, so the
					// redirect leaves the registration pages.
					session.setAttribute("2fa_verification", true);
					session.removeAttribute("executing_2fa_flow");

					if (settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
						session.setAttribute("2fa_show_remaining_methods", true);
					}

					// Once the user is in the configured list, the guard at the top of doPost
					// redirects any later posts away.
					settings.addTo2FAConfiguredUsersList(username);
					settings.setUserSettings(username, twoFactorUserClass);
					pluginHandler.redirectToValidUrl(request, response);
					return;
				}
				else {
					// The request claimed a device but the stored settings do not confirm it, so
					// the failure is audited and a U2F-specific message is shown.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
							"2FA Configuration Failed",
							"Yubikey Hardware Token");

					LOGGER.debug("Hardware Token U2F is Not valid");
					errorMessage.add("Hardware Token U2F is Not valid. Please enter valid Hardware Token.");
				}
			}
			else {

				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
						"2FA Configuration Failed",
						"Yubikey Hardware Token");

				LOGGER.debug("Hardware Token is Not valid");
				errorMessage.add("Hardware Token is Not valid. Please enter valid Hardware Token.");
			}

			// Both failure branches end here and render the page again with the single collected
			// message.
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);

			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", errorMessage);
			context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());

			String template = pluginSettings.getConfigureU2FHardwareTokenTemplate();

			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(VM_PATH, context, response.getWriter());
			}
		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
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

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
}
