package com.lanvirio.twofactor.webauthn.utils;

import com.google.gson.Gson;

/**
 * A registered credential: its id, type, raw id and the attestation response it came with.
 */
public class PublicKeyCredential {

    private String id;

    private String type;

    private byte[] rawId;

    private AuthenticatorAttestationResponse response;

    public PublicKeyCredential(String id, String type, byte[] rawId, AuthenticatorAttestationResponse response) {
        this.id = id;
        this.type = type;
        this.rawId = rawId;
        this.response = response;
    }

    public String encode() {
        return new Gson().toJson(this);
    }

    public byte[] getRawId() {
        return rawId;
    }

    public AuthenticatorAttestationResponse getResponse() {
        return response;
    }
}
