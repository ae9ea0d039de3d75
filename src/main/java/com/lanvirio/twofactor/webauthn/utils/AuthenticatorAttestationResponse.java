package com.lanvirio.twofactor.webauthn.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * The response of navigator.credentials.create: the client data and the attestation object, both
 * base64url as the browser gives them. Only these two are serialised; the decoded attestation
 * object is rebuilt on demand.
 */
public class AuthenticatorAttestationResponse {

    private String clientDataJSON;

    private String attestationObject;

    private transient AttestationObject decodedAttestationObject;

    public AuthenticatorAttestationResponse(JsonElement json) throws IOException {
        JsonObject response = json.getAsJsonObject();
        clientDataJSON = response.get("clientDataJSON").getAsString();
        attestationObject = response.get("attestationObject").getAsString();
        decodedAttestationObject = new AttestationObject(Base64.getUrlDecoder().decode(attestationObject));
    }

    public AttestationObject getAttestationObject() {
        if (decodedAttestationObject == null) {
            try {
                decodedAttestationObject = new AttestationObject(Base64.getUrlDecoder().decode(attestationObject));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return decodedAttestationObject;
    }

    public byte[] getClientDataJSON() {
        return Base64.getUrlDecoder().decode(clientDataJSON);
    }
}
