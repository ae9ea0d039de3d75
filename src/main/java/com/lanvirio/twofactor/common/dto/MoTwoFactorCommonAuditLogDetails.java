package com.lanvirio.twofactor.common.dto;

/**
 * One entry of the old audit log list, stored as JSON in the plugin settings.
 */
public class MoTwoFactorCommonAuditLogDetails {

    private String username;

    private String ipAddress;

    private String loginDateWithTime;

    private String action;

    private String loginMethod;

    public String getUsername() {
        return username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getLoginDateWithTime() {
        return loginDateWithTime;
    }

    public String getAction() {
        return action;
    }

    public String getLoginMethod() {
        return loginMethod;
    }
}
