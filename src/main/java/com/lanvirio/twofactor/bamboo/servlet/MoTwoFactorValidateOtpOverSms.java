/*
 * Serves the second-factor page on which a logged-in Bamboo user enters a one-time code sent by
 * SMS. doGet checks that the user may be at this stage, sends a code when the session holds none,
 * and renders the form. doPost either resends a code or checks the one entered, either remotely
 * against the session's txId or against the code and expiry stored in the session. Success clears
 * the session OTP attributes, may record a remembered device, marks the session as verified and
 * redirects. Failure writes an audit entry and may lock the user out; otherwise both handlers fill
 * the same template context and render a configured template or the bundled one.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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
 * Collaborators arrive through the constructor; all but the renderer can be replaced later through
 * the setters.
 */
public class MoTwoFactorValidateOtpOverSms extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateOtpOverSms.class);
	
    /**
     * Bundled Velocity template, used only when the plugin settings return a blank custom
     * template.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_otpoversms.vm";

    private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorValidateOtpOverSms(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler,
			MoTwoFactorBambooPluginSettings  pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorValidateOtpOverSms doGet called");
		String username = pluginConfiguration.getCurrentLoggedInUser();

		// The stage name "Validate_OtpOverSms" must be accepted for this user, and a blank
		// username (nobody logged in) fails the check too; either failure leads to
		// redirectToValidUrl instead of a page.
		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverSms")) {

			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			// A blank full name falls back to the login name, so the greeting is never empty.
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("baseUrl", pluginConfiguration.getBaseUrl());

			MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
			LOGGER.debug("User Details for : " + username + " is :" + twoFactorUserSettings);

			String countryCode = twoFactorUserSettings.getCountryCode();
			String mobileNumber = twoFactorUserSettings.getMobileNumber();

			// The remember-me checkbox is offered only when the admin enabled it and the browser
			// is not detected as Internet Explorer.
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));

			context.put("enableRememberMeDevice", enableRememberMeDevice);

			List<String> errorMessage = new ArrayList<String>();
			// sending otp over SMS if not send already
			HttpSession session = request.getSession();

			// A code is sent here only when the session has no "otp_code" attribute; explicit
			// resends go through doPost with resendOtpLinkClicked.
			if(session.getAttribute("otp_code") == null)
			{
				try
				{
					// A missing gateway or an exception during sending does not abort the request:
					// the page still renders, with an error message in the list.
					if(BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured()))
					{
						pluginHandler.sendOtpOnSms(request, pluginConfiguration.getBambooUser(username), countryCode, mobileNumber);
					}
					else
					{
						errorMessage.add("Issue with sending SMS on mobile. SMS gateway is not Configured. Please contact the administrator.");
					}
				}catch(Exception e)
				{
					errorMessage.add("Issue with sending SMS on mobile. Please contact the administrator.");
					LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
				}
			}
			context.put("errorMessage", errorMessage);
			context.put("successMessage", "");

			context.put("countryCode", countryCode);
			context.put("mobileNumber", mobileNumber);

			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			// Removing "OtpOverSms" leaves only the other methods, so the link appears only if an
			// alternative exists; for example [OtpOverSms, GoogleAuthenticator] leaves one entry
			// and shows the link, while [OtpOverSms] leaves none.
			configuredMethodList.removeAll(Collections.singleton("OtpOverSms"));

			//SET VALIDATE 2FA METHOD LIST
			Boolean shouldShowLinkToListMethod = FALSE;

			if(configuredMethodList.size() >= 1)
			{
				shouldShowLinkToListMethod = TRUE;
				context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod",shouldShowLinkToListMethod);

			// A non-blank custom template is rendered from its text with renderFragment and
			// written directly, and the return skips the bundled template.
			String template = pluginSettings.getValidateOtpOverSmsTemplate();
			if(StringUtils.isNotBlank(template))
			{
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;
			}

			response.setContentType("text/html;charset=utf-8");
			renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorValidateOtpOverSms doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();

		// The same per-stage URL check as in doGet.
		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverSms")) {
			LOGGER.debug("User is valid user");

			ArrayList<String> errorMessage = new ArrayList<>();
			String successMessage = "";

			MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
			LOGGER.debug("User Details for : " + username + " is :" + twoFactorUserSettings);

			String countryCode = twoFactorUserSettings.getCountryCode();
			String mobileNumber = twoFactorUserSettings.getMobileNumber();

			// BooleanUtils.toBoolean accepts values such as "true", "on" or "yes"; a missing
			// parameter is false and leads to OTP checking.
			if(BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {

				LOGGER.debug("Resend OTP link clicked");
				try
				{
					if(BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured()))
					{
						pluginHandler.sendOtpOnSms(request, pluginConfiguration.getBambooUser(username), countryCode, mobileNumber);
						// The success message appears on the page rendered at the end of this
						// method, since no redirect follows a resend.
						successMessage = "Successfully resend the OTP to your mobile.";
					}
					else
					{
						errorMessage.add("Issue with sending OTP on Mobile. SMS Gateway is not Configured. Please contact the administrator.");
					}
				}catch(Exception e)
				{
					errorMessage.add("Issue with sending OTP on Mobile. Please contact the admin");
					LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
				}
			}
			else
			{
				LOGGER.debug("Checking OTP validation");
				// trimToEmpty turns a missing parameter into "" and strips surrounding spaces
				// before the format check.
				String otp = StringUtils.trimToEmpty(request.getParameter("otpCode"));

				// Input that fails the number-format check is never compared; it goes to the else
				// branch further down, which logs a failure and counts toward lockout exactly like
				// a wrong code.
				if(MoTwoFactorUtility.isValidNumberFormat(otp))
				{
					LOGGER.debug("OTP format is valid");
					HttpSession session = request.getSession(true);

					Boolean isValid = FALSE;
					// With the "lanviRio Gateway" the code is checked remotely against the
					// session's txId. Otherwise it is compared with the code and expiry stored in
					// the session.
					if(StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway"))
					{
						String txId = (String) session.getAttribute("txId");
						txId = MoTwoFactorUtility.sanitizeText(txId);
						LOGGER.debug("txId: " + txId);

						try
						{
							// An exception leaves isValid at FALSE, so a gateway error is treated
							// as a wrong code.
							isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp, txId);
						}catch (Exception e)
						{
							LOGGER.error("Error occurred while validating OTP via lanviRio Gateway" + e);
						}

						if(!isValid)
						{
							errorMessage.add("Invalid OTP Entered.");
						}
					}
					else
					{
						String storedOtpCode = (String)session.getAttribute("otp_code");
						storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);

						// The expiry is read only after the codes match, so a wrong code that has
						// also expired reports "Invalid OTP Entered" rather than the time message.
						if(StringUtils.equalsIgnoreCase(otp,storedOtpCode))
						{
							long currentTimeInMili = System.currentTimeMillis();
							// The stored expiry is epoch milliseconds; with expiry 1000 and now
							// 1001, the code matches but is rejected as expired.
							long storedOtpExpiryTime = (Long) session.getAttribute("otp_expiry_time");

							if(currentTimeInMili < storedOtpExpiryTime)
							{
								isValid = TRUE;
							}else {
								isValid = FALSE;
								errorMessage.add("OTP is Valid. But Time Expired.");
							}
						}else {
							isValid = FALSE;
							errorMessage.add("Invalid OTP Entered");
						}
					}

					if(isValid)
					{
						LOGGER.debug("OTP validated Successfully...");
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "OTP Over SMS");
						// Removing every OTP attribute stops the same code from being accepted
						// again and lets a later doGet send a fresh one.
						session.removeAttribute("otp_code");
						session.removeAttribute("txId");
						session.removeAttribute("otp_expiry_time");
						session.removeAttribute("last_otp_sent_time");
						session.removeAttribute("countryCode");
						session.removeAttribute("mobileNumber");
						// save the deviceIdDetails
						MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
						// parseBoolean is true only for "true" in any letter case; an absent
						// checkbox gives false and no device is stored.
						Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));

						if(BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
							//save the details
							String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
							LOGGER.debug("Current Device Details : " + deviceDetails);
							List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
							if(StringUtils.isNotBlank(deviceDetails)){
								LOGGER.debug("Device details is not a blank");
								LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

								// The remember-me expiry is now plus the configured number of
								// days; with 30 days it is the epoch milliseconds 30 days ahead,
								// stored after the device details and a "=====" separator.
								int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
								Calendar calendar = Calendar.getInstance();
								calendar.add(Calendar.DATE, rememberDeviceDuration);
								Date date = calendar.getTime();
								long newTimeInMili = date.getTime();

								Boolean containsDeviceInList = FALSE;
								// Only the first stored entry that contains the current device
								// details (ignoring case) gets a new expiry; the break leaves
								// later matches untouched.
								for (int i = 0; i < rememberMeDeviceDetails.size(); i++){
									String device = rememberMeDeviceDetails.get(i);
									if(StringUtils.containsIgnoreCase(device, deviceDetails)){
										LOGGER.debug("Changing device details time : " + newTimeInMili);
										containsDeviceInList = TRUE;
										rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili)); //set the updated  time
										break;
									}
								}
								if(!BooleanUtils.toBoolean(containsDeviceInList)){
									// A new device is added only if its details split on "||" into
									// more than two parts; "a||b||c" gives 3 parts and is stored,
									// "a||b" gives 2 and is only logged.
									if(deviceDetails.split("\\|\\|").length > 2) {
										LOGGER.debug("Adding device details with time : " + newTimeInMili);
										rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili)); //set the updated  time
									}
									else {
										LOGGER.debug("Invalid Device Details : " + deviceDetails);
									}
								}
								twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
								LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
								// The user settings are written back whenever device details are
								// non-blank, even when the list did not change.
								settings.setUserSettings(username, twoFactorUserClass);
							}
						}
						// now the validation is given
						session.setAttribute("2fa_verification", true);
						session.removeAttribute("executing_2fa_flow");
						settings.addTo2FAConfiguredUsersList(username);
						// set the cookie
						pluginHandler.validateCookie(request, response);
						pluginHandler.redirectToValidUrl(request, response);
						return;
					} else
					{
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over SMS");
						// handling brute force here
						if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username)))
						{
							pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over SMS");
							LOGGER.debug("User has exceeded number of invalid attempts");
							pluginHandler.performBruteForceUserLockAction(username, request, response);
							pluginHandler.performUserLogout(username, response);
							return;
						}
						// This message is added alongside any more specific one above, so a wrong
						// code shows two errors on the page.
						errorMessage.add("Invalid OTP. Please add valid one.");
						LOGGER.debug("Invalid OTP. Please add valid one.");
					}
				}
				else
				{
					// Badly formatted input follows the same audit and lockout path as a wrong
					// code.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over SMS");
					// handling brute force here
					if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username)))
					{
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over SMS");
						LOGGER.debug("User has exceeded number of invalid attempts");
						pluginHandler.performBruteForceUserLockAction(username, request, response);
						pluginHandler.performUserLogout(username, response);
						return;
					}
					errorMessage.add("Invalid OTP. Please add valid one.");
					LOGGER.debug("Invalid OTP. Please add valid one.");
				}
			}

			// The page is rebuilt here for every outcome that did not redirect or lock out: a
			// resend, a wrong code or bad input. Unlike doGet, this path never sends a code
			// automatically.
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", errorMessage);
			context.put("successMessage", successMessage);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("baseUrl", pluginConfiguration.getBaseUrl());

			// Recomputed on every post, so the checkbox state follows the current settings and
			// browser.
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
			context.put("enableRememberMeDevice", enableRememberMeDevice);

			context.put("countryCode", countryCode);
			context.put("mobileNumber", mobileNumber);

			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			configuredMethodList.removeAll(Collections.singleton("OtpOverSms"));

			//SET VALIDATE 2FA METHOD LIST
			Boolean shouldShowLinkToListMethod = FALSE;

			if(configuredMethodList.size() >= 1)
			{
				shouldShowLinkToListMethod = TRUE;
				context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod",shouldShowLinkToListMethod);

			// Same template choice as in doGet: a non-blank custom template wins over
			// VALIDATE_VM_PATH.
			String template = pluginSettings.getValidateOtpOverSmsTemplate();
			if(StringUtils.isNotBlank(template))
			{
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;
			}

			response.setContentType("text/html;charset=utf-8");
			renderer.render(VALIDATE_VM_PATH, context, response.getWriter());

		}else
		{
			pluginHandler.redirectToValidUrl(request, response);
		}
	}
	/**
	 * StringUtils.indexOfIgnoreCase returns -1 for a null header, so no user agent counts as not
	 * IE, and a match at position 0 also does not count. A typical IE 11 agent such as
	 * "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)" finds "Trident/" at a positive index.
	 */
	private Boolean isInternetExplorer(HttpServletRequest request) 
	{
		String userAgent = request.getHeader("user-agent");
		if(StringUtils.indexOfIgnoreCase(userAgent,"MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent,"Trident/") > 0)
		{
			LOGGER.debug("Browser is IE");
			return TRUE;
		}
		return FALSE;
	}

	/**
	 * Plain accessors for the injected collaborators; the setters swap the instance used by later
	 * requests.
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

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}

}
