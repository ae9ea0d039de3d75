package com.lanvirio.twofactor.webauthn.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * The CBOR attestation object of a registration; only its authenticator data is read.
 */
public class AttestationObject {

    private AuthenticatorData authenticatorData;

    public AttestationObject(byte[] cbor) throws IOException {
        JsonNode attestation = AuthenticatorData.CBOR.readTree(cbor);
        authenticatorData = new AuthenticatorData(attestation.path("authData").binaryValue());
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }
}
