/*
 * Sends requests through the running host's login filter with two factor on. A user enabled for
 * two factor must still reach the dashboard while no licence is present. A return destination that
 * names another host must be held under this host's base URL. The SSO and skip-URL settings must
 * act only on exact addresses.
 */
package com.lanvirio.twofactor.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BambooHostTest {

    @Test
    void loginFilterLetsAUserThroughWhileNoLicenceIsDefined() throws Exception {
        MoTwoFactorCommonPluginSettings settings = HostSession.bean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        // Copies the current list, adds carol and stores it back, so users who were already
        // enabled stay enabled.
        List<String> enabled = new ArrayList<>(settings.getEnable2FAForUsersList());
        enabled.add("carol");
        settings.setEnable2FAForUsersList(enabled);

        HostSession session = HostSession.loggedIn("carol");
        HttpResponse<String> dashboard = session.get("/");
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("Logged in as Carol Cole"));
    }

    @Test
    void loginFilterTakesOnlyThisHostsAddressesAndWholeMatches() throws Exception {
        MoTwoFactorCommonPluginSettings settings = HostSession.bean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        HostSession anonymous = new HostSession();
        String base = anonymous.baseUrl;
        // The destination names another host and carries this base URL only in its query. The
        // return cookie must start with the base URL followed by that URL, so the destination
        // stays on this host.
        anonymous.get("/userlogin.action?os_destination=" + URLEncoder.encode("http://evil.example/?next=" + base, StandardCharsets.UTF_8));
        assertTrue(anonymous.cookie("BAMBOO_RETURNTOCOOKIE").startsWith(base + "http"), anonymous.cookie("BAMBOO_RETURNTOCOOKIE"));

        settings.setIgnore2FAAfterSso(true);
        // The SSO cookie must be set only by a request to the SSO login URL itself, not by a
        // request to /.
        settings.setSsoLoginUrl(base + "/plugins/servlet/saml/auth");
        anonymous.get("/");
        assertNull(anonymous.cookie("Bamboo_loginWithSso"));
        anonymous.get("/plugins/servlet/saml/auth");
        assertNotNull(anonymous.cookie("Bamboo_loginWithSso"));
        settings.setIgnore2FAAfterSso(false);

        // The skip list holds only /browse/PROJ, so / is not skipped, and the locked-out cookie
        // must send the request to user_locked.
        settings.setSkip2faUrls(base + "/browse/PROJ");
        anonymous.cookie("ISUSERLOCKEDOUT", "ShowLockedOutTemplate");
        assertTrue(HostSession.location(anonymous.get("/")).endsWith("/plugins/servlet/twofactor/user_locked"));
        // Clears the skip list so later tests are unaffected.
        settings.setSkip2faUrls("");
    }
}
