/*
 * Unchecked exception with no members, so callers need no throws clause.
 */
package com.lanvirio.twofactor.common.exception;

public class MoTwoFactorCommonPluginException extends RuntimeException {
}
