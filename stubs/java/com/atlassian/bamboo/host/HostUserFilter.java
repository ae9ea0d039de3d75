// Part of the stand-in Bamboo host (stubs/): the user kept in the session is the current user of
// the request, for SAL's UserManager.
package com.atlassian.bamboo.host;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HostUserFilter implements Filter {
    public static final String SESSION_USER = "bamboo.user";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        HostDirectory.setCurrentUser(session == null ? null : (String) session.getAttribute(SESSION_USER));
        try {
            chain.doFilter(request, response);
        } finally {
            HostDirectory.setCurrentUser(null);
        }
    }

    @Override
    public void destroy() {
    }
}
