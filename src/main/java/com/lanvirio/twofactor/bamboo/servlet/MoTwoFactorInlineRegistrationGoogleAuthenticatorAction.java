/*
 * Serves the inline registration page where a logged-in user sets up an authenticator app, and
 * checks the first code the app produces to finish that setup. GET makes sure a generated secret
 * and its QR code sit in the session and renders the page. POST verifies the submitted code,
 * either against that session secret or against a secret key the user typed in. On success it
 * records the method in the user's settings, then redirects to backup-method registration or marks
 * the session verified and moves on; on failure it re-renders the same page with error messages.
 * The session attributes "2fa_secret" and "2fa_qrcode" carry state from GET to POST, so a QR-code
 * POST depends on an earlier GET in the same session.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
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

/**
 * One servlet instance handles every request, so per-user state is kept in the HTTP session and
 * never in fields; the fields only hold collaborators passed to the constructor or replaced
 * through the setters.
 */
public class MoTwoFactorInlineRegistrationGoogleAuthenticatorAction  extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationGoogleAuthenticatorAction.class);

	/**
	 * Bundled template, rendered only when no custom template text is configured.
	 */
	private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_googleauthenticator.vm";

	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorInlineRegistrationGoogleAuthenticatorAction(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
																  MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler,
																  MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException,IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationGoogleAuthenticatorAction doGet called");

		// The same username is checked against the allowed URL, written into the QR code and shown
		// on the page.
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_GoogleAuthenticator")) {

			HttpSession session = request.getSession();
			String new_secret, qrcode;

			// A secret is generated only when the session has none, so reloading the page keeps
			// the same secret and QR code and an app scanned earlier stays valid; stored values
			// are sanitized each time they are read back.
			if (session.getAttribute("2fa_secret") == null) {
				new_secret = MoTwoFactorUtility.generateKey();
				qrcode = MoTwoFactorUtility.generateQrCode(new_secret, username, settings.getAppLabel("Bamboo"));
				session.setAttribute("2fa_qrcode", qrcode);
				session.setAttribute("2fa_secret", new_secret);
			} else {
				new_secret = (String) session.getAttribute("2fa_secret");
				new_secret = MoTwoFactorUtility.sanitizeText(new_secret);

				qrcode = (String) session.getAttribute("2fa_qrcode");
				qrcode = MoTwoFactorUtility.sanitizeText(qrcode);
			}
			// A GET always opens the page in QR-code mode; POST may switch it to own-secret-key
			// mode.
			String flagToDifferentiateMethodOfRegistration = "registrationUsingQrCode";
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			// Falls back to the login name when the full name is blank, e.g. an empty full name
			// shows "jdoe" for user jdoe.
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			Map<String, Object> context = new HashMap<>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("shouldShowSupportedApps", settings.getShowSupportedAppPopup());
			// An empty list rather than null, so the template can iterate error messages on first
			// display.
			context.put("errorMessage",new ArrayList<>());
			context.put("qrcode", qrcode);
			context.put("secretKey", new_secret);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("contextpath", pluginConfiguration.getBaseUrl());
			context.put("req", request);
			context.put("shareSecretKey", settings.getEnableShareSecretKey());
			context.put("flagToDifferentiateMethodOfRegistration", flagToDifferentiateMethodOfRegistration);

			// Configured template text is rendered as a fragment string and written out; otherwise
			// the bundled file renders straight into the writer; either way the content type is
			// set before getWriter so the UTF-8 charset applies.
			String template = pluginSettings.getConfigureGoogleAuthenticatorTemplate();
			if(StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
			}
		} else {
			// Reached when nobody is logged in or the URL check for this registration step fails.
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException {

		LOGGER.debug("MoTwoFactorInlineRegistrationGoogleAuthenticatorAction doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		// Creates a session if none exists, but a QR-code submission still needs the secret stored
		// by an earlier GET.
		HttpSession session = request.getSession(true);
		MoTwoFactorCommonUserSettings twoFactorUserClass;

		if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_GoogleAuthenticator")) {

			Boolean is_otp_valid;
			// Set to false only when the own-key form's code field is filled but the key is empty;
			// it later picks the "valid Secret Key" message.
			Boolean statusOfSecretKey = true;
			ArrayList<String> errorMessage = new ArrayList<>();
			String qrcodeUsingOwnSecretKey = "";

			// By default the code comes from the QR-code form field.
			String otp = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(request.getParameter("qrCodeOtp")));
			String ownSecretKey = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(request.getParameter("ownSecretKey")));
			String flagToDifferentiateMethodOfRegistration = "registrationUsingQrCode";
			
			// Check clicked btn is for 'Use your own secret key' or not 
			if(StringUtils.isNotEmpty(ownSecretKey)) {
				// With a typed key, the code is read from the own-key form instead, and a QR code
				// is built from that key so it can be saved if verification succeeds.
				otp = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(request.getParameter("otpUsingOwnSecretKey")));
				qrcodeUsingOwnSecretKey = MoTwoFactorUtility.generateQrCode(ownSecretKey, username, settings.getAppLabel("Bamboo"));
				flagToDifferentiateMethodOfRegistration = "registrationUsingOwnSecretKey";
			} else if(StringUtils.isNotBlank(MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(request.getParameter("otpUsingOwnSecretKey"))))) {
				// Own-key code given without a key: otp is emptied and the flag cleared, so the
				// number check below takes the else branch and reports the missing secret key.
				otp = "";
				statusOfSecretKey = false;
				LOGGER.debug("Clearing otp as no valid secret key found.");
				flagToDifferentiateMethodOfRegistration = "registrationUsingOwnSecretKey";
			}
			
			LOGGER.debug("\n selected option for registration = "+ flagToDifferentiateMethodOfRegistration);
			
			if(MoTwoFactorUtility.isValidNumberFormat(otp)) {
				LOGGER.debug("OTP is Valid");
				// Parsing happens only after the format check has accepted otp.
				Long otp_cast = Long.parseLong(otp);
				String secret, qrcode;

				// Own-key mode verifies against the typed key; the generated secret in the session
				// stays untouched unless this succeeds.
				if(StringUtils.equals(flagToDifferentiateMethodOfRegistration, "registrationUsingOwnSecretKey")) {
					secret = ownSecretKey;
					qrcode = qrcodeUsingOwnSecretKey;
				} else {
					qrcode = (String) session.getAttribute("2fa_qrcode");
					secret = (String) session.getAttribute("2fa_secret");
					secret = MoTwoFactorUtility.sanitizeText(secret);
				}

				MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
				Long time = moTwoFactorUtility.get_interval_time();
				is_otp_valid = false;

				// Any exception thrown by verification is printed and leaves is_otp_valid false,
				// so it is handled as a wrong code.
				try {
					is_otp_valid = moTwoFactorUtility.code_verification(secret,otp_cast,time);
					LOGGER.debug("IS OTP VALID After 2fa : " + is_otp_valid);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (is_otp_valid) {
					LOGGER.debug("OTP validated Successfully...");

					if(StringUtils.equals(flagToDifferentiateMethodOfRegistration, "registrationUsingOwnSecretKey")) {
						// On success the typed key and its QR code replace the generated ones in
						// the session, so later steps see the secret that was actually registered.
						session.setAttribute("2fa_secret", secret);
						session.setAttribute("2fa_qrcode", qrcode);
					}

					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Mobile Authenticator");
					LOGGER.debug("OTP validated Successfully...");
					// The user's settings are loaded, updated with the new method and secret, and
					// saved by one of the two setUserSettings calls below before any redirect.
					twoFactorUserClass = settings.getUserSettings(username);
					twoFactorUserClass.setConfigured2FAMethodsByUser("GoogleAuthenticator");
					twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");
					// The secret is stored encrypted with the user's salt. For example, secret
					// "ABC" with salt "xyz" encrypts "ABCxyz" with the configured key.
					pluginHandler.setEncryptedTotpSecret(twoFactorUserClass, secret);
					// With backup enabled, settings are saved and the user is sent to backup
					// registration without marking the session verified or adding them to the
					// configured list; a blank URL falls through to normal completion.
					if(BooleanUtils.toBoolean(settings.getEnableBackupMethod())) {
						LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
						settings.setUserSettings(username, twoFactorUserClass);
						String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
						if(StringUtils.isNotBlank(url)) {
							response.sendRedirect(url);
							return;
						}
					}

					LOGGER.debug("2FA is Configured successfully");
					// Marks second-factor verification done for this session and ends the running
					// flow.
					session.setAttribute("2fa_verification", true);
					session.removeAttribute("executing_2fa_flow");
					if(settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
						session.setAttribute("2fa_show_remaining_methods", true);
					}
					// The user is added to the configured list and settings saved before the
					// handler chooses the redirect target.
					settings.addTo2FAConfiguredUsersList(username);
					settings.setUserSettings(username, twoFactorUserClass);
					pluginHandler.redirectToValidUrl(request, response);
					return;
				} else {
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"2FA Configuration Failed", "Mobile Authenticator");
					// Same message for a wrong code and a failed verification, since both leave
					// is_otp_valid false.
					errorMessage.add("Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
				}
			} else {
				LOGGER.debug("OTP is Not valid");
				// Distinguishes the empty-key case from a code that failed the number format
				// check.
				if(!statusOfSecretKey){
					errorMessage.add("Please enter a valid Secret Key");
					LOGGER.debug("No valid secret key entered.");
				} else {
					errorMessage.add("Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
					LOGGER.debug("OTP is Not valid");
				}
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Mobile Authenticator");
				LOGGER.debug("OTP is Not valid");
			}
			// Only failures reach here, because every success path returns after redirecting.
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			Map<String, Object> context = new HashMap<>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			// The supported-apps popup is shown only on the first GET, never after a failed
			// attempt.
			context.put("shouldShowSupportedApps", Boolean.FALSE);
			context.put("errorMessage", errorMessage);
			// Values come from the session, so after a failed own-key attempt the page still shows
			// the generated secret, not the typed one.
			context.put("qrcode", session.getAttribute("2fa_qrcode"));
			context.put("secretKey", session.getAttribute("2fa_secret"));
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("contextpath", pluginConfiguration.getBaseUrl());
			context.put("req", request);
			context.put("shareSecretKey", settings.getEnableShareSecretKey());
			context.put("flagToDifferentiateMethodOfRegistration", flagToDifferentiateMethodOfRegistration);

			String template = pluginSettings.getConfigureGoogleAuthenticatorTemplate();
			if(StringUtils.isNotBlank(template)) {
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


	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Replacing a collaborator here affects every later request, since the servlet instance is
	 * shared.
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
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}

}
