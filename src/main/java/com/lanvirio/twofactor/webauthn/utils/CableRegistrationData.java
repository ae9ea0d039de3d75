package com.lanvirio.twofactor.webauthn.utils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The "cableRegistration" extension output, kept as decoded.
 */
public class CableRegistrationData implements AttestationExtension {

    private JsonNode value;

    public CableRegistrationData(JsonNode value) {
        this.value = value;
    }
}
