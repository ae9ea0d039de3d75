// Stand-in for the host's repackaged org.json JSONArray (Bamboo host API): hands on to org.json.
package com.atlassian.json.jsonorg;

public class JSONArray extends org.json.JSONArray {
}
