/*
 * Sends one form-encoded POST and returns the response body as text. The parameters are encoded as
 * UTF-8. The given content type is set first and the extra headers are applied after it, so a
 * Content-Type entry in headers replaces it.
 */
package com.lanvirio.twofactor.webauthn.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class MoHttpUtils {

    /**
     * Posts the parameters as a form to the URL and returns the response body.
     */
    public static String sendPostRequest(String url, List<NameValuePair> params, String contentType, Map<String, String> headers) throws IOException {
        HttpPost postRequest = new HttpPost(url);
        postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        postRequest.setHeader("Content-Type", contentType);
        if (headers != null) {
            headers.forEach(postRequest::setHeader);
        }
        // A new default client is built for each call, and try-with-resources closes it together
        // with the response, so nothing is kept between calls.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(postRequest)) {
            // A response with no entity gives an empty string. Otherwise EntityUtils decodes the
            // whole body.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        }
    }
}
