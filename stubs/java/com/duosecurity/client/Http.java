// Stand-in for Duo's client (com.duosecurity:duo-client), whose sign-in service is not rebuilt here.
// It answers from the host's users file: preauth gives "auth" for a user enrolled with Duo and
// "enroll" with a local enrol URL for the others; auth gives "allow" or "deny" as the file says
// that user's device does.
package com.duosecurity.client;

import com.atlassian.bamboo.host.HostDirectory;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Http {
    private final String uri;
    private final Map<String, String> params = new HashMap<>();
    private boolean signed;

    public Http(String method, String host, String uri) {
        this.uri = uri;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void signRequest(String integrationKey, String secretKey) {
        signed = StringUtils.isNoneBlank(integrationKey, secretKey);
    }

    public String executeRequestRaw() throws Exception {
        if (!signed) {
            throw new Exception("401 Unauthorized: request not signed");
        }
        HostDirectory.HostUser user = HostDirectory.get().findUser(params.get("username"));
        String device = user == null ? "" : user.getDuoDevice();
        JsonObject response = new JsonObject();
        if (uri.endsWith("/preauth")) {
            if (StringUtils.isBlank(device)) {
                response.addProperty("result", "enroll");
                response.addProperty("enroll_portal_url", System.getProperty("bamboo.baseurl", "http://localhost:8085") + "/duo/enroll?username=" + params.get("username"));
            } else {
                response.addProperty("result", "auth");
            }
        } else {
            response.addProperty("result", "allow".equals(device) ? "allow" : "deny");
        }
        JsonObject body = new JsonObject();
        body.addProperty("stat", "OK");
        body.add("response", response);
        return body.toString();
    }
}
