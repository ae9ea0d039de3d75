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
    void loginFilterLetsAUserThroughWhileNoLicenceIsDefined() throws Exception {
        MoTwoFactorCommonPluginSettings settings = HostSession.bean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        List<String> enabled = new ArrayList<>(settings.getEnable2FAForUsersList());
        enabled.add("carol");
        settings.setEnable2FAForUsersList(enabled);

        HostSession session = HostSession.loggedIn("carol");
        HttpResponse<String> dashboard = session.get("/");
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("Logged in as Carol Cole"));
    }
}
