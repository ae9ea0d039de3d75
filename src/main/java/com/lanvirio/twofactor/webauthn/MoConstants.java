/*
 * Names each WebAuthn setting and holds the string key under which MoSettings gets, puts and
 * removes it in the global plugin settings.
 */
package com.lanvirio.twofactor.webauthn;

public enum MoConstants {

    USERNAME("lanvirio.webauthn.USERNAME"),
    USERCRED("lanvirio.webauthn.USERCRED"),
    RAWID("lanvirio.webauthn.RAWID"),
    CREDPARAM("lanvirio.webauthn.CREDPARAM"),
    ENABLE_WEBAUTHN("lanvirio.webauthn.ENABLE_WEBAUTHN"),
    FORCE_WEBAUTHN("lanvirio.webauthn.FORCE_WEBAUTHN"),
    WEBAUTHN_DISABLED_USERS("lanvirio.webauthn.WEBAUTHN_ENABLED_USERS"),
    NO_OF_USERS_PER_PAGE("lanvirio.webauthn.NO_OF_USERS_PER_PAGE");

    private String key;

    MoConstants(String key){
        this.key = key;
    }

    public String getKey(){
        return this.key;
    }

}
