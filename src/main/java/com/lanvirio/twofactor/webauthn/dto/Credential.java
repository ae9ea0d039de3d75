/*
 * Wraps one PublicKeyCredential, built either from a JSON string with Gson or from an existing
 * object, and turns it back into JSON with the credential's own encode method.
 */
package com.lanvirio.twofactor.webauthn.dto;

import com.google.gson.Gson;
import com.lanvirio.twofactor.webauthn.utils.PublicKeyCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Credential {
    private static Log LOGGER = LogFactory.getLog(Credential.class);
    private PublicKeyCredential credential;

    public Credential() {
    }

    /**
     * Throws NullPointerException if the no-argument constructor was used and no credential was
     * set afterwards.
     */
    public String toJson(){
        return credential.encode();
    }

    /**
     * Gson fills every field of PublicKeyCredential from the matching JSON keys, so the JSON must
     * follow that class's field names.
     */
    public Credential(String json){
        Gson gson = new Gson();
        credential = gson.fromJson(json, PublicKeyCredential.class);

    }

    public Credential(PublicKeyCredential credential) {
        this.credential = credential;
    }

    public PublicKeyCredential getCredential() {
        return credential;
    }

    public void setCredential(PublicKeyCredential credential) {
        this.credential = credential;
    }

}
