/*
 * Issues and consumes registration challenges, and holds the static challenge and reply helpers
 * that FinishAssertion also uses. A POST takes the stored challenge first. It then refuses a user
 * already in the 2FA-configured list unless MoTwoFactorUtility.isTwoFactorVerified accepts the
 * request. Otherwise it rebuilds the browser's response as JSON, decodes the attestation and
 * checks it. On success the same JSON object goes to MoSettings.setCredParam together with the
 * credential id, the request's type parameter and the username.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.webauthn.utils.AuthenticatorAttestationResponse;
import com.lanvirio.twofactor.webauthn.utils.AuthenticatorData;
import com.lanvirio.twofactor.webauthn.utils.CollectedClientData;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registration of a WebAuthn credential. GET gives the current user a new challenge; POST takes
 * the result of navigator.credentials.create, checks its challenge, origin and relying party, keeps
 * the credential and marks the session as validated by WebAuthn. A user who has set up 2FA must have
 * passed it in this session to register another key.
 */
public class MoSaveCredentials extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoSaveCredentials.class);

    private static final String CHALLENGE = "webauthn_registration_challenge";

    /**
     * One generator per servlet instance, used for every challenge this servlet issues.
     */
    private final SecureRandom random = new SecureRandom();

    private MoSettings moSettings;
    /**
     * Read only for the list of users who have set up 2FA.
     */
    private MoTwoFactorCommonPluginSettings settings;

    public MoSaveCredentials(MoSettings moSettings, MoTwoFactorCommonPluginSettings settings) {
        this.moSettings = moSettings;
        this.settings = settings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sendChallenge(moSettings, random, request.getSession(), CHALLENGE, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = moSettings.getCurrentLoggedInUser();
        HttpSession session = request.getSession();
        // Taken before the 2FA gate, so a request refused there still uses up the challenge.
        String challenge = takeChallenge(session, CHALLENGE);
        // A user who is not yet in the configured list may register a first key without passing
        // 2FA.
        if (settings.getListOf2FAConfiguredUsers().contains(username) && !MoTwoFactorUtility.isTwoFactorVerified(request)) {
            sendResponse(HttpServletResponse.SC_FORBIDDEN, "FAILED", response);
            return;
        }
        try {
            JsonObject makeCredentialResponse = new JsonObject();
            // The fields stay as the base64url strings the browser sent, and this same object is
            // what setCredParam stores.
            makeCredentialResponse.addProperty("clientDataJSON", request.getParameter("clientDataJSON"));
            makeCredentialResponse.addProperty("attestationObject", request.getParameter("attestationObject"));
            // Decodes and parses the attestation object at once, so bad base64 or CBOR throws here
            // and ends in the 403 below.
            AuthenticatorAttestationResponse attestation = new AuthenticatorAttestationResponse(makeCredentialResponse);
            AuthenticatorData authenticatorData = attestation.getAttestationObject().getAuthenticatorData();
            String baseUrl = moSettings.getApplicationBaseUrl();

            // A null credential id means the attested-credential flag was not set, so there is no
            // key to keep.
            if (StringUtils.isNotBlank(username) && authenticatorData.getCredentialId() != null && authenticatorData.isUserPresent()
                    && authenticatorData.isFor(baseUrl)
                    && new CollectedClientData(attestation.getClientDataJSON()).matches("webauthn.create", challenge, CollectedClientData.originOf(baseUrl))) {
                // Guava's base64Url() pads its output, so the stored id may end in "=", unlike the
                // unpadded challenge.
                moSettings.setCredParam(makeCredentialResponse, BaseEncoding.base64Url().encode(authenticatorData.getCredentialId()),
                        request.getParameter("type"), username);
                session.setAttribute("validate_WebAuthn_successfully", "TRUE");
                LOGGER.debug("WebAuthn credential saved for " + username);
                sendResponse(HttpServletResponse.SC_OK, "SUCCESS", response);
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Invalid WebAuthn registration: " + e);
        }
        sendResponse(HttpServletResponse.SC_FORBIDDEN, "FAILED", response);
    }

    static void sendChallenge(MoSettings moSettings, SecureRandom random, HttpSession session, String name, HttpServletResponse response) throws IOException {
        // Anonymous callers get 401, and no challenge is stored.
        if (StringUtils.isBlank(moSettings.getCurrentLoggedInUser())) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // 32 random bytes encode to 43 base64url characters without padding.
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        String encoded = BaseEncoding.base64Url().omitPadding().encode(challenge);
        // Overwrites any earlier challenge of the same name, so only the latest GET can be
        // answered.
        session.setAttribute(name, encoded);
        JsonObject result = new JsonObject();
        result.addProperty("challenge", encoded);
        response.setContentType("application/json");
        response.getWriter().write(result.toString());
    }

    // A challenge answers one response only: it leaves the session as it is read.
    static String takeChallenge(HttpSession session, String name) {
        // Null when no challenge was issued; CollectedClientData.matches then refuses the
        // response.
        String challenge = (String) session.getAttribute(name);
        session.removeAttribute(name);
        return challenge;
    }

    static void sendResponse(int status, String result, HttpServletResponse response) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", result);
        // The status is set before the body is written, because it cannot change once the response
        // is committed.
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().write(body.toString());
    }
}
