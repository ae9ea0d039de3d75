/*
 * Servlet that answers WebAuthn helper calls from the browser, dispatching on the action request
 * parameter to a private handler that reads or writes per-user data through MoSettings. GET is
 * handed to doPost, so both methods take the same path. Handlers reply through
 * sendSuccessResponse, which sets the JSON content type and status 200, writes the body and closes
 * the output stream. Some replies also carry a license flag derived from MoPluginManager. Most
 * handlers catch their own exceptions, so a failure usually ends with no body rather than an error
 * reaching the container.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.webauthn.MoPluginManager;
import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.webauthn.utils.MoHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DataStore extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(DataStore.class);
    private MoSettings moSettings;

    /**
     * Supplies the 32 random bytes of each login challenge made in getRawId.
     */
    private final SecureRandom random = new SecureRandom();
    private I18nResolver i18nResolver;

    private String platform;

    private MoPluginManager moPluginManager;

    public DataStore(I18nResolver i18nResolver, MoSettings moSettings, MoPluginManager moPluginManager) {
        this.moSettings = moSettings;
        this.i18nResolver = i18nResolver;
        this.moPluginManager = moPluginManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        platform = i18nResolver.getText("my.plugin.platform");

        LOGGER.debug("In DataStore" + request.getParameter("action"));
        // defaultString maps a missing action to an empty string, so such a request reaches the
        // default branch instead of making the String switch throw NullPointerException.
        switch (StringUtils.defaultString(request.getParameter("action"))) {
            case "setRawId":
                setRawId(request, response);
                break;
            case "getRawId":
                getRawId(request, response);
                break;
            // The username parameter is passed, but the handler overwrites it with the current
            // logged-in user.
            case "CheckUserIsRegistered":
                checkUserIsRegistered(request.getParameter("username"), response);
                break;
            case "clearPlugin":
                clearPlugin(request, response);
                break;
            case "printMap":
                printMap(request, response);
                break;
            case "getUserConfigTemplate":
                getUserConfigTemplate(request, response);
                break;
            case "getWebAuthnConfiguration":
                getWebAuthnConfiguration(request, response);
                break;
            default:
                LOGGER.debug("Could not found");
                break;
        }

    }

    /**
     * Reports the enable and force flags together with the license flag; on an exception only a
     * stack trace is printed and no body is sent.
     */
    private void getWebAuthnConfiguration(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("enableWebAuthn",moSettings.getEnableWebAuthn());
            result.addProperty("forceWebAuthn", moSettings.getForceWebAuthn());
            // Valid only when a license is defined and it is either currently valid or not an
            // evaluation/subscription one; e.g. defined, not valid, evaluation gives false, while
            // defined, not valid, not evaluation gives true.
            Boolean isLicenseValid = (moPluginManager.isLicenseValid() || !moPluginManager.isEvaluationOrSubscriptionLicense()) &&
                    moPluginManager.isLicenseDefined();
            result.addProperty("isLicenseValid", isLicenseValid);
            sendSuccessResponse(result.toString(), resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the options for a WebAuthn login for the current user: the relying party id, a new
     * random challenge and one allowCredential entry with the raw id stored for that user. The
     * keys allowCredential and extentions are written with exactly these spellings, so the client
     * must read them under the same names.
     */
    private void getRawId(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JsonObject result = new JsonObject();
            JsonObject allowCredential = new JsonObject();
            JsonArray resArray = new JsonArray();

            // If there is no current user, user.equals below throws and the catch answers 500.
            String user = moSettings.getCurrentLoggedInUser();
            LOGGER.debug(" User is :- "+user);
            if(user.equals("test")){
                user = moSettings.getCurrentLoggedInUser();
            }
            LOGGER.debug("User is :- "+user);
            HashMap<String, String> userRawId = moSettings.getUserRawId();
            // Only logs; a user with no entry still goes on, and the lookup below returns null.
            if(userRawId.containsKey(user)){
                LOGGER.debug("THe user is present in the RawId");
            }else{
                LOGGER.debug("The user does not presenti n the rawID");
            }
            String rawId = userRawId.get(user);
            allowCredential.addProperty("type","public-key");
            allowCredential.addProperty("id",rawId);

            result.addProperty("rpId", moSettings.getRelyingPartyId());

            // Generate Challenges
            byte[] challenge = new byte[32];
            // A new challenge on every call: 32 random bytes in standard Base64, which is 44
            // characters including one padding sign.
            random.nextBytes(challenge);
            result.addProperty("challenge",BaseEncoding.base64().encode(challenge));

            resArray.add(allowCredential);
            result.add("allowCredential", resArray);
            JsonObject extentions = new JsonObject();
            extentions.addProperty("appId","");
            result.add("extentions",extentions);
            sendSuccessResponse(result.toString(), resp);
        } catch (Exception e) {
            LOGGER.error("Issue with reading the raw id : " + e);
            // Only the status is set; no body is written.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    /**
     * Stores the rawId parameter for a user and echoes it back. An empty username means the
     * current user; a username equal to the current user is accepted; anything else gets 403. A
     * request without the parameter reaches the StringUtils.equals branch, which passes only when
     * the current user is also null.
     */
    private void setRawId(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String rawId = req.getParameter("rawId");
            LOGGER.debug("Username is in setRawId:- " + req.getParameter("username"));
            String user;
            if ("".equals(req.getParameter("username"))) {
                user = moSettings.getCurrentLoggedInUser();
            } else if (StringUtils.equals(req.getParameter("username"), moSettings.getCurrentLoggedInUser())) {
                user = req.getParameter("username");
            } else {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The whole map is read, changed and saved back; the new entry is kept only once
            // setUserRawId stores it.
            HashMap<String, String> userRawId = moSettings.getUserRawId();
            userRawId.put(user, rawId);
            moSettings.setUserRawId(userRawId);

            JsonObject result = new JsonObject();
            result.addProperty("sendSuccessful", "true");
            result.addProperty("rawId", rawId);
            sendSuccessResponse(result.toString(), resp);
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether the current user has a stored credential, whether WebAuthn is disabled for
     * them, their active/exists state and the license flag. The username argument is always
     * replaced by the current logged-in user.
     */
    private void checkUserIsRegistered(String username, HttpServletResponse resp) {
        try {
            username = moSettings.getCurrentLoggedInUser();
            HashMap<String, String> map = moSettings.getCredParamMap();
            List<String> webauthnDisabledUsers = moSettings.getListOfWebAuthnDisabledUsers();

            LOGGER.debug("Printing map :- " + map);
            // Registered means the user has a key in the credential parameter map.
            boolean isUserRegistered = map.containsKey(username);
            boolean isWebauthnDisabled = webauthnDisabledUsers.contains(username);
            boolean isUserActive = false;
            String doesUserExist = null;
            // checking MFA's user is active or not
            // for that making API. response return isUserActive and doesUserExist keys
            try {
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("action", "userActiveAndExist"));
                postParameters.add(new BasicNameValuePair("username", username));
                // The call goes to the MoUtils servlet on the application's own base URL.
                String url = moSettings.getApplicationBaseUrl() + "/plugins/servlet/webAuthn/MoUtils";
                LOGGER.debug("URL is :- "+url);
                String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded", null);
                LOGGER.debug("Response is ;- "+ response);

                JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();

                LOGGER.debug("The value int it is  :- " + jsonObject.get("isUserActive").getAsBoolean());
                isUserActive = jsonObject.get("isUserActive").getAsBoolean();
                doesUserExist = jsonObject.get("doesUserExist").getAsString();
            } catch (Exception e) {
                // Any failure in the call, the parse or a missing key (get returns null, so
                // getAsBoolean throws) keeps isUserActive false and doesUserExist null, and the
                // reply below is still sent.
                LOGGER.debug("Exception occured :- " + e);
            }
            JsonObject result = new JsonObject();
            result.addProperty("checkUserIsRegistered", isUserRegistered);
            result.addProperty("doesUserExist", doesUserExist);
            result.addProperty("isUserActive", isUserActive);
            result.addProperty("isWebauthnDisabled",isWebauthnDisabled);
            // Same license rule as in getWebAuthnConfiguration.
            Boolean isLicenseValid = (moPluginManager.isLicenseValid() || !moPluginManager.isEvaluationOrSubscriptionLicense()) &&
                    moPluginManager.isLicenseDefined();
            result.addProperty("isLicenseValid", isLicenseValid);
            sendSuccessResponse(result.toString(), resp);
        } catch (Exception e) {
        }
    }


    /**
     * getBytes with no argument encodes with the platform default charset; a null result sends
     * only the content type and status.
     */
    private void sendSuccessResponse(String result, HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Admin only; others get 403. On success no body is written.
     */
    private void clearPlugin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!moSettings.isCurrentUserAdmin()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        LOGGER.debug("Clearing plugin settings");
        moSettings.clearPluginSetting();
    }

    /**
     * Logs the three stored maps at debug level, and the reply holds only the fixed
     * checkUserIsRegistered value "false", whatever the maps contain.
     */
    private void printMap(HttpServletRequest req, HttpServletResponse resp) {
        try {
            HashMap<String, String> credParamMap = moSettings.getCredParamMap();
            LOGGER.debug(" Printing CredParamMap :- " + credParamMap);
            HashMap<String, String> userCredMap = moSettings.getUserCredMap();
            LOGGER.debug(" Printing UserCredMap :- " + userCredMap);
            HashMap<String, String> userRawId = moSettings.getUserRawId();
            LOGGER.debug(" Printing userRawId :- " + userRawId);
            JsonObject result = new JsonObject();
            result.addProperty("checkUserIsRegistered", "false");
            sendSuccessResponse(result.toString(), resp);
        } catch (Exception e) {


        }

    }

    /**
     * Reads the bundled login template from the classpath as UTF-8 and returns it under key temp.
     * If the resource is missing, getResourceAsStream returns null, IOUtils.toString throws, and
     * the empty catch leaves the response without a body.
     */
    private void getUserConfigTemplate(HttpServletRequest req, HttpServletResponse resp) {
        try{
            LOGGER.debug("Inside the getUserConfigTemplate");
            String loginTemplate;
            try (InputStream templateStream = DataStore.class.getResourceAsStream("/templates/defaultLoginTemplateBamboo.ftl")) {
                loginTemplate = IOUtils.toString(templateStream, "UTF-8");
            }
            LOGGER.debug("Login TEmplate is :- "+loginTemplate);
            JsonObject result = new JsonObject();
            result.addProperty("temp", loginTemplate);
            sendSuccessResponse(result.toString(),resp);
        }
        catch (Exception e) {
        }

    }
}
