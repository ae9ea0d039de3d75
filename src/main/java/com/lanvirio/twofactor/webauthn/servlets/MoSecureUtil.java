/*
 * Servlet for WebAuthn administration and registration setup, dispatching on the action parameter,
 * with POST handed to doGet. The actions cableRegistrationData and getRawId are open to any
 * caller; all others, unknown ones included, need the current user to be an admin. The reset
 * actions remove users' entries from the credential parameter map in MoSettings, while enable and
 * disable edit the list of WebAuthn-disabled users. cableRegistrationData builds registration
 * options with a newly generated P-256 public key encoded as a 65-byte point. Replies go through
 * sendSuccessResponse (JSON, 200) or sendErrorResponse (500 through sendError).
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSecureUtil extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoSecureUtil.class);
    private final SecureRandom random = new SecureRandom();

    /**
     * Each coordinate of a P-256 point fits in 32 bytes.
     */
    private static int EC_COORDINATE_LENGTH = 32;
    /**
     * 1 prefix byte plus 32 bytes each for x and y gives 65.
     */
    private static int EC_PUBLIC_KEY_LENGTH = EC_COORDINATE_LENGTH + EC_COORDINATE_LENGTH + 1;
    /**
     * 0x04 marks an uncompressed point in the SEC1 encoding, followed by x and y.
     */
    private static byte EC_PUBLIC_KEY_PREFIX = 0x04;
    /**
     * Static, so one value is shared by every request and instance; sendRawId returns whatever
     * setRawId last stored.
     */
    private static String rawId;
    private MoSettings moSettings;
    private MoTwoFactorCommonPluginSettings settings;

    public MoSecureUtil( MoSettings moSettings, MoTwoFactorCommonPluginSettings settings) {
        this.moSettings = moSettings;
        this.settings = settings;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("In MoSecureUtil\t" + request.getParameter("action"));
        // A missing action becomes an empty string, so it fails the admin check for non-admins and
        // reaches the default branch for admins.
        String action = StringUtils.defaultString(request.getParameter("action"));
        // Enabling, disabling and resetting WebAuthn for users is for administrators only
        if (!StringUtils.equalsAny(action, "cableRegistrationData", "getRawId") && !moSettings.isCurrentUserAdmin()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        switch (action) {
            case "cableRegistrationData":
                cableRegistration(request, response);
                break;
            case "getRawId":
                sendRawId(request,response);
                break;
            case "EnableWebAuthnForUser":
                enableWebAuthnForUser(request,response);
                break;
            case "DisableWebAuthnForUser":
                disableWebAuthnForUser(request, response);
                break;
            case "ResetWebAuthnForUser":
                resetWebAuthnForUser(request, response);
                break;
            case "ResetWebAuthnForAllUsers":
                resetWebAuthnForAllUsers(request, response);
                break;
            case "ResetWebAuthnForSelectedUsers":
                resetWebAuthnForSelectedUsers(request, response);
                break;
            default:
                // An admin with an unknown action gets no body, only this debug line.
                LOGGER.debug("Could not found");

        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);

    }

    /**
     * Removes the user's entry from the credential parameter map and saves the map only when a
     * non-empty value was removed. A missing or empty username, a user without an entry, or an
     * empty stored value each answers 500. The closing debug line is logged on every path,
     * failures included.
     */
    private void resetWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the resetWebAuthn For user :- "+req.getParameter("username"));
                String username = req.getParameter("username");
                LOGGER.debug("username = "+ username);
                if(username != null && !username.isEmpty()){
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedCredential = map.remove(username);
                    if(removedCredential != null && !removedCredential.isEmpty()){
                        moSettings.setCredParamMap(map);
                        sendSuccessResponse("true", resp);
                    } else {
                        LOGGER.debug("Could not reset for user :- " +username);
                        sendErrorResponse(resp);
                    }
                }else {
                    sendErrorResponse(resp);
                }
        }catch (Exception e){
            sendErrorResponse(resp);
        }
        LOGGER.debug("Reset WebAuthn successful");
    }

    /**
     * Resets every user in the common two-factor list. The map is read and saved again for each
     * user, so removals made earlier stay saved even when a later user fails. One user without an
     * entry makes the whole reply 500; e.g. three users of whom two have credentials gives two
     * removals saved and a 500 answer. An empty list leaves allReset true and answers true.
     */
    private void resetWebAuthnForAllUsers(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the resetWebAuthn for all users :- ");
            List<String> configured2FAUsers = settings.getListOf2FAConfiguredUsers();
            LOGGER.debug("configured2FAUsers = "+configured2FAUsers);
            boolean allReset = true;
            for (String username : configured2FAUsers) {
                LOGGER.debug("username = "+ username);
                if(username != null && !username.isEmpty()){
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedCredential = map.remove(username);
                    if(removedCredential != null && !removedCredential.isEmpty()){
                        moSettings.setCredParamMap(map);
                    } else {
                        LOGGER.debug("Could not reset for user :- " +username);
                        allReset = false;
                    }
                }else {
                    allReset = false;
                }
            }
            // one answer for all the users, sent once the loop is done
            if (allReset) {
                sendSuccessResponse("true", resp);
            } else {
                sendErrorResponse(resp);
            }
            LOGGER.debug("Reset WebAuthn successful for all users");
        }catch (Exception e){
            LOGGER.error(e);
            sendErrorResponse(resp);
        }
    }

    /**
     * Same removal as the all-users reset, applied to the repeated selectedUsers parameter.
     * Without that parameter getParameterValues returns null, the loop throws, and the catch
     * answers 500.
     */
    private void resetWebAuthnForSelectedUsers(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the resetWebAuthn for selected users :- ");
            String[] selectedUser =   req.getParameterValues("selectedUsers");
            boolean allReset = true;
            for (String username : selectedUser) {
                LOGGER.debug("username = "+ username);
                if(username != null && !username.isEmpty()){
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedCredential = map.remove(username);
                    if(removedCredential != null && !removedCredential.isEmpty()){
                        moSettings.setCredParamMap(map);
                    } else {
                        LOGGER.debug("Could not reset for user :- " +username);
                        allReset = false;
                    }
                }else {
                    allReset = false;
                }
            }
            // one answer for all the selected users, sent once the loop is done
            if (allReset) {
                sendSuccessResponse("true", resp);
            } else {
                sendErrorResponse(resp);
            }
            LOGGER.debug("Reset WebAuthn successful for selected users");
        }catch (Exception e){
            LOGGER.error(e);
            sendErrorResponse(resp);
        }
    }


    /**
     * Removing a name that is not in the list changes nothing but still answers true;
     * List.remove(Object) drops only the first matching entry.
     */
    private void enableWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the enableWebAuthn For user :- "+req.getParameter("username"));
            String username = req.getParameter("username");
            if(username != null && !username.isEmpty()){
                List<String> userList = moSettings.getListOfWebAuthnDisabledUsers();
                userList.remove(username);
                moSettings.setListOfWebAuthnDisabledUsers(userList);
                sendSuccessResponse("true", resp);
            }else {
                sendErrorResponse(resp);
            }
        }catch (Exception e){
            sendErrorResponse(resp);
        }

    }

    /**
     * add does not check for duplicates, so disabling a user twice stores the name twice, and one
     * later enable removes only one copy, leaving the user in the list.
     */
    private void disableWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the disableWebAuthn For user :- "+req.getParameter("username"));
            String username = req.getParameter("username");
            if(username != null && !username.isEmpty()){
                List<String> userList = moSettings.getListOfWebAuthnDisabledUsers();
                userList.add(username);
                moSettings.setListOfWebAuthnDisabledUsers(userList);
                sendSuccessResponse("true", resp);
            }else {
                sendErrorResponse(resp);
            }
        }catch (Exception e){
            sendErrorResponse(resp);
        }

    }

    /**
     * Returns the static rawId under key rawId; any exception is dropped and no body is sent.
     */
    private void sendRawId(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("rawId", getRawId());
            sendSuccessResponse(result.toString(), resp);
        }catch (Exception e){

        }
    }


    /**
     * Builds registration options. The user name comes from the logged-in user, or from the
     * username parameter when nobody is logged in. The options also hold a new 32-byte random user
     * id, the relying party id and name, the echoed methodUnderConsideration and a
     * cableRegistration block with version 1 and a fresh public key. The key pair is made anew on
     * every call, and its private key stays local to this method.
     */
    private void cableRegistration(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JSONObject response = new JSONObject();
            if (moSettings.getCurrentLoggedInUser() != null && !"".equals(moSettings.getCurrentLoggedInUser())) {
                response.put("userName", moSettings.getCurrentLoggedInUser());
            }else {
                String username = req.getParameter("username");
                    response.put("userName", username);

            }

            LOGGER.debug("Username when not logged in is :- "+moSettings.getCurrentLoggedInUser());
            byte[] userIdBytes = new byte[32];
            random.nextBytes(userIdBytes);
            response.put("userId", BaseEncoding.base64().encode(userIdBytes));

            // A missing init parameter is replaced so put never receives null here.
            String rpName = getServletContext().getInitParameter("name");
            rpName = rpName == null ? "" : rpName;

            response.put("rpId", moSettings.getRelyingPartyId());
            response.put("rpName", rpName);
            String methodUnderConsideration = req.getParameter("methodUnderConsideration");
            response.put("methodUnderConsideration",methodUnderConsideration);
            JSONObject result = new JSONObject();
            KeyPair keyPair = generateKeyPair();
            JSONObject cableRegistration = new JSONObject();
            JSONArray versionArray = new JSONArray();
            versionArray.put(1L);
            cableRegistration.put("versions",versionArray);
            // Standard Base64 of the 65-byte point, which is 88 characters with padding.
            cableRegistration.put("rpPublicKey", BaseEncoding.base64().encode(compressECPublicKey((ECPublicKey) keyPair.getPublic())));
            LOGGER.debug("Cable Registration is :- \t" + cableRegistration.toString());
            result.put("cableRegistration", cableRegistration);
            response.put("result", result);

            sendSuccessResponse(response.toString(), resp);
        } catch (Exception e) {
            LOGGER.error("Exception occured in the MoSecureUtil is :- "+ e);
            sendErrorResponse(resp);
        }


    }
    private void sendSuccessResponse(String result, HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * sendError lets the container write its own error page, so the JSON content type set just
     * before may not hold; an exception from sendError, such as on an already committed response,
     * is dropped.
     */
    private void sendErrorResponse(HttpServletResponse resp){
        try {
            resp.setContentType("application/json");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error Occured please check logs for more information");
        }catch (Exception e){

        }

    }

    /**
     * Makes a new key pair on the named curve secp256r1 (P-256) from the default EC provider; it
     * throws if the provider does not support that curve.
     */
    private KeyPair generateKeyPair() throws Exception {
        ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(spec);
        return gen.generateKeyPair();
    }


    /**
     * Writes 0x04, then x, then y, each right-aligned in a 32-byte slot. BigInteger.toByteArray is
     * signed big-endian, so a coordinate with its top bit set comes back as 33 bytes with a
     * leading 0x00, and a small one as fewer than 32 bytes. min keeps only the last 32 bytes in
     * the first case, and the untouched output bytes stay zero as padding in the second.
     */
    public static byte[] compressECPublicKey(final ECPublicKey publicKey) {
        final byte[] x = publicKey.getW().getAffineX().toByteArray();
        final byte[] y = publicKey.getW().getAffineY().toByteArray();

        byte[] output = new byte[EC_PUBLIC_KEY_LENGTH];

        // If the x or y coordinate's length is less than EC_COORDINATE_LENGTH, pad it with leading zeros
        int yLength = Math.min(y.length, EC_COORDINATE_LENGTH);
        int xLength = Math.min(x.length, EC_COORDINATE_LENGTH);
        // y always ends at the last byte; with yLength 32 it fills output[33..64].
        System.arraycopy(y, y.length - yLength, output, output.length - yLength, yLength);
        // x ends at output[32]; e.g. 33 bytes copy from x[1] into output[1..32], while 31 bytes
        // copy into output[2..32] and leave output[1] zero.
        System.arraycopy(x, x.length - xLength, output, 1 + EC_COORDINATE_LENGTH - xLength, xLength);

        output[0] = EC_PUBLIC_KEY_PREFIX;
        return output;
    }

    public static String getRawId() {
        return rawId;
    }

    public static void setRawId(String rawId) {
        MoSecureUtil.rawId = rawId;
    }
}
