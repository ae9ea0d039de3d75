package com.lanvirio.twofactor.common.exception;

public class MoTwoFactorCommonPluginException extends RuntimeException {

    public MoTwoFactorCommonPluginException(String message) {
        super(message);
    }

    public MoTwoFactorCommonPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
