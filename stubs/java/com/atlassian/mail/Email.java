// Stand-in for atlassian-mail's Email (Bamboo host API).
package com.atlassian.mail;

/**
 * Holds one outgoing mail; setters chain, and toString renders headers, blank line, body.
 */
public class Email {
    private final String to;
    private String from;
    private String subject;
    private String body;
    private String mimeType;

    public Email(String to) {
        this.to = to;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    @Override
    public String toString() {
        return "To: " + to + "\nFrom: " + from + "\nSubject: " + subject + "\nContent-Type: " + mimeType + "\n\n" + body + "\n";
    }
}
