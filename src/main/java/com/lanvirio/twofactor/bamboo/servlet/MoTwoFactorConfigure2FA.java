/*
 * Handles POST requests in which a logged-in user enrolls one second-factor method: Duo, a
 * hardware key, WebAuthn, an emailed or texted OTP, security questions or an authenticator app.
 * Each branch checks the proof for its method, usually against values an earlier request left in
 * the HTTP session, such as the pending OTP, its expiry, the TOTP secret or a one-shot WebAuthn
 * success flag. On success it loads the user's settings record, adds the method, may make it the
 * current method, saves the record, adds the user to the shared list of configured users and
 * writes an audit entry. Every outcome goes back as a plain message body under a JSON content
 * type, with status 200 on success and 500 on failure.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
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
 * This class is the servlet class which is responsible to handle request related
 * to configure 2FA methods
 */
public class MoTwoFactorConfigure2FA extends HttpServlet {
    /**
     * One logger is shared by all instances and only debug and error messages are written through
     * it.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorConfigure2FA.class);
    /**
     * Source of per-user settings records and of global policy, such as whether a primary method
     * is enforced and which SMS gateway is selected.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Supplies the name of the user making the request, and is also used by several branches to
     * save the user record and the configured-users list.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Sends Duo requests, validates gateway OTPs, encrypts TOTP secrets and stores audit log
     * entries.
     */
    private MoTwoFactorPluginHandler pluginHandler;
    private String xsrfToken;

    /**
     * The three collaborators are stored as given, with no null checks, and are used on every
     * request.
     */
    public MoTwoFactorConfigure2FA(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET always gets 405, so the enrollment state can only be changed through POST.
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling doPost Configure2FA");
        // The method parameter picks the branch, and the switch compares the names exactly,
        // including case.
        String method = req.getParameter("method");
        switch (method) {
            case "GoogleAuthenticator":
                configureGoogleAuthenticator(req, resp);
                break;
            case "SecurityQuestion":
                configureSecurityQuestion(req, resp);
                break;
            case "OtpOverEmail":
                configureOtpOverEmail(req, resp);
                break;
            case "OtpOverSms":
                configureOtpOverSMS(req, resp);
                break;
            case "YubikeyHardwareTokenAsU2F":
                configureU2FHardwareToken(req, resp);
                break;
            case "WebAuthn":
                configureWebAuthn(req, resp);
                break;
            case "DuoPushNotification":
                configureDuoPushNotification(req, resp);
                break;
            default:
                resp.setContentType("application/json");
                // Any unrecognised method name gets a 405 with an explanatory message instead of a
                // 500 body.
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed. Choose valid Method");
        }
    }

    /**
     * This is the method to responsible to configure Duo Push Notification
     *
     * @param req  request parameters
     * @param resp response
     * @throws IOException
     */
    private void configureDuoPushNotification(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling configureDuoPushNotification");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {

            // getSession() creates a session if none exists, so the flag below always has a
            // session to live in.
            HttpSession session = req.getSession();
            // session is set to check whether timeout happens or user navigates to unintended action
            session.setAttribute("SendingDuoPushNotificationRequest", true);
            //send duo auth to user after it's enrollment completes
            Boolean isValid = pluginHandler.sendDuoPushNotificationAuth(username, req)
                    || pluginHandler.sendDuoPhoneCallAuth(username, req);
            // Because of the short-circuit, the Duo phone call is only tried when the push
            // notification returns false.
            LOGGER.debug("isValid::" + isValid);
            LOGGER.debug("Duo push session Attribute: " + session.getAttribute("SendingDuoPushNotificationRequest"));
            // Success needs both a positive Duo result and the session flag still present after
            // the Duo call returns; if the flag was removed from the session during the call, the
            // enrollment is treated as failed.
            if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {
                LOGGER.debug("Duo Push Notification Validates Successfully");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Successful", "DUO Push Notification");
                // The flag is removed in both branches, so the next Duo attempt starts from a
                // clean session.
                session.removeAttribute("SendingDuoPushNotificationRequest");
                //getting details from the class file
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());

                twoFactorUserClass.setConfigured2FAMethodsByUser("DuoPushNotification");
                // Example: with enforcement on and the primary method set to DuoPushNotification,
                // a user whose current method was OtpOverEmail is switched to Duo; with
                // enforcement off, Duo only becomes current when the user had no current method.
                if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) &&
                        StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "DuoPushNotification")) {
                    twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
                } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
                }
                //setting object of class file to persistence store
                this.settings.setUserSettings(username, twoFactorUserClass);
                // The shared list is read, changed and written back only when the user is missing
                // from it, so repeated enrollments never add a second entry.
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                if (!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    this.settings.setListOf2FAConfiguredUsers(configuredUser);
                }

                LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
                sendSuccessFullResponse("OTP Over Email Added", resp);
            } else {
                LOGGER.debug("Invalid response from Duo Push Notification. Either timeout or user is performing other action.");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Failed", "DUO Push Notification");
                session.removeAttribute("SendingDuoPushNotificationRequest");
                sendErrorResponse("Not Allowed", resp);
            }

        } else {
            sendErrorResponse("User is not logged in", resp);
        }

    }

    /**
     * This is the method responsible to configure Yubikey Hardware Token
     *
     * @param request  request parameters
     * @param response response
     * @throws IOException
     */
    private void configureU2FHardwareToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling configureU2FHardwareToken");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The check runs first and consumes the one-shot registration flag even when no user is
        // logged in, so a second POST after one registration gets Not Allowed.
        if (!isHardwareKeyJustRegistered(request)) {
            sendErrorResponse("Not Allowed", response);
        } else if (StringUtils.isNotBlank(username)) {

            //getting details from the class file
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());

            // The method is only recorded, and saved at once, when the request says isWebAuthn is
            // true; the policy branches below may also record it.
            if (StringUtils.equalsIgnoreCase(request.getParameter("isWebAuthn"), "true")) {
                twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
                settings.setUserSettings(username, twoFactorUserClass);
            }


            // Unlike the Duo and OTP branches, this rule also adds the method to the configured
            // list whenever it becomes the current method.
            if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) && StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "YubikeyHardwareTokenAsU2F")) {
                twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
            } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
            }
            //setting object of class file to persistence store
            settings.setIsWebAuthnConfigured(username, true);
            // The record is saved through pluginConfiguration, right after the WebAuthn-configured
            // flag is set for the user in settings.
            this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);

            // The list is read from settings but written back through pluginConfiguration, and
            // only when the user is newly added.
            List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
            if (!configuredUser.contains(username)) {
                configuredUser.add(username);
                this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }

            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "2FA Configuration Successful", "Yubikey Hardware Token");

            LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
            sendSuccessFullResponse("U2F Hardware Token Added", response);
        } else {
            sendErrorResponse("User is not logged in", response);
        }
    }

    /**
     * This is the method responsible to configure Web Authn for user
     *
     * @param request  request parameters
     * @param response response
     */
    private void configureWebAuthn(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling configureWebAuthn");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The same one-shot session flag as for the hardware token gates this branch, so each
        // browser registration allows exactly one WebAuthn enrollment.
        if (!isHardwareKeyJustRegistered(request)) {
            sendErrorResponse("Not Allowed", response);
        } else if (StringUtils.isNotBlank(username)) {
            //getting details from the class file
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());
            // The method is saved first and the record is then reloaded, so the policy changes
            // below apply to the stored copy.
            twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");
            settings.setUserSettings(username, twoFactorUserClass);
            twoFactorUserClass = settings.getUserSettings(username);

            // The current-method rule is the same as in the other branches: enforced primary wins,
            // otherwise only an empty current method is filled.
            if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) && StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "WebAuthn")) {
                twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
                twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");
            } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
                twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");
            }
            //setting object of class file to persistence store
            this.settings.setUserSettings(username, twoFactorUserClass);

            List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
            if (!configuredUser.contains(username)) {
                configuredUser.add(username);
                this.settings.setListOf2FAConfiguredUsers(configuredUser);
            }


            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "2FA Configuration Successful", "Web Authentication");
            LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
            sendSuccessFullResponse("Successfully configured web authn as a 2FA method", response);
        } else {
            sendErrorResponse("User is not logged in", response);
        }
    }


    /**
     * This is the method responsible to configure Otp over Email for user
     *
     * @param req  request parameters
     * @param resp response
     * @throws IOException
     */
    private void configureOtpOverEmail(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling configureOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {

            Boolean isValid = Boolean.FALSE;
            String errorMessage = "";
            // A missing otp parameter becomes an empty string, and surrounding whitespace typed by
            // the user is removed.
            String otp = StringUtils.trimToEmpty(req.getParameter("otp"));
            HttpSession session = req.getSession(true);
            String storedOtpCode = (String) session.getAttribute("otp_code");
            storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);

            // The codes are compared ignoring case; a mismatch sets "Invalid OTP Entered" and the
            // expiry is not examined.
            if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {

                long currentTimeInMili = System.currentTimeMillis();
                // The session attribute must hold a Long; the check is strict, so with an expiry
                // of 1000300000, a request at 1000299999 passes and one at 1000300000 fails with
                // "Time Expires.".
                long storedOtpExpiryTime = (long) session.getAttribute("otp_expiry_time");
                if (currentTimeInMili < storedOtpExpiryTime) {
                    isValid = Boolean.TRUE;
                } else {
                    isValid = Boolean.FALSE;
                    errorMessage = "Time Expires.";
                }
            } else {
                isValid = Boolean.FALSE;
                errorMessage = "Invalid OTP Entered";
            }

            if (BooleanUtils.toBoolean(isValid)) {
                // All OTP attributes are cleared only on success, so the same code cannot be used
                // again, while a wrong code leaves them in place for another try before the
                // expiry.
                session.removeAttribute("otp_code");
                session.removeAttribute("otp_expiry_time");
                session.removeAttribute("last_otp_sent_time");
                //getting details from the class file
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());
                twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverEmail");
                if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) && StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "OtpOverEmail")) {
                    twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                }
                //setting object of class file to persistence store
                this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);

                List<String> configuredUser = this.settings.getListOf2FAConfiguredUsers();
                if (!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);

                }

                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Successful", "OTP Over Email");
                LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
                sendSuccessFullResponse("OTP Over Email Added", resp);
            } else {
                // Wrong and expired codes are both audited as a failed configuration before the
                // error message is returned.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Failed", "OTP Over Email");
                LOGGER.debug("Error : " + errorMessage);
                sendErrorResponse(errorMessage, resp);
            }

        } else {
            sendErrorResponse("User is not logged in", resp);
        }
    }

    /**
     * This is the method responsible to configure Otp over sms for user
     *
     * @param req  request parameters
     * @param resp response
     * @throws IOException
     */
    private void configureOtpOverSMS(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling configureOtpOverSms");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // the number the OTP was sent to, not the one in this request
        String countryCode = StringUtils.trimToEmpty((String) req.getSession(true).getAttribute("countryCode"));
        // Both values are trimmed, and a missing attribute becomes an empty string.
        String mobileNumber = StringUtils.trimToEmpty((String) req.getSession(true).getAttribute("mobileNumber"));
        LOGGER.debug("countryCode: " + countryCode);
        LOGGER.debug("mobileNumber: " + mobileNumber);
        if (StringUtils.isNotBlank(username)) {
            Boolean isValid = Boolean.FALSE;
            String errorMessage = "";
            String otp = StringUtils.trimToEmpty(req.getParameter("otp"));
            HttpSession session = req.getSession(true);

            // The gateway name is matched exactly and case-sensitively; any other value uses the
            // code stored in the session, as the email branch does.
            if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {

                // The transaction id stored in the session when the SMS was sent identifies the
                // code at the gateway.
                String txId = (String) session.getAttribute("txId");
                txId = MoTwoFactorUtility.sanitizeText(txId);
                LOGGER.debug("txId: " + txId);
                try {
                    // Validation is handed to the handler together with the current time in
                    // milliseconds.
                    isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp, txId);
                } catch (Exception e) {
                    // An exception leaves isValid false and sets a gateway error message, which
                    // the default message below then leaves unchanged.
                    LOGGER.error("Error occurred while validating OTP via lanviRio Gateway");
                    e.printStackTrace();
                    errorMessage = "Error occurred while validating OTP via lanviRio Gateway.";
                }

                // A plain false from the gateway with no exception is reported as an invalid OTP.
                if (!isValid && StringUtils.isBlank(errorMessage)) {
                    errorMessage = "Invalid OTP Entered.";
                }
            } else {
                String storedOtpCode = (String) session.getAttribute("otp_code");
                storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                LOGGER.debug("storedOtpCode present: " + StringUtils.isNotBlank(storedOtpCode));
                LOGGER.debug("otp: " + otp);

                // This local path matches the email branch: case-insensitive comparison, then a
                // strict check against the expiry time kept in the session.
                if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {

                    long currentTimeInMili = System.currentTimeMillis();
                    long storedOtpExpiryTime = (long) session.getAttribute("otp_expiry_time");
                    if (currentTimeInMili < storedOtpExpiryTime) {
                        isValid = Boolean.TRUE;
                    } else {
                        isValid = Boolean.FALSE;
                        errorMessage = "Time Expires.";
                    }
                } else {
                    isValid = Boolean.FALSE;
                    errorMessage = "Invalid OTP Entered";
                }
            }

            // Success clears every SMS-related session attribute, including the gateway
            // transaction id and the pending phone number.
            if (BooleanUtils.toBoolean(isValid)) {
                LOGGER.debug("OTP validated Successfully...");
                session.removeAttribute("otp_code");
                session.removeAttribute("txId");
                session.removeAttribute("otp_expiry_time");
                session.removeAttribute("last_otp_sent_time");
                session.removeAttribute("countryCode");
                session.removeAttribute("mobileNumber");

                //getting details from the class file
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Saving 2FA details for username : " + username);
                twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverSms");
                // The number saved is the one the OTP was sent to, read from the session at the
                // top of the method.
                twoFactorUserClass.setMobileNumber(mobileNumber);
                twoFactorUserClass.setCountryCode(countryCode);
                if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) && StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "OtpOverSms")) {
                    twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
                } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
                }
                //setting object of class file to persistence store
                this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);

                List<String> configuredUser = this.settings.getListOf2FAConfiguredUsers();
                if (!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }

                sendSuccessFullResponse("OTP Over SMS Added", resp);
            } else {
                LOGGER.debug("Error : " + errorMessage);
                sendErrorResponse(errorMessage, resp);
            }

        } else {
            sendErrorResponse("User is not logged in", resp);
        }
    }

    /**
     * This is the method responsible to configure security question for user
     *
     * @param req  request parameters
     * @param resp response
     * @throws IOException
     */
    private void configureSecurityQuestion(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling configureSecurityQuestion");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (StringUtils.isNotBlank(username)) {
            // The normal questions are question_0 up to one less than this count; for example, a
            // total of 3 with 1 custom question expects question_0 and question_1.
            int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
            // Question keys are compared without regard to case, so "Pet name?" and "pet name?"
            // count as the same question and give DUPLICATE.
            Map<String, String> securityQuestionAnswer = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            Boolean isValid = Boolean.TRUE;
            String errorMessage = "";
            // Normal security questions
            for (int i = 0; i < securityQuestionCount; i++) {
                // A missing question or answer parameter ends the loop at once with EMPTY.
                if (req.getParameter("question_" + i) != null && req.getParameter("answer_" + i) != null) {
                    String key = req.getParameter("question_" + i).trim();
                    String value = req.getParameter("answer_" + i).trim();  //assuming Security should not be case sensitive here
                    // A blank question, a blank answer or the unchanged placeholder "Select
                    // Security Question" is treated as EMPTY.
                    if (!(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value) && !StringUtils.equalsIgnoreCase(key, "Select Security Question"))) {
                        errorMessage = "EMPTY";
                        isValid = Boolean.FALSE;
                        break;
                    } else {
                        if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
                            errorMessage = "DUPLICATE";
                            isValid = Boolean.FALSE;
                        } else {
                            try {
                                // The answer is lowercased before hashing, so only the hash of its
                                // lowercase form is stored.
                                value = MoTwoFactorUtility.hashString(value.toLowerCase());
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                isValid = Boolean.FALSE;
                                // A hashing failure stops the loop with isValid false and leaves
                                // errorMessage as it was, which is usually empty.
                                break;
                            }

                            securityQuestionAnswer.put(key, value);
                        }
                    }
                } else {
                    errorMessage = "EMPTY";
                    isValid = Boolean.FALSE;
                    break;
                }
            }

            //  Custom Security Question
            if (req.getParameter("custom_question") == null || req.getParameter("custom_answer") == null) {
                errorMessage = "EMPTY";
                isValid = Boolean.FALSE;
            }

            // The custom pair is processed only when every earlier check passed.
            if (BooleanUtils.toBoolean(isValid)) {
                String key = req.getParameter("custom_question").trim();
                String value = req.getParameter("custom_answer").trim(); //assuming Security should not be case sensitive here

                LOGGER.debug("Hashing custom question answer");
                // Unlike the normal questions, the custom question is not compared against the
                // placeholder text.
                if (!(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value))) {
                    errorMessage = "EMPTY";
                    isValid = Boolean.FALSE;
                } else {
                    if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
                        errorMessage = "DUPLICATE";
                        isValid = Boolean.FALSE;
                    } else {
                        try {
                            value = MoTwoFactorUtility.hashString(value.toLowerCase());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }

                        securityQuestionAnswer.put(key, value);
                    }
                }
            }


            if (BooleanUtils.toBoolean(isValid)) {

                //getting details from the class file
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());
                // The whole case-insensitive map of question to hashed answer is passed to the
                // user record.
                twoFactorUserClass.setSecurityQuestionAnswer(securityQuestionAnswer);
                twoFactorUserClass.setConfigured2FAMethodsByUser("SecurityQuestion");

                if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) && StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "SecurityQuestion")) {
                    twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
                } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
                }
                //setting object of class file to persistence store
                this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);

                List<String> configuredUser = this.settings.getListOf2FAConfiguredUsers();
                if (!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }

                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Successful", "Security Question");
                LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
                sendSuccessFullResponse("Security Question Added", resp);
            } else {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Failed", "Security Question");
                // The short codes EMPTY and DUPLICATE, or an empty string, are returned as the
                // error body.
                sendErrorResponse(errorMessage, resp);
            }
        } else {
            sendErrorResponse("User is not logged in", resp);
        }
    }


    /**
     * This is the method responsible to configure mobile authenticator for user
     *
     * @param req  request parameters
     * @param resp response
     * @throws IOException
     */
    private void configureGoogleAuthenticator(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling configureGoogleAuthenticator");
        try {
            String username = pluginConfiguration.getCurrentLoggedInUser();

            if (StringUtils.isNotBlank(username)) {
                // Get parameters to save Google Authenticator as 2nd factor
                String otpForQrCode = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(req.getParameter("otp")));
                String ownSecretKey = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(req.getParameter("ownSecretKey")));
                String otpForOwnSecretKey = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(req.getParameter("otpForOwnSecretKey")));

                LOGGER.debug("Received otpForQrCode : " + otpForQrCode);
                LOGGER.debug("Received ownSecretKey : " + (StringUtils.isNotBlank(ownSecretKey) ? "[provided]" : "[empty]"));
                LOGGER.debug("Received otpForOwnSecretKey : " + otpForOwnSecretKey);

                String otp;
                // The own-key path is taken only when both the key and its OTP are non-blank;
                // otherwise the QR-code OTP is used.
                if (StringUtils.isNotBlank(ownSecretKey) && StringUtils.isNotBlank(otpForOwnSecretKey)) {
                    LOGGER.debug("Registration using Own Secret Key");
                    otp = otpForOwnSecretKey;
                } else {
                    LOGGER.debug("Registration by scanning a QR code");
                    otp = otpForQrCode;
                }

                // The numeric check comes before Long.parseLong, so text that is not a number is
                // reported as a configuration issue.
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP is Valid = " + otp);
                    Boolean is_otp_valid = Boolean.FALSE;
                    Long otp_cast = Long.parseLong(otp);
                    String secret;


                    if (StringUtils.isNotBlank(ownSecretKey) && StringUtils.isNotBlank(otpForOwnSecretKey)) {
                        secret = ownSecretKey;
                    } else {
                        HttpSession session = req.getSession(true);
                        // In the QR path the secret is the one stored in the session when the QR
                        // code was produced.
                        secret = MoTwoFactorUtility.sanitizeText((String) session.getAttribute("2fa_secret"));
                    }

                    MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
                    // The current time interval is passed to code_verification together with the
                    // secret and the code.
                    Long time = moTwoFactorUtility.get_interval_time();


                    try {
                        LOGGER.debug("OTP cast : " + otp_cast);
                        is_otp_valid = moTwoFactorUtility.code_verification(secret, otp_cast, time);
                        LOGGER.debug("IS OTP VALID After 2fa : " + is_otp_valid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        is_otp_valid = false;
                    }


                    if (BooleanUtils.toBoolean(is_otp_valid)) {

                        //getting details from the class file
                        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                        List<String> configured2FAMethodsByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();
                        // The returned list is changed in place by adding the method name, and is
                        // then set back on the record.
                        configured2FAMethodsByUser.add("GoogleAuthenticator");
                        twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAMethodsByUser);

                        if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) && StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "GoogleAuthenticator")) {
                            twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");
                        } else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                            twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");
                        }
                        LOGGER.debug("OTP validated Successfully...");

                        // The secret is passed to the handler together with the user record,
                        // before the record is saved below.
                        pluginHandler.setEncryptedTotpSecret(twoFactorUserClass, secret);
                        pluginConfiguration.addTo2FAConfiguredUsersList(username);
                        //setting object of class file to persistence store
                        pluginConfiguration.setUserSettings(username, twoFactorUserClass);

                        List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                        if (!configuredUser.contains(username)) {
                            configuredUser.add(username);
                            this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                        }

                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Successful", "Mobile Authenticator");
                        sendSuccessFullResponse("Configured Mobile Authenticator", resp);
                    } else {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Failed", "Mobile Authenticator");
                        sendErrorResponse("Please enter a valid OTP code. (Make sure that your mobile time is synced to your network time.)", resp);
                    }
                } else {
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, this.settings), "2FA Configuration Failed", "Mobile Authenticator");
                    sendErrorResponse("Issue with Configuring Mobile Authenticator", resp);
                }
            } else {
                sendErrorResponse("User is not logged in", resp);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            sendErrorResponse("Issue with Configuring Mobile Authenticator", resp);
        }
    }

    /**
     * A hardware key counts as registered only once, right after this session registered it
     */
    private boolean isHardwareKeyJustRegistered(HttpServletRequest request) {
        // getSession() creates a session if needed, so a missing flag simply gives false.
        HttpSession session = request.getSession();
        boolean registered = StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE");
        // The flag is removed before returning, so it can allow at most one enrollment.
        session.removeAttribute("validate_WebAuthn_successfully");
        return registered;
    }

    /**
     * The message bytes come from getBytes() in the platform default charset; a null message sends
     * status 200 with an empty body.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            // Closing the output stream commits the response, so nothing else can be written to it
            // afterwards.
            resp.getOutputStream().close();
        }
    }

    /**
     * Every failure, including a wrong OTP or a missing answer, is sent as status 500; the client
     * tells failures apart by the body text.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replacing a collaborator affects every later request handled by this servlet instance.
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
}
