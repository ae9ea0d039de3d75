/*
 * Uses the challenge handling and JSON replies of MoSaveCredentials but keeps its challenge under
 * its own session attribute, so a registration challenge cannot answer an assertion. A POST first
 * takes the stored challenge. It then decodes the browser's fields, loads the user's saved
 * credential and prepares the signature check before testing every condition in one expression.
 * Any exception on the way is logged and ends in the same 403 FAILED reply as a failed check.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.webauthn.utils.AuthenticatorData;
import com.lanvirio.twofactor.webauthn.utils.CollectedClientData;
import com.lanvirio.twofactor.webauthn.utils.PublicKeyCredential;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validation with a registered WebAuthn credential. GET gives the current user a new challenge;
 * POST takes the result of navigator.credentials.get and marks the session as validated by
 * WebAuthn only when the challenge, origin and relying party match and the signature over the
 * authenticator data and the client data hash verifies with the stored public key. A challenge is
 * used once, so a replayed assertion is refused.
 */
public class FinishAssertion extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(FinishAssertion.class);

    /**
     * Distinct from the registration name, so each ceremony accepts only its own challenge.
     */
    private static final String CHALLENGE = "webauthn_assertion_challenge";

    private final SecureRandom random = new SecureRandom();

    private MoSettings moSettings;

    public FinishAssertion(MoSettings moSettings) {
        this.moSettings = moSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MoSaveCredentials.sendChallenge(moSettings, random, request.getSession(), CHALLENGE, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only the signed-in user's stored credential is checked; no username is taken from the
        // request.
        String username = moSettings.getCurrentLoggedInUser();
        HttpSession session = request.getSession();
        // Taken before any check, so even a refused POST uses up the challenge, and a retry needs
        // another GET first.
        String challenge = MoSaveCredentials.takeChallenge(session, CHALLENGE);
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            byte[] clientDataJSON = decoder.decode(request.getParameter("clientDataJSON"));
            byte[] authenticatorDataBytes = decoder.decode(request.getParameter("authenticatorData"));
            PublicKeyCredential credential = moSettings.getUserCred(username).getCredential();
            // The public key and algorithm come from the attestation object saved at registration,
            // not from the assertion.
            AuthenticatorData registered = credential.getResponse().getAttestationObject().getAuthenticatorData();
            AuthenticatorData authenticatorData = new AuthenticatorData(authenticatorDataBytes);
            String baseUrl = moSettings.getApplicationBaseUrl();

            Signature signature = Signature.getInstance(registered.getSignatureAlgorithm());
            signature.initVerify(registered.getCredentialPublicKey());
            // WebAuthn signs the authenticator data followed by the SHA-256 of the client data, so
            // these two updates must stay in this order.
            signature.update(authenticatorDataBytes);
            signature.update(MessageDigest.getInstance("SHA-256").digest(clientDataJSON));

            // The tests run left to right and stop at the first failure. The raw id sent in the
            // request must equal the stored credential's id before the signature is checked.
            if (StringUtils.isNotBlank(username) && Arrays.equals(credential.getRawId(), decoder.decode(request.getParameter("id")))
                    && authenticatorData.isUserPresent() && authenticatorData.isFor(baseUrl)
                    && new CollectedClientData(clientDataJSON).matches("webauthn.get", challenge, CollectedClientData.originOf(baseUrl))
                    && signature.verify(decoder.decode(request.getParameter("signature")))) {
                // Same session attribute that a successful registration sets.
                session.setAttribute("validate_WebAuthn_successfully", "TRUE");
                LOGGER.debug("WebAuthn assertion verified for " + username);
                MoSaveCredentials.sendResponse(HttpServletResponse.SC_OK, "SUCCESS", response);
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Invalid WebAuthn assertion: " + e);
        }
        // Reached by every failed check and every caught exception.
        MoSaveCredentials.sendResponse(HttpServletResponse.SC_FORBIDDEN, "FAILED", response);
    }
}
