// Stand-in for Bamboo's XsrfTokenUtils (Bamboo host API): one random token kept in the session.
package com.atlassian.bamboo.security.xsrf;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class XsrfTokenUtils {
    public static String getXsrfToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String token = (String) session.getAttribute("atl_token");
        if (token == null) {
            token = UUID.randomUUID().toString();
            session.setAttribute("atl_token", token);
        }
        return token;
    }
}
