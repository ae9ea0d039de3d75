package com.lanvirio.twofactor.webauthn.utils;

/**
 * The "cableRegistration" extension of an authenticator's data.
 */
public class CableRegistrationData implements AttestationExtension {
}
