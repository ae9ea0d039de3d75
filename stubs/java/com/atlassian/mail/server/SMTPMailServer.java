// Stand-in for atlassian-mail's SMTPMailServer (Bamboo host API): instead of SMTP, each mail is written
// as one file to the outbox folder under the host's home.
package com.atlassian.mail.server;

import com.atlassian.bamboo.fileserver.SystemDirectory;
import com.atlassian.mail.Email;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class SMTPMailServer {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public String getDefaultFrom() {
        return "bamboo@localhost";
    }

    public void send(Email email) {
        File outbox = new File(SystemDirectory.getApplicationHome(), "outbox");
        outbox.mkdirs();
        String name = "mail-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".txt";
        try {
            Files.write(new File(outbox, name).toPath(), email.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
