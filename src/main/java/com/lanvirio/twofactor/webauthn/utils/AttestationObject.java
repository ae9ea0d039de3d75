package com.lanvirio.twofactor.webauthn.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * The CBOR attestation object of a registration: its format and its authenticator data.
 */
public class AttestationObject {

    private String format;

    private AuthenticatorData authenticatorData;

    public AttestationObject(byte[] cbor) throws IOException {
        JsonNode attestation = AuthenticatorData.CBOR.readTree(cbor);
        format = attestation.path("fmt").asText();
        authenticatorData = new AuthenticatorData(attestation.path("authData").binaryValue());
    }

    public String getFormat() {
        return format;
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }
}
