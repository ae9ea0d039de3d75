// Stand-in for atlassian-mail's MailServerManager (Bamboo host API).
package com.atlassian.mail.server;

public class MailServerManager {
    private final SMTPMailServer defaultServer = new SMTPMailServer();

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultServer;
    }
}
