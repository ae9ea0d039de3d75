// Stand-in for atlassian-mail's MailFactory (Bamboo host API): the host has one default SMTP server.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public class MailFactory {
    private static final MailServerManager SERVER_MANAGER = new MailServerManager();

    public static MailServerManager getServerManager() {
        return SERVER_MANAGER;
    }
}
