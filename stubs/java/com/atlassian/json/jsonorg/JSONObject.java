// Stand-in for the host's repackaged org.json JSONObject (Bamboo host API): hands on to org.json.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }
}
