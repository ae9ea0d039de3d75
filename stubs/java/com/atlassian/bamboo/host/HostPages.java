// Part of the stand-in Bamboo host (stubs/): the host's own pages. The login form checks the users
// file and keeps the user in the session; logout ends the session; the dashboard shows who is
// logged in and links the plug-in's admin pages of the descriptor; the user directory page lets an
// admin add and delete users and group memberships and delete groups, publishing the matching Crowd
// events; the SMS gateway writes each message to the outbox; the Duo enrol and add-on pages are
// placeholders for services that are not rebuilt.
package com.atlassian.bamboo.host;

import com.atlassian.bamboo.fileserver.SystemDirectory;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.event.api.EventPublisher;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class HostPages extends HttpServlet {
    public static final String USERS_PAGE = "/admin/users.action";
    public static final String SMS_GATEWAY = "/smsgateway";
    private static final AtomicInteger SMS_COUNTER = new AtomicInteger();

    private final String baseUrl;
    private final HostDirectory directory;
    private final EventPublisher eventPublisher;
    private final HostActionDispatcher actions;

    public HostPages(String baseUrl, HostDirectory directory, EventPublisher eventPublisher, HostActionDispatcher actions) {
        this.baseUrl = baseUrl;
        this.directory = directory;
        this.eventPublisher = eventPublisher;
        this.actions = actions;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        switch (request.getServletPath()) {
            case "/userlogin.action":
                login(request, response);
                break;
            case "/userLogout.action":
                HttpSession session = request.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                response.sendRedirect(baseUrl + "/");
                break;
            case USERS_PAGE:
                users(request, response);
                break;
            case SMS_GATEWAY:
                sms(request, response);
                break;
            case "/duo/enroll":
                page(response, "Duo enrolment", "<p>Duo's enrolment portal is not rebuilt here. " + escape(request.getParameter("username"))
                        + " is enrolled when the users file names a Duo device for them.</p>");
                break;
            // The app management page here is one fixed line, unlike the Universal Plugin Manager,
            // which lists installed apps and lets an admin install, license and configure them.
            case "/plugins/servlet/upm":
                page(response, "Manage apps", "<p>Two Factor Authentication: no licence is installed.</p>");
                break;
            // Only the root path gets a page here, and any other path not matched above gets a
            // 404, whereas Bamboo itself serves its whole user interface.
            default:
                if (!"/".equals(request.getRequestURI())) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                dashboard(response);
        }
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String destination = StringUtils.defaultString(request.getParameter("os_destination"));
        String error = "";
        if ("POST".equals(request.getMethod())) {
            HostDirectory.HostUser user = directory.authenticate(request.getParameter("os_username"), request.getParameter("os_password"));
            if (user != null) {
                HttpSession old = request.getSession(false);
                if (old != null) {
                    old.invalidate();
                }
                request.getSession(true).setAttribute(HostUserFilter.SESSION_USER, user.getName());
                response.sendRedirect(StringUtils.isBlank(destination) ? baseUrl + "/"
                        : destination.startsWith("http") ? destination : baseUrl + StringUtils.prependIfMissing(destination, "/"));
                return;
            }
            error = "<p class=\"error\">Invalid username or password.</p>";
        }
        page(response, "Log in", error + "<form method=\"post\" action=\"" + baseUrl + "/userlogin.action\">"
                + "<label>Username <input name=\"os_username\"></label> <label>Password <input type=\"password\" name=\"os_password\"></label>"
                + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escape(destination) + "\"> <button>Log in</button></form>");
    }

    private void dashboard(HttpServletResponse response) throws IOException {
        HostDirectory.HostUser user = (HostDirectory.HostUser) directory.getRemoteUser();
        StringBuilder body = new StringBuilder();
        if (user == null) {
            body.append("<p>Not logged in. <a href=\"").append(baseUrl).append("/userlogin.action\">Log in</a></p>");
        } else {
            body.append("<p>Logged in as ").append(escape(user.getFullName())).append(" (").append(escape(user.getName())).append("). <a href=\"")
                    .append(baseUrl).append("/userLogout.action\">Log out</a></p><ul><li><a href=\"").append(baseUrl)
                    .append("/plugins/servlet/twofactor/configure2fabyuser\">My two-factor settings</a></li></ul>");
            if (directory.isAdmin(user.getName())) {
                body.append("<h2>Administration</h2><ul>");
                for (String path : actions.getActionPaths()) {
                    body.append("<li><a href=\"").append(baseUrl).append(path).append("\">Two Factor: ")
                            .append(StringUtils.substringBetween(path, "twofactor/", ".action")).append("</a></li>");
                }
                body.append("<li><a href=\"").append(baseUrl).append(USERS_PAGE).append("\">User directory</a></li></ul>");
            }
        }
        page(response, "Dashboard", body.toString());
    }

    private void users(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String current = directory.getRemoteUsername();
        if (current == null || !directory.isAdmin(current)) {
            response.sendRedirect(baseUrl + "/userlogin.action?os_destination=" + USERS_PAGE);
            return;
        }
        if ("POST".equals(request.getMethod())) {
            String username = StringUtils.trimToEmpty(request.getParameter("username"));
            String group = StringUtils.trimToEmpty(request.getParameter("group"));
            String op = StringUtils.defaultString(request.getParameter("op"));
            if (op.endsWith("Membership") && directory.findUser(username) == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "There is no user " + username);
                return;
            }
            switch (op) {
                case "addUser":
                    HostDirectory.HostUser user = new HostDirectory.HostUser(username, request.getParameter("password"),
                            request.getParameter("fullName"), request.getParameter("email"), true, "");
                    directory.addUser(user);
                    eventPublisher.publish(new UserCreatedEvent(user));
                    break;
                case "deleteUser":
                    directory.deleteUser(username);
                    eventPublisher.publish(new UserDeletedEvent(username));
                    break;
                case "addMembership":
                    directory.addMembership(username, group);
                    eventPublisher.publish(new GroupMembershipCreatedEvent(username, group));
                    break;
                case "removeMembership":
                    if (directory.removeMembership(username, group)) {
                        eventPublisher.publish(new GroupMembershipDeletedEvent(username, group));
                    }
                    break;
                case "deleteGroup":
                    directory.deleteGroup(group);
                    eventPublisher.publish(new GroupDeletedEvent(group));
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
            }
            response.sendRedirect(baseUrl + USERS_PAGE);
            return;
        }
        StringBuilder body = new StringBuilder("<table border=\"1\"><tr><th>Username</th><th>Full name</th><th>Email</th><th>Groups</th></tr>");
        for (HostDirectory.HostUser user : directory.getUsers()) {
            body.append("<tr><td>").append(escape(user.getName())).append("</td><td>").append(escape(user.getFullName())).append("</td><td>")
                    .append(escape(user.getEmail())).append("</td><td>").append(escape(String.join(", ", user.getGroups()))).append("</td></tr>");
        }
        body.append("</table><p>Groups: ").append(escape(String.join(", ", directory.getGroups()))).append("</p>");
        String form = "<form method=\"post\"><input type=\"hidden\" name=\"op\" value=\"%s\">%s <button>%s</button></form>";
        String name = "<input name=\"username\" placeholder=\"username\">";
        String group = "<input name=\"group\" placeholder=\"group\">";
        body.append(String.format(form, "addUser", name + "<input name=\"password\" placeholder=\"password\">"
                + "<input name=\"fullName\" placeholder=\"full name\"><input name=\"email\" placeholder=\"email\">", "Add user"));
        body.append(String.format(form, "deleteUser", name, "Delete user"));
        body.append(String.format(form, "addMembership", name + group, "Add to group"));
        body.append(String.format(form, "removeMembership", name + group, "Remove from group"));
        body.append(String.format(form, "deleteGroup", group, "Delete group"));
        page(response, "User directory", body.toString());
    }

    // The plug-in's Custom Gateway fills the phone in without URL encoding, so a '+' stays a '+'.
    private void sms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String phone = "";
        for (String pair : StringUtils.split(StringUtils.defaultString(request.getQueryString()), '&')) {
            if (pair.startsWith("phone=")) {
                phone = URLDecoder.decode(pair.substring(6).replace("+", "%2B"), StandardCharsets.UTF_8);
            }
        }
        File outbox = new File(SystemDirectory.getApplicationHome(), "outbox");
        outbox.mkdirs();
        String name = "sms-" + System.currentTimeMillis() + "-" + SMS_COUNTER.incrementAndGet() + ".txt";
        Files.write(new File(outbox, name).toPath(), ("To: " + phone + "\n\n" + request.getParameter("message") + "\n").getBytes(StandardCharsets.UTF_8));
        response.setContentType("text/plain");
        response.getWriter().write("Message sent to " + phone);
    }

    private void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + title + " - Bamboo</title></head><body><h1>" + title
                + "</h1><p><a href=\"" + baseUrl + "/\">Dashboard</a></p>" + body + "</body></html>");
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(StringUtils.defaultString(text));
    }
}
