/*
 * Mutable holder for one user's two-factor settings: whether 2FA is on, secrets, security answers,
 * configured and current methods, remembered devices, backup codes, hardware-token and WebAuthn
 * state, and phone details. The constructor fills every field with an empty, non-null default.
 * Collection getters return the object's own instances, so changes a caller makes through them
 * change this object. The String overload of setConfigured2FAMethodsByUser depends on that to add
 * one method in place.
 */
package com.lanvirio.twofactor.common.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoTwoFactorCommonUserSettings {
    private Boolean enable2FaForUser;
    private String totpSecret;
    private String userSalt;

    private Map<String, String> securityQuestionAnswer;
    private List<String> configured2FAMethodsByUser;
    private String current2FAMethod;
    private List<String> rememberMeDeviceDetails;
    private List<String> backupCodes;
    private Boolean isWebAuthnConfigured;
    private String hardwareTokenKey;
    private Map<String, String> hardwareTokenU2FDeviceDetails;
    private String countryCode;
    private String mobileNumber;

    /**
     * Every field starts as FALSE, an empty string or an empty mutable collection, so getters
     * return non-null values until a setter stores null.
     */
    public MoTwoFactorCommonUserSettings(){
        enable2FaForUser = Boolean.FALSE;
        totpSecret = "";
        userSalt = "";
        securityQuestionAnswer = new HashMap<>();
        configured2FAMethodsByUser = new ArrayList<>();
        current2FAMethod = "";
        rememberMeDeviceDetails = new ArrayList<>();
        backupCodes = new ArrayList<>();
        hardwareTokenKey = "";
        hardwareTokenU2FDeviceDetails = new HashMap<>();
        countryCode = "";
        mobileNumber = "";
        isWebAuthnConfigured = Boolean.FALSE;
    }

    public Boolean getEnable2FaForUser() {
        return enable2FaForUser;
    }

    public void setEnable2FaForUser(Boolean enable2FaForUser) {
        this.enable2FaForUser = enable2FaForUser;
    }

    public String getTotpSecret() {
        return totpSecret;
    }

    public void setTotpSecret(String totpSecret) {
        this.totpSecret = totpSecret;
    }

    public String getUserSalt() {
        return userSalt;
    }

    public void setUserSalt(String userSalt) {
        this.userSalt = userSalt;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getSecurityQuestionAnswer() {
        return securityQuestionAnswer;
    }

    public void setSecurityQuestionAnswer(Map<String, String> securityQuestionAnswer) {
        this.securityQuestionAnswer = securityQuestionAnswer;
    }

    public List<String> getConfigured2FAMethodsByUser() {
        return configured2FAMethodsByUser;
    }

    public void setConfigured2FAMethodsByUser(List<String> configured2FAMethodsByUser) {
        this.configured2FAMethodsByUser = configured2FAMethodsByUser;
    }

    /**
     * Adds one method so that it appears exactly once, at the end of the list. Every existing copy
     * is removed first, then the value is appended. For example, ["TOTP","SMS"] plus "TOTP" gives
     * ["SMS","TOTP"]. The list is changed in place, so it must be mutable and non-null.
     */
    public void setConfigured2FAMethodsByUser(String configured2FAMethodsByUser) {
        List<String> methodConfiguredByUser = getConfigured2FAMethodsByUser();
        methodConfiguredByUser.removeAll(Collections.singleton(configured2FAMethodsByUser));
        methodConfiguredByUser.add(configured2FAMethodsByUser);
        // The argument is a List, so this resolves to the List overload and stores the same list
        // reference again; it does not recurse.
        setConfigured2FAMethodsByUser(methodConfiguredByUser);
    }

    public String getCurrent2FAMethod() {
        return current2FAMethod;
    }

    public void setCurrent2FAMethod(String current2FAMethod) {
        this.current2FAMethod = current2FAMethod;
    }

    public List<String> getRememberMeDeviceDetails() {
        return rememberMeDeviceDetails;
    }

    public void setRememberMeDeviceDetails(List<String> rememberMeDeviceDetails) {
        this.rememberMeDeviceDetails = rememberMeDeviceDetails;
    }

    public List<String> getBackupCodes() {
        return backupCodes;
    }

    public void setBackupCodes(List<String> backupCodes) {
        this.backupCodes = backupCodes;
    }

    public String getHardwareTokenKey() {
        return hardwareTokenKey;
    }

    public void setHardwareTokenKey(String hardwareTokenKey) {
        this.hardwareTokenKey = hardwareTokenKey;
    }

    public Map<String, String> getHardwareTokenU2FDeviceDetails() {
        return hardwareTokenU2FDeviceDetails;
    }

    public void setHardwareTokenU2FDeviceDetails(Map<String, String> hardwareTokenU2FDeviceDetails) {
        this.hardwareTokenU2FDeviceDetails = hardwareTokenU2FDeviceDetails;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public Boolean getIsWebAuthnConfigured() {
        return isWebAuthnConfigured;
    }

    public void setIsWebAuthnConfigured(Boolean isWebAuthnConfigured) {
        this.isWebAuthnConfigured = isWebAuthnConfigured;
    }

    @Override
    public String toString() {
        // Prints each field on its own line, in declaration order except that userSalt comes
        // before totpSecret.
        return  "\nenable2FaForUser : " + enable2FaForUser +
                ", \nuserSalt : " + userSalt +
                ", \ntotpSecret : " + totpSecret +
                ", \nsecurityQuestionAnswer : " + securityQuestionAnswer +
                ", \nconfigured2FAMethodsByUser : " + configured2FAMethodsByUser +
                ", \ncurrent2FAMethod : " + current2FAMethod +
                ", \nrememberMeDeviceDetails : " + rememberMeDeviceDetails +
                ", \nbackupCodes : " + backupCodes +
                ", \nisWebAuthnConfigured : " + isWebAuthnConfigured +
                ", \nhardwareTokenKey : " + hardwareTokenKey +
                ", \nhardwareTokenU2FDeviceDetails : " + hardwareTokenU2FDeviceDetails +
                ", \ncountryCode : " + countryCode +
                ", \nmobileNumber : " + mobileNumber;
    }
}
