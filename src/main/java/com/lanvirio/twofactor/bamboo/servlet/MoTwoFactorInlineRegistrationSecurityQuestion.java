/*
 * Shows the inline-registration form where the logged-in user picks security questions as a second
 * factor, and handles what the form sends back. Both handlers act only for a non-blank current
 * user whom isValidUrlForUser accepts for the "InlineRegistration_SecurityQuestion" step; anyone
 * else is redirected to the base URL. GET renders an empty form. POST builds a map from question
 * text to a hash of the lowercased answer, covering the selectable pairs plus one custom pair.
 * When no error was collected, the map is stored in the user's settings and session flags are set
 * before redirecting; otherwise the form is rendered again with the messages.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationSecurityQuestion extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationSecurityQuestion.class);
	/**
	 * Bundled Velocity template, used only when the admin-configured template in pluginSettings is
	 * blank.
	 */
	private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_securityquestion.vm";

	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorInlineRegistrationSecurityQuestion(final TemplateRenderer renderer,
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

		LOGGER.debug("MoTwoFactorInlineRegistrationSecurityQuestion doGet called");

		// An empty or blank name falls to the redirect at the end, so no form is shown without a
		// logged-in user.
		String username = pluginConfiguration.getCurrentLoggedInUser();

		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings,
				"InlineRegistration_SecurityQuestion")) {

			// Selectable pairs are the total minus the custom ones: with a total of 3 and 1
			// custom, the form has 2 drop-downs, question_0 and question_1, plus the separate
			// custom fields.
			int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT
					- MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;

			UserProfile userProfile = pluginConfiguration.getBambooUser(username);

			// A blank full name falls back to the login name, so the page always has something to
			// greet.
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("questionList", MoTwoFactorUtility.getQuestionList());
			// An empty list is passed so the template always finds errorMessage, even before any
			// submit.
			context.put("errorMessage", new ArrayList<String>());
			context.put("securityQuestionNumber", getSecurityQuestionNumber(securityQuestionCount));
			context.put("logoutUrl",
					pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("contextpath", pluginConfiguration.getBaseUrl());

			String template = pluginSettings.getConfigureSecurityQuestionTemplate();

			// A configured template string is rendered as a fragment and written directly; without
			// one, the bundled file is rendered straight into the response writer.
			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
			}
		} else {
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorInlineRegistrationSecurityQuestion doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();

		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings,
				"InlineRegistration_SecurityQuestion")) {

			int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT
					- MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;

			List<String> errorMessage = new ArrayList<String>();
			// The case-insensitive order makes the duplicate checks below treat "Pet name" and
			// "pet name" as the same question.
			Map<String, String> securityQuestionAnswer = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

			for (int i = 0; i < securityQuestionCount; i++) {

				String key = request.getParameter("question_" + i).trim();
				String value = request.getParameter("answer_" + i).trim();

				// An empty question or answer, or the placeholder option still selected, rejects
				// the form; break stops at the first bad pair, so only one message is added for
				// the whole loop.
				if (!StringUtils.isNotEmpty(key) || !StringUtils.isNotEmpty(value)
						|| StringUtils.equalsIgnoreCase(key, "Select Security Question")) {
					errorMessage.add("Please select valid question answer");
					break;
				}

				// A question picked twice is rejected, and the loop stops there.
				if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
					errorMessage.add("Security Questions must be unique");
					break;
				}
				try {
					// The answer is lowercased before hashing, so the stored hash does not depend
					// on the case the user typed.
					value = MoTwoFactorUtility.hashString(value.toLowerCase());

				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				securityQuestionAnswer.put(key, value);
			}

			// The custom pair is checked even when the loop broke early, so one submit can yield
			// two messages.
			String key = request.getParameter("custom_question").trim();
			String value = request.getParameter("custom_answer").trim();

			LOGGER.debug("hash Custom Question Value received");

			if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {

				// The custom question must also differ, ignoring case, from every selectable
				// question already in the map.
				if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
					errorMessage.add("Security Questions must be unique");
				} else {
					try {
						value = MoTwoFactorUtility.hashString(value.toLowerCase());
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					securityQuestionAnswer.put(key, value);
				}
			} else {
				errorMessage.add("Please enter valid Custom question answer");
			}

			// The map is stored only when every check passed.
			if (errorMessage.isEmpty()) {
				LOGGER.debug("2FA is Configured successfully");

				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
						"2FA Configuration Successful",
						"Security Question");

				HttpSession session = request.getSession();
				// The loaded user settings object is changed here, but it is written back only
				// through setUserSettings further down.
				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				twoFactorUserClass.setSecurityQuestionAnswer(securityQuestionAnswer);
				twoFactorUserClass.setConfigured2FAMethodsByUser("SecurityQuestion");

				LOGGER.debug("CONSIDERING_BACKUP_METHOD : " + session.getAttribute("considering_backup_method"));

				// With no backup-method flag in the session and no current method, this is the
				// user's first method and becomes the primary one.
				if (session.getAttribute("considering_backup_method") == null
						&& !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {

					if (BooleanUtils.toBoolean(settings.getEnableBackupMethod())) {
						LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");

						// Settings are saved before the redirect because the return skips the save
						// further down; a blank backup URL falls through to the normal finish.
						twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
						settings.setUserSettings(username, twoFactorUserClass);

						String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request,
								twoFactorUserClass.getConfigured2FAMethodsByUser());
						if (StringUtils.isNotBlank(url)) {
							response.sendRedirect(url);
							return;
						}
					} else {
						LOGGER.debug("Setting up primary method");
						twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
					}
				} else {
					LOGGER.debug("Configured as a Backup Method");
					// Removing the flag keeps a later registration from also being treated as a
					// backup.
					session.removeAttribute("considering_backup_method");
				}

				// The session is marked as verified and the 2FA flow flag is cleared, so the
				// redirect below leaves the registration pages.
				session.setAttribute("2fa_verification", true);
				session.removeAttribute("executing_2fa_flow");

				if (settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
					session.setAttribute("2fa_show_remaining_methods", true);
				}
				// The settings are saved and the user is added to the configured list before the
				// redirect; both have to be in place when the next request reads them.
				settings.setUserSettings(username, twoFactorUserClass);
				settings.addTo2FAConfiguredUsersList(username);
				pluginHandler.redirectToValidUrl(request, response);
				return;
			}
			// Failure path: the attempt is audited, then the form is rendered again with the same
			// keys as GET, now carrying the collected messages.
			LOGGER.error("Failed to configure Security Questions");

			pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
					"2FA Configuration Failed",
					"Security Question");

			UserProfile userProfile = pluginConfiguration.getBambooUser(username);

			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("questionList", MoTwoFactorUtility.getQuestionList());
			context.put("errorMessage", errorMessage);
			context.put("securityQuestionNumber", getSecurityQuestionNumber(securityQuestionCount));
			context.put("logoutUrl",
					pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("contextpath", pluginConfiguration.getBaseUrl());

			String template = pluginSettings.getConfigureSecurityQuestionTemplate();

			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
			}

		} else {
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	/**
	 * Builds display labels numbered from 1: a count of 2 gives ["Question 1", "Question 2"], and
	 * zero or less gives an empty list.
	 */
	private List<String> getSecurityQuestionNumber(int securityQuestionCount) {
		List<String> securityQuestionNumber = new ArrayList<String>();

		for (int i = 1; i <= securityQuestionCount; i++) {
			securityQuestionNumber.add("Question " + i);
		}
		return securityQuestionNumber;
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
