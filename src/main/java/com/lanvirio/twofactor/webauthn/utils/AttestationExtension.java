package com.lanvirio.twofactor.webauthn.utils;

/**
 * One extension output of the authenticator data, keyed by its identifier.
 */
public interface AttestationExtension {
}
