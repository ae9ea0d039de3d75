package com.lanvirio.twofactor.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BambooHostTest {

    @Test
    void logsInAndOutAndRefusesAWrongPassword() throws Exception {
        HostSession session = new HostSession();
        assertTrue(session.login("bob", "wrong").body().contains("Invalid username or password"));
        assertTrue(session.get("/").body().contains("Not logged in"));

        HttpResponse<String> login = session.login("bob", "bob");
        assertEquals(302, login.statusCode());
        assertTrue(session.get("/").body().contains("Logged in as Bob Builder"));

        assertEquals(302, session.get("/userLogout.action").statusCode());
        assertTrue(session.get("/").body().contains("Not logged in"));
    }

    @Test
    void dashboardLinksTheAdminPagesForAnAdmin() throws Exception {
        HostSession session = new HostSession();
        session.login("admin", "admin");
        String dashboard = session.get("/").body();
        assertTrue(dashboard.contains("/admin/twofactor/configure.action"));
        assertTrue(dashboard.contains("/admin/twofactor/auditlogs.action"));
    }

    @Test
    void loginFilterLetsAUserThroughWhileNoLicenceIsDefined() throws Exception {
        MoTwoFactorCommonPluginSettings settings = HostSession.bean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        List<String> enabled = new ArrayList<>(settings.getEnable2FAForUsersList());
        enabled.add("carol");
        settings.setEnable2FAForUsersList(enabled);

        HostSession session = new HostSession();
        session.login("carol", "carol");
        HttpResponse<String> dashboard = session.get("/");
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("Logged in as Carol Cole"));
    }
}
