/*
 * Serves the page on which a logged-in user sets up their own second-factor methods, or redirects
 * to the base URL instead. doGet renders only when the license is defined and is not an evaluation
 * or subscription license, a user is logged in, and the session is not in the middle of the 2FA
 * flow. It first calls initializeQrCode, which leaves a TOTP secret and its QR code in the session
 * under "2fa_secret" and "2fa_qrcode" and creates a user salt and instance encryption key if
 * either is missing. It then builds a context map from the global settings, the backup-method
 * settings and the user's configured methods, and renders the Velocity template with it.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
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

/**
 * MoTwoFactorConfigure2FAByUser class sets up the Vm variables and passes to 
 * configure2fabyuser.vm file to generate the UI on browser.
 *This servlet is used to render configure2fabyuser.vm page.
 */
public class MoTwoFactorConfigure2FAByUser extends HttpServlet {
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorConfigure2FAByUser.class);
	private static final String CONFIGURE_2FA_BY_USER_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/configure2fabyuser.vm";
	private final TemplateRenderer renderer;
	private UserManager userManager;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private BambooPermissionManager bambooPermissionManager;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorCommonPluginSettings settings;

	public MoTwoFactorConfigure2FAByUser(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
			UserManager userManager, MoTwoFactorPluginConfiguration pluginConfiguration,
			BambooPermissionManager bambooPermissionManager, MoTwoFactorPluginHandler pluginHandler) {
		this.renderer = renderer;
		this.settings = settings;
		this.userManager = userManager;
		this.pluginConfiguration = pluginConfiguration;
		this.bambooPermissionManager = bambooPermissionManager;
		this.pluginHandler = pluginHandler;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorConfigure2FAByUser doGet called");
		// A blank result means nobody is logged in, and the request falls through to the redirect
		// below.
		String username = pluginConfiguration.getCurrentLoggedInUser();

		// BooleanUtils.toBoolean treats a null as false, so an undefined license, or an evaluation
		// or subscription license, takes the else branch and redirects; for example, defined=true
		// with evaluation=true redirects.
		if (BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) {
			if (StringUtils.isNotBlank(username) && canAccessPage(request)) {

				UserProfile userProfile = pluginConfiguration.getBambooUser();
				// The rest of doGet assumes this returns a settings object for the user even
				// before any method is configured.
				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				List<String> methodsConfiguredByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();
				// This must run before the session read below: on a first visit it is what stores
				// "2fa_secret", so without it secretKey would be null.
				initializeQrCode(request, twoFactorUserClass);
				// This session secret is what the page shows when Google Authenticator is not yet
				// configured, matching the QR code just generated from the same value.
				String secretKey = MoTwoFactorUtility.sanitizeText((String) request.getSession().getAttribute("2fa_secret"));
				HashMap<String, Object> context = new HashMap<String, Object>();
				context.put("username", username);

				context.put("enableTwoFactor", BooleanUtils.toBoolean(settings.getEnableTwoFactor()));
				context.put("qrcode", request.getSession().getAttribute("2fa_qrcode"));
				context.put("shareSecretKey", settings.getEnableShareSecretKey());
				
				// Once Google Authenticator is configured, the stored secret replaces the session
				// one, so the page shows the key already in use rather than a new one.
				if (methodsConfiguredByUser.contains("GoogleAuthenticator")) {
					String encryptedSecret = twoFactorUserClass.getTotpSecret();
					String userSalt = twoFactorUserClass.getUserSalt();
					String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, settings.getEncryptionKey());
					// The stored value is decrypted with the instance key and then has every
					// occurrence of the user's salt removed; for example, a decrypted "ABCDxyz"
					// with salt "xyz" yields "ABCD".
					secretKey = decryptedString.replaceAll(userSalt, "");
					LOGGER.debug("Displayed secret key");
				}
				context.put("secretKey", secretKey);
				
				// boolean value set for configured method
				context.put("googleAuthenticatorConfigured",
						methodsConfiguredByUser.contains("GoogleAuthenticator"));
				context.put("otpOverEmailConfigured", methodsConfiguredByUser.contains("OtpOverEmail"));
				context.put("otpOverSmsConfigured", methodsConfiguredByUser.contains("OtpOverSms"));
				context.put("securityQuestionConfigured", methodsConfiguredByUser.contains("SecurityQuestion"));
				context.put("webAuthnConfigured", methodsConfiguredByUser.contains("WebAuthn"));
				context.put("backupCodeConfigured", methodsConfiguredByUser.contains("BackupCode"));
				context.put("u2fHardwareTokenConfigured", methodsConfiguredByUser.contains("YubikeyHardwareTokenAsU2F"));
				// True whenever "https" appears anywhere in the base URL; a null base URL gives
				// false.
				context.put("isSslSetup", StringUtils.contains(pluginConfiguration.getBaseUrl(), "https"));
				context.put("duoPushNotificationConfigured", methodsConfiguredByUser.contains("DuoPushNotification"));

				// webauthn configuration
				context.put("attestationType", settings.getAttestationType());
				context.put("authenticatorType", settings.getAuthenticatorType());
				context.put("userVerification", settings.getUserVerification());
				context.put("residentKey", settings.getResidentKey());
				
				// enabled available methods for the user
				List<String> methodForUserList = settings.get2FAMethodForUserList();
				List<String> backupMethodForUser = settings.getBackupMethodForUserList();

				// googleAuthenticatorView
				Boolean shouldShowGoogleAuthenticator = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("GoogleAuthenticator"))
						|| methodsConfiguredByUser.contains("GoogleAuthenticator");
				context.put("shouldShowGoogleAuthenticator", shouldShowGoogleAuthenticator);
				
				//DuoPushNotificationPreAuth
				
				Boolean shouldShowDuoPushNotification = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("DuoPushNotification"))
						|| methodsConfiguredByUser.contains("DuoPushNotification");
				context.put("shouldShowDuoPushNotification", shouldShowDuoPushNotification);
				
				context.put("duoPushNotificationSettingsConfigured", pluginHandler.isDuoPushNotificationSettingsConfigured());

				// Stays empty when Duo settings are missing, which the template receives as-is.
				String duoPushNotificationEnrollPortalUrl = "";
				JsonObject jsonObject;
				if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
					LOGGER.debug("Duo Settings Configured");
					jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);
					// A preauth result of "enroll" (any case) gives the portal URL the user must
					// visit; any other result is recorded as the marker "ENROLLED".
					if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
						duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
					} else {
						duoPushNotificationEnrollPortalUrl = "ENROLLED";
					}
				}

				context.put("duoPushNotificationEnrollPortalUrl", duoPushNotificationEnrollPortalUrl);

				// webAuthnView
				Boolean shouldShowWebAuthn = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("WebAuthn"))
						|| methodsConfiguredByUser.contains("WebAuthn");
				context.put("shouldShowWebAuthn", shouldShowWebAuthn);

				// u2fHardwareTokenView
				Boolean shouldShowU2FHardwareToken = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("YubikeyHardwareTokenAsU2F"))
						|| methodsConfiguredByUser.contains("YubikeyHardwareTokenAsU2F");
				context.put("shouldShowU2FHardwareToken", shouldShowU2FHardwareToken);

				// otpOverEmailView
				Boolean shouldShowOtpOverEmail = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("OtpOverEmail"))
						|| (BooleanUtils.toBoolean(settings.getEnableBackupMethod())
								&& backupMethodForUser.contains("OtpOverEmail"))
						|| methodsConfiguredByUser.contains("OtpOverEmail");

				context.put("shouldShowOtpOverEmail", shouldShowOtpOverEmail);
				context.put("smtpConfigured", pluginHandler.isSmtpConfigured());

				// otpOverSmsConfigured
				Boolean shouldShowOtpOverSms = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("OtpOverSms"))
						|| (BooleanUtils.toBoolean(settings.getEnableBackupMethod())
								&& backupMethodForUser.contains("OtpOverSms"))
						|| methodsConfiguredByUser.contains("OtpOverSms");
				context.put("shouldShowOtpOverSms", shouldShowOtpOverSms);
				context.put("smsGatewayConfigured", pluginHandler.isSmsGatewayConfigured());

				// securityQuestionView
				Boolean shouldShowSecurityQuestion = (BooleanUtils.toBoolean(settings.getEnableTwoFactor())
						&& methodForUserList.contains("SecurityQuestion"))
						|| (BooleanUtils.toBoolean(settings.getEnableBackupMethod())
								&& backupMethodForUser.contains("SecurityQuestion"))
						|| methodsConfiguredByUser.contains("SecurityQuestion");

				context.put("shouldShowSecurityQuestion", shouldShowSecurityQuestion);

				// backupCodeView
				Boolean shouldShowBackupCode = (BooleanUtils.toBoolean(settings.getEnableBackupMethod())
						&& backupMethodForUser.contains("BackupCode")) || methodsConfiguredByUser.contains("BackupCode");

				context.put("shouldShowBackupCode", shouldShowBackupCode);
				// The warning appears only when backup codes are shown but the user holds zero of
				// them.
				context.put("shouldShowBackupCodeWarning",
						shouldShowBackupCode && twoFactorUserClass.getBackupCodes().size() == 0);

				// configuredTwoFactorMethodView
				int totalConfiguredMethods = 0;
				if (BooleanUtils.toBoolean(shouldShowGoogleAuthenticator))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowOtpOverEmail))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowOtpOverSms))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowSecurityQuestion))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowBackupCode))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowU2FHardwareToken))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowWebAuthn))
					totalConfiguredMethods++;
				if (BooleanUtils.toBoolean(shouldShowDuoPushNotification))
					totalConfiguredMethods++;
				context.put("totalConfiguredMethods", totalConfiguredMethods);
				context.put("totalMethodsConfiguredByUser", methodsConfiguredByUser);
				// Labels for the built-in security questions, passed alongside the full question
				// list below.
				context.put("securityQuestionNumber", getSecurityQuestionNumber());
				context.put("downloadBackupCodeUrl", pluginConfiguration.getDownloadBackupCodeUrl());
				context.put("backupCodeConfigured", methodsConfiguredByUser.contains("BackupCode"));
				context.put("questionList", MoTwoFactorUtility.getQuestionList());
				// True only when the username is in the admin's list of users with 2FA enabled.
				context.put("is2faEnabled", settings.getEnable2FAForUsersList()
						.contains(username));
				context.put("userFullName", userProfile.getFullName());
				context.put("emailAddress", userProfile.getEmail());
				// rememberme
				context.put("rememberMeDeviceDetails", twoFactorUserClass.getRememberMeDeviceDetails());
				// The parsed map is added only when devices exist, so with none the template gets
				// the raw list but no "rememberMeDeviceDetailsMap" key.
				if (twoFactorUserClass.getRememberMeDeviceDetails().size() > 0) {
					Map<String, List<String>> rememberMeDeviceDetailsMap = generateRememberMeDeviceDetailsMap(
							twoFactorUserClass.getRememberMeDeviceDetails());
					context.put("rememberMeDeviceDetailsMap", rememberMeDeviceDetailsMap);
				}

				// configuredDefault2FAMethodView
				context.put("currentDefault2faMethod", twoFactorUserClass.getCurrent2FAMethod());
				context.put("allowToReconfigureMethod", settings.getAllowToReconfigureConfigured2faMethod());
				context.put("enableEnforceCurrentMethod", settings.getEnableEnforce2faMethodForUser());

				context.put("currentLoggedInUser", pluginConfiguration.getCurrentLoggedInUser());
				// Always true here, since this servlet renders only the end-user configuration
				// view.
				context.put("displayEndUserReconfigurationPage", true);
				context.put("contextpath", pluginConfiguration.getBaseUrl());
				context.put("currentIPAddress", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
				// The content type with its charset is set before getWriter so that the writer
				// encodes the rendered page as UTF-8.
				response.setContentType("text/html;charset=utf-8");
				renderer.render(CONFIGURE_2FA_BY_USER_VM_PATH, context, response.getWriter());
			} else {
				// Reached when no user is logged in or the session is mid-way through the 2FA
				// flow.
				response.sendRedirect(pluginConfiguration.getBaseUrl());
			}
		} else {
			// The license values are only logged for diagnosis; the redirect happens whatever they
			// are.
			LOGGER.debug("Is License Defined : " +settings.isLicenseDefined());
			LOGGER.debug("Is License Valid : " +settings.isLicenseValid());
			LOGGER.debug("Is Evaluation or Subscription license: "+settings.isEvaluationOrSubscriptionLicense());
			LOGGER.debug("Invalid License found");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	/**
	 * Returns false only when "executing_2fa_flow" holds Boolean.TRUE; a missing attribute is null
	 * and counts as false, so access is allowed. getSession creates a session if none exists.
	 */
	private boolean canAccessPage(HttpServletRequest req) {
		HttpSession session = req.getSession();
		if (BooleanUtils.toBoolean((Boolean) session.getAttribute("executing_2fa_flow"))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each entry is expected as "a||browser||os=====millis"; for "x||Chrome||Linux=====0" the
	 * value list is [Linux, Chrome, Date(0).toString()], formatted in the server's default time
	 * zone. An entry missing either separator, or with a non-numeric tail, throws and the
	 * exception leaves doGet.
	 */
	private Map<String, List<String>> generateRememberMeDeviceDetailsMap(List<String> rememberMeDeviceDetails) {

		// A TreeMap keyed by the raw entry string orders devices by that string, and identical
		// entries collapse into one.
		Map<String, List<String>> rememberMeDeviceDetailsMap = new TreeMap<>();
		LOGGER.debug("rememberMeDeviceDetails : "+rememberMeDeviceDetails);
		for (String deviceDetails : rememberMeDeviceDetails) {

			// The template reads this list by position: OS first, then browser, then expiry.
			List<String> mapValues = new LinkedList<>();
			String osName = deviceDetails.split("=====")[0].trim().split("\\|\\|")[2].trim();
			String browserName = deviceDetails.split("=====")[0].trim().split("\\|\\|")[1].trim();
			String expiryDate = new Date(Long.parseLong(deviceDetails.split("=====")[1].trim())).toString();
			mapValues.add(osName);
			mapValues.add(browserName);
			mapValues.add(expiryDate);

			rememberMeDeviceDetailsMap.put(deviceDetails, mapValues);

		}
		return rememberMeDeviceDetailsMap;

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

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	/**
	 * Reuses a non-blank session secret so the QR code stays the same across reloads; otherwise it
	 * stores a fresh key. A new key is generated on every call but discarded when a session secret
	 * exists.
	 */
	private void initializeQrCode(HttpServletRequest request, MoTwoFactorCommonUserSettings twoFactorUserClass) {
		String username = pluginConfiguration.getCurrentLoggedInUser();
		String secretKey = MoTwoFactorUtility.generateKey();
		HttpSession session = request.getSession();
		if (session.getAttribute("2fa_secret") != null
				&& !StringUtils.isBlank((String) session.getAttribute("2fa_secret"))) {
			secretKey = (String) session.getAttribute("2fa_secret");
			secretKey = MoTwoFactorUtility.sanitizeText(secretKey);
		} else {
			session.setAttribute("2fa_secret", secretKey);
		}
		// The QR code is rebuilt from the secret, username and app label on every call and
		// overwrites the session copy.
		String qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Bamboo"));
		session.setAttribute("2fa_qrcode", qrcode);

		// The per-user salt is created once, as 10 random characters, and persisted right away so
		// later encryption of the secret can use it.
		if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
			String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
			twoFactorUserClass.setUserSalt(userSpecific_salt_key);
			pluginConfiguration.setUserSettings(username, twoFactorUserClass);
		}
		String bambooInstanceKeyValue = settings.getEncryptionKey();
		// Likewise, the instance encryption key is created only when empty; doGet later decrypts
		// the configured secret with settings.getEncryptionKey.
		if (StringUtils.isEmpty(bambooInstanceKeyValue)) {
			String bamboo_instance_key = MoTwoFactorUtility.generateRandomString(10);
			pluginConfiguration.setEncryptionKey(bamboo_instance_key);

		}
	}
	
	/**
	 * Produces "Question 1" to "Question n", where n is the total question count minus the custom
	 * count; if those constants were 5 and 2, the list would be Question 1 to Question 3. A
	 * difference of zero or less gives an empty list.
	 */
	private List<String> getSecurityQuestionNumber() {
		int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT -
				MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
		List<String> securityQuestionNumber = new ArrayList<String>();
		for(int i=1;i<=securityQuestionCount;i ++){
			securityQuestionNumber.add("Question "+i);
		}
		return securityQuestionNumber;
	}

	public BambooPermissionManager getBambooPermissionManager() {
		return bambooPermissionManager;
	}

	public void setBambooPermissionManager(BambooPermissionManager bambooPermissionManager) {
		this.bambooPermissionManager = bambooPermissionManager;
	}
}
