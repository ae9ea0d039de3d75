package com.lanvirio.twofactor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanvirio.twofactor.common.dto.MoLogEntity;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MoAuditServiceTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private MoAuditService auditService;

    @BeforeEach
    void setUp() {
        ActiveObjects activeObjects = new ActiveObjects();
        activeObjects.migrate(MoLogEntity.class);
        auditService = new MoAuditService(activeObjects);
        long now = System.currentTimeMillis();
        auditService.add("Alice", "10.0.0.1", new Date(now - 1000), "Login Successful", "OtpOverEmail");
        auditService.add("bob", "10.0.0.2", new Date(now - 2000), "Login Failed", "OtpOverSms");
        auditService.add("malice", "10.0.0.11", new Date(now - 10 * DAY), "Login Successful", "GoogleAuthenticator");
        auditService.add("carol", "10.0.0.1", new Date(now - 40 * DAY), "Temporarily Locked", "");
    }

    private List<String> users(List<MoLogEntity> logs) {
        return logs.stream().map(MoLogEntity::getUserName).collect(Collectors.toList());
    }

    @Test
    void filtersByUserIpActionAndPeriodNewestFirst() {
        assertEquals(List.of("Alice", "bob", "malice", "carol"), users(auditService.getLogs(1, "All Actions", "All Days", "", "", 20)));
        assertEquals(List.of("Alice", "malice"), users(auditService.getLogs(1, "All Actions", "All Days", "ALI", null, 20)));
        assertEquals(List.of("Alice", "carol"), users(auditService.getLogs(1, "All Actions", "All Days", "", "10.0.0.1", 20)));
        assertEquals(List.of("Alice", "malice"), users(auditService.getLogs(1, "Login Successful", "All Days", "", "", 20)));
        assertEquals(List.of("Alice", "bob"), users(auditService.getLogs(1, "All Actions", "7", "", "", 20)));
        assertEquals(1, auditService.getSize("Login Successful", "30", "ali", "10.0.0.1"));
    }

    @Test
    void pagesAndReturnsAllForMinusOne() {
        for (int i = 0; i < 21; i++) {
            auditService.add("user" + i, "10.1.0.1", new Date(System.currentTimeMillis() + i * 1000L), "Login Successful", "");
        }
        List<MoLogEntity> firstPage = auditService.getLogs(1, "All Actions", "All Days", "user", "", 20);
        assertEquals(20, firstPage.size());
        assertEquals("user20", firstPage.get(0).getUserName());
        assertEquals(List.of("user0"), users(auditService.getLogs(2, "All Actions", "All Days", "user", "", 20)));
        assertEquals(25, auditService.getLogs(0, "All Actions", "All Days", "", "", -1).size());
        assertEquals(25, auditService.getSize("All Actions", "All Days", "", ""));
    }

    @Test
    void deletesByAgeAndZeroDeletesAll() {
        auditService.delete(30);
        assertEquals(List.of("Alice", "bob", "malice"), users(auditService.getLogs(0, "All Actions", "All Days", "", "", -1)));
        auditService.delete(5);
        assertEquals(List.of("Alice", "bob"), users(auditService.getLogs(0, "All Actions", "All Days", "", "", -1)));
        auditService.delete(0);
        assertEquals(0, auditService.getSize("All Actions", "All Days", "", ""));
    }
}
