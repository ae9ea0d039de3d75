package com.lanvirio.twofactor.webauthn.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * The client data the browser signed: the ceremony type, the challenge (base64url) and the origin.
 */
public class CollectedClientData {

    private JsonObject clientData;

    public CollectedClientData(byte[] json) {
        clientData = new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The origin of a page under the base URL: scheme, host and port.
     */
    public static String originOf(String baseUrl) {
        URI uri = URI.create(baseUrl);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * The challenge is compared without base64 padding, as browsers leave it out.
     */
    public boolean matches(String type, String challenge, String origin) {
        return challenge != null && StringUtils.equals(type, clientData.get("type").getAsString())
                && StringUtils.equals(StringUtils.stripEnd(challenge, "="), StringUtils.stripEnd(clientData.get("challenge").getAsString(), "="))
                && StringUtils.equals(origin, clientData.get("origin").getAsString());
    }
}
