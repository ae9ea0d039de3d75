/*
 * Servlet that holds a credential id sent by the client. POST stores the comma-separated string in
 * the caller's HTTP session and parses it into an int array kept in a static field; GET returns
 * the session copy as JSON under credId. The static arr and strArr fields are shared by all
 * requests and sessions, so arr holds the numbers from the most recent POST, and other code
 * reaches both fields through the static accessors.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoMakeCredentials extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoMakeCredentials.class);
    private static int[] arr;
    private static String strArr;


    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {

            JSONObject result = new JSONObject();

            // Reads the string doPost stored in this same session; getSession creates a session if
            // none exists, and then the value is absent.
            result.put("credId", request.getSession().getAttribute("credentialId"));
            sendSuccessResponse(result.toString(), response);
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching the credential id :" + e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Expects decimal numbers separated by commas, e.g. "12,250,7" becomes {12, 250, 7}. A missing
     * parameter throws at split and a non-number throws NumberFormatException, and neither is
     * caught here. The session attribute is set before parsing, so it keeps the raw string even
     * when parsing fails.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject result = new JSONObject();
        String credentialId = request.getParameter("credentialId");
        request.getSession().setAttribute("credentialId", credentialId);
        String items[] = credentialId.split(",");

        int[] credentialIdNumbers = new int[items.length];
        for(int i = 0; i < items.length; i++){
            credentialIdNumbers[i] = Integer.parseInt(items[i]);
        }
        LOGGER.debug("In post request successfully");
        setArr(credentialIdNumbers);
        // result is never filled, so the body is {}.
        sendSuccessResponse(result.toString(), response);
    }

    private void sendSuccessResponse(String result, HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    public static int[] getArr() {
        return arr;
    }

    public static void setArr(int[] arr) {
        MoMakeCredentials.arr = arr;
    }

    public static String getStrArr() {
        return strArr;
    }

    public static void setStrArr(String strArr) {
        MoMakeCredentials.strArr = strArr;
    }

}
