/*
 * Runs the security-question step of two-factor login for the currently logged-in user. On GET it
 * checks that the user may be on this step. It then draws more than half of the user's stored
 * questions at random, stores the drawn set in the HTTP session, and renders the answer page. On
 * POST it checks the submitted question/answer pairs against that session set and the user's
 * stored hashed answers. On success it records the login, optionally remembers the device, marks
 * the session as verified and redirects; on failure it applies brute-force lockout or re-renders
 * the page with a new draw.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Validates the security question answers of the current user as second factor.
 * doGet() method renders template(validate_securityquestion.vm) with the questions to answer.
 * doPost() method validates the submitted answers.
 */
public class MoTwoFactorValidateSecurityQuestion extends HttpServlet {

	/**
	 * Shared by all instances; used only for debug tracing of the flow.
	 */
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateSecurityQuestion.class);
	/**
	 * Bundled Velocity template, used whenever no custom template text is configured in
	 * pluginSettings.
	 */
	private static final String VALIDATE_SECURITYQUESTION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_securityquestion.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorBambooPluginSettings pluginSettings;
	
	/**
	 * All five collaborators are supplied by the caller and held for every request; the setters
	 * below can replace all of them except the renderer.
	 */
	public MoTwoFactorValidateSecurityQuestion(TemplateRenderer renderer,
												MoTwoFactorCommonPluginSettings settings,
												MoTwoFactorPluginHandler pluginHandler,
												MoTwoFactorPluginConfiguration pluginConfiguration,
												MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer= renderer;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// renders template on GET request
		LOGGER.debug("MoTwoFactorValidateSecurityQuestion doGet called");

		// retrieve current logged in user
		String username = this.pluginConfiguration.getCurrentLoggedInUser();

		// if username is empty or flow is invalid, redirect user to base url
		if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, this.settings,
				"Validate_SecurityQuestion")) {

			// get user profile with username
			UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);

			// The full name is only for display; a blank name falls back to the login name so the
			// page always greets someone.
			String displayName = userProfile.getFullName();

			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			// The user settings object is read once and feeds both the question draw and the list
			// of other configured methods.
			MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
			List<String> errorMessage = new ArrayList<>();

			// prepopulate data to html template
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("errorMessage", errorMessage);
			// This call also overwrites the session attribute that doPost later checks, so every
			// page load invalidates the previous draw.
			context.put("questionsListForUser", getSecurityQuestionForUsers(request.getSession(), username, twoFactorUserClass));
			context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			
			// verify if remember me device is enabled or not
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice())
					&& !BooleanUtils.toBoolean(isInternetExplorer(request));
			// The remember-me option is offered only when enabled globally and the user agent does
			// not look like Internet Explorer.
			context.put("enableRememberMeDevice", enableRememberMeDevice);
			context.put("contextpath", this.pluginConfiguration.getBaseUrl());
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			// SecurityQuestion is dropped so the count reflects only the other methods; for
			// example, a user with SecurityQuestion and one other method gets size 1 and sees the
			// link.
			configuredMethodList.removeAll(Collections.singleton("SecurityQuestion"));

			Boolean shouldShowLinkToListMethod = Boolean.FALSE;

			if (configuredMethodList.size() >= 1) {
				shouldShowLinkToListMethod = Boolean.TRUE;
				context.put("validate2faMethodListUrl",
						(this.pluginConfiguration.getBaseUrl()
								.concat("/plugins/servlet/twofactor/validate_2famethodlist")));
			}

			context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
			
			// A non-blank template string from pluginSettings is rendered as fragment text itself,
			// not as a path; otherwise the bundled file at VALIDATE_SECURITYQUESTION_VM_PATH is
			// used.
			String template = this.pluginSettings
					.getValidateSecurityQuestionTemplate();
			 if(StringUtils.isNotBlank(template)) {
			 	String result = this.renderer.renderFragment(template, context);
			 	response.setContentType("text/html;charset=utf-8");
			 	response.getWriter().write(result);
			 }
			 else{
				// render security question template to ui
				 response.setContentType("text/html;charset=utf-8");
				 this.renderer.render(VALIDATE_SECURITYQUESTION_VM_PATH, context, response.getWriter());
			 }
			 
		} else {
			// redirect user
			response.sendRedirect(this.pluginConfiguration.getBaseUrl());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorValidateSecurityQuestion doPost called");
		// A blank user means no login session, so the request is redirected to the base URL
		// without any check or audit entry.
		String username = this.pluginConfiguration.getCurrentLoggedInUser();

		if (StringUtils.isNotBlank(username)) {

			MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
			List<String> errorMessage = new ArrayList<String>();

			// The number of pairs read comes from a plugin-wide constant, halved with integer
			// division plus one, not from the size of the drawn set in the session.
			int securityQuestionCountToBeAsk = (MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT / 2)
					+ 1;

			// Keys are the question texts, and values are stored hashes of the answers.
			Map<String, String> securityQuestionAnswer = twoFactorUserClass.getSecurityQuestionAnswer();
			// The list saved by getSecurityQuestionForUsers during the last render; it is null if
			// no page was rendered in this session.
			List<String> askedQuestions = (List<String>) request.getSession().getAttribute("security_questions_to_ask");
			// Tracks question texts already accepted in this request so that the same question
			// cannot satisfy two slots.
			Set<String> answeredQuestions = new HashSet<String>();

			for (int i = 0; i < securityQuestionCountToBeAsk; i++) {
				// A missing question_i or answer_i is read as empty, so it fails like a wrong answer.
				String key = StringUtils.trimToEmpty(request.getParameter("question_" + i));
				// Both copies start from the same trimmed input. One is lowercased before hashing
				// and the other is hashed as typed, so a stored hash of either form can match.
				String value = StringUtils.trimToEmpty(request.getParameter("answer_" + i));
				String valueAsItIs = StringUtils.trimToEmpty(request.getParameter("answer_" + i));

				// The first failing pair ends the loop, so errorMessage holds at most one entry.
				if (StringUtils.isBlank(value)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}

				try {
					// If the algorithm is unavailable, the exception is only printed and value and
					// valueAsItIs keep their unhashed text for the comparison below.
					value = MoTwoFactorUtility.hashString(value.toLowerCase());
					valueAsItIs = MoTwoFactorUtility.hashString(valueAsItIs);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				LOGGER.debug("hash Custom Question Value computed");

				// The submitted question text must be one of this user's stored questions that
				// were drawn for the page. Otherwise the request fails.
				if (!securityQuestionAnswer.containsKey(key) || askedQuestions == null || !askedQuestions.contains(key)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}

				// Set.add returns false for a repeat, so submitting one question in two slots
				// fails even if its answer is right.
				if (!answeredQuestions.add(key)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}

				// The comparison ignores case on the hash strings, and a match of either hashed
				// form is enough.
				if (!StringUtils.equalsIgnoreCase(value, securityQuestionAnswer.get(key))
						&& !StringUtils.equalsIgnoreCase(valueAsItIs, securityQuestionAnswer.get(key))) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}
			}

			// An empty list means every required pair passed. The marker text added here is not
			// rendered, because this branch ends in a redirect.
			if (errorMessage.size() == 0) {
				errorMessage.add("Valid Mapping Found");
				this.pluginHandler.storeAuditLogs(username,
						MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
						"Login Successful",
						"Security Question");

				// add remember me device details
				Boolean rememberMeOnThisDevice = Boolean
						.parseBoolean(request.getParameter("rememberMeOnThisDevice"));

				// Boolean.parseBoolean is true only for the text "true" in any case; a missing
				// checkbox parameter therefore skips remembering.
				if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
					String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);

					LOGGER.debug("Current Device Details : " + deviceDetails);

					List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();

					if (StringUtils.isNotBlank(deviceDetails)) {

						LOGGER.debug("Device details is not a blank");
						LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
						
						// Add remember me device duration
						int rememberDeviceDuration = this.settings
								.getRememberMeDeviceDuration();
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
						Date date = calendar.getTime();
						long newTimeInMili = date.getTime();

						String[] deviceDetailsArray;

						Boolean containsDeviceInList = Boolean.FALSE;

						for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
							String device = rememberMeDeviceDetails.get(i);
							
							// An existing entry matches when it contains the current details text,
							// ignoring case. Only its expiry suffix is refreshed, and only the
							// first match is changed.
							if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
								LOGGER.debug("Changing device details time : " + newTimeInMili);
								containsDeviceInList = Boolean.TRUE;
								rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
								break;
							}
						}

						if (!BooleanUtils.toBoolean(containsDeviceInList)) {
							// A new device is stored only if its details split on "||" into more
							// than two parts; for example, "a||b||c" gives 3 parts and is added,
							// while "a||b" is only logged.
							deviceDetailsArray = deviceDetails.split("\\|\\|");
							if (deviceDetailsArray.length > 2) {
								LOGGER.debug("Adding device details with time : " + newTimeInMili);
								rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
							} else {
								LOGGER.debug("Invalid Device Details : " + deviceDetails);
							}
						}

						// Stored entries take the form details=====expiryMillis.
						twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
						LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
					}
				}
				
				HttpSession session = request.getSession();
            	// Setting the verified flag and clearing the in-flow flag together end the
            	// two-factor step for this session.
            	session.setAttribute("2fa_verification", true);
            	session.removeAttribute("executing_2fa_flow");

				// User settings, including any remember-me change, are saved before the cookie
				// check and redirect run.
				this.settings.addTo2FAConfiguredUsersList(username);
				this.settings.setUserSettings(username, twoFactorUserClass);
				this.pluginHandler.validateCookie(request, response);
				this.pluginHandler.redirectToValidUrl(request, response);
			} else {

				// Every failed attempt is audited before the lockout rules are applied.
				this.pluginHandler.storeAuditLogs(username,
						MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
						"Login Failed",
						"Security Question");

				// perform brute force lock action
				if (!BooleanUtils.toBoolean(
						this.pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
					if (BooleanUtils
							.toBoolean(this.pluginHandler.shouldLockedOutUser(username))) {
						LOGGER.debug("User has exceeded number of invalid attempts");
						this.pluginHandler.storeAuditLogs(username,
								MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
								"Temporarily Locked",
								"Security Question");
						this.pluginHandler.performBruteForceUserLockAction(username, request, response);
						this.pluginHandler.performUserLogout(username, response);
						return;
					}
				}

				UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
				String displayName = userProfile.getFullName();
				if (StringUtils.isBlank(displayName)) {
					displayName = username;
				}

				// prepopulate data to html template
		        HashMap<String, Object> context = new HashMap<String, Object>();
		        context.put("username", displayName);
		        context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
		        context.put("errorMessage", errorMessage);
				// Re-rendering draws a new random set and replaces the session list, so a retry
				// must answer the newly shown questions.
				context.put("questionsListForUser", getSecurityQuestionForUsers(request.getSession(), username, twoFactorUserClass));
				context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
				
		        // verify if remember me device is enabled or not
				Boolean enableRememberMeDevice = BooleanUtils
						.toBoolean(this.settings.getEnableRememberMeDevice())
						&& !BooleanUtils.toBoolean(isInternetExplorer(request));
				context.put("enableRememberMeDevice", enableRememberMeDevice);
				context.put("contextpath", this.pluginConfiguration.getBaseUrl());
				List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
				configuredMethodList.removeAll(Collections.singleton("SecurityQuestion"));
				
				Boolean shouldShowLinkToListMethod = Boolean.FALSE;

				if (configuredMethodList.size() >= 1) {
					shouldShowLinkToListMethod = Boolean.TRUE;
					context.put("validate2faMethodListUrl", (this.pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/validate_2famethodlist")));
				}

				context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
				
				String template = this.pluginSettings
						.getValidateSecurityQuestionTemplate();
				 if(StringUtils.isNotBlank(template)) {
				 	String result = this.renderer.renderFragment(template, context);
				 	response.setContentType("text/html;charset=utf-8");
				 	response.getWriter().write(result);
				 }
				 else{
					// render security question template to ui
					 response.setContentType("text/html;charset=utf-8");
					 this.renderer.render(VALIDATE_SECURITYQUESTION_VM_PATH, context, response.getWriter());
				 }
			}
		} else {
			// redirect user
			response.sendRedirect(this.pluginConfiguration.getBaseUrl());
		}

	}

	/**
	 * Returns Boolean.TRUE when "MSIE" or "Trident/" occurs past the first character of the
	 * User-Agent header. With no header, StringUtils returns -1 and the result is FALSE.
	 */
	private Boolean isInternetExplorer(HttpServletRequest request) {
		// Check IE Browser start
		String userAgent = request.getHeader("user-agent");

		if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0
				|| StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
			LOGGER.debug("Browser is IE");
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
		// Check IE Browser End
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

	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
	
	/**
	 * Draws distinct random questions from the user's stored set and saves them in the session
	 * under security_questions_to_ask for doPost to check. It returns the same list for the
	 * template, which is empty when the user has no stored questions.
	 */
	private List<String> getSecurityQuestionForUsers(HttpSession session, String username, MoTwoFactorCommonUserSettings twoFactorUserClass) {
		Map<String, String> securityQuestionAnswer = twoFactorUserClass.getSecurityQuestionAnswer();

		LOGGER.debug("Security Questions for user " + username + " : " + securityQuestionAnswer.keySet());
		
		List<String> questionsListForUser = new ArrayList<>();

		for (String question : securityQuestionAnswer.keySet()) {
			questionsListForUser.add(question);
		}

		LOGGER.debug("Security Question configured by user : " + questionsListForUser);
		
		List<String> securityQuestionToAsk = new ArrayList<>();

		if (questionsListForUser.size() > 0) {

			// ask more than half of the configured questions
			Integer numberOfQuestionToAsk = (questionsListForUser.size() / 2) + 1;

			// Repeated random picks are skipped until the required count of distinct questions is
			// collected, so the order is random and the number of iterations varies.
			do {
				String question = getRandomElement(questionsListForUser);

				LOGGER.debug("Security Question : " + question);

				if (!securityQuestionToAsk.contains(question)) {
					securityQuestionToAsk.add(question);
				}
			} while (securityQuestionToAsk.size() != numberOfQuestionToAsk);
		}

		LOGGER.debug("questionsListForUser : " + securityQuestionToAsk);
		// kept so that the answers are checked against the questions drawn here
		session.setAttribute("security_questions_to_ask", securityQuestionToAsk);
		return securityQuestionToAsk;
	}

	/**
	 * Math.random() is in [0, 1), so the scaled and truncated index always lies from 0 to size
	 * minus 1; for example, 0.99 times 3 becomes index 2. An empty list would make get throw, but
	 * the caller invokes this only when the list has at least one entry.
	 */
	public String getRandomElement(List<String> list) {
		int index = (int) (Math.random() * list.size());
		return list.get(index);
	}
}
