/*
 * Registers and validates WebAuthn and U2F keys through the plugin servlets and REST resource.
 * Each test builds the authenticator data, CBOR attestation, client data and ECDSA signatures
 * itself from a freshly generated EC key, in place of a browser. setUp gives every test a new
 * user, session and key pair. challenge() fetches a server challenge, register() and assertion()
 * answer it, and the settings are then read to check the stored method. The negative cases replay
 * a used challenge, sign with another key, send a foreign origin or call without the needed
 * rights, and expect 403, 500 or an error page.
 */
package com.lanvirio.twofactor.bamboo;

import static com.lanvirio.twofactor.bamboo.HostSession.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.host.BambooHost;
import com.atlassian.bamboo.host.HostDirectory;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Hardware keys through the running host, with authenticator answers built here from generated
 * keys instead of a browser.
 */
class HardwareKeyTest {

    private static final String SERVLET = "/plugins/servlet/twofactor/";
    /**
     * Prefix of the WebAuthn servlets: MoSaveCredentials, FinishAssertion, DataStore, MoSecureUtil
     * and MoMakeCredentials.
     */
    private static final String WEBAUTHN = "/plugins/servlet/webAuthn/";
    /**
     * WebAuthn values are posted as base64url without padding, so every id and binary field goes
     * through this encoder.
     */
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    private MoTwoFactorCommonPluginSettings settings;
    private HostSession session;
    private String user;
    private KeyPair key;
    /**
     * Fixed credential id used both in the attestation and as the id of each assertion, so both
     * refer to the same credential.
     */
    private final byte[] credentialId = "credential-1".getBytes(StandardCharsets.UTF_8);

    @BeforeEach
    void setUp() throws Exception {
        // twoFactorFor selects the hardware key and WebAuthn methods. Each test then works with
        // its own new, logged-in user and a new 256-bit EC key pair.
        settings = HostSession.twoFactorFor("YubikeyHardwareTokenAsU2F", "WebAuthn");
        user = HostSession.newUser();
        session = HostSession.loggedIn(user);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
    }

    /**
     * Each GET makes the server issue a challenge that a later answer must carry; the value is
     * taken from the JSON with a regex.
     */
    private String challenge(String servlet) throws Exception {
        Matcher challenge = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(session.get(WEBAUTHN + servlet).body());
        assertTrue(challenge.find());
        return challenge.group(1);
    }

    /**
     * Builds the client data JSON by concatenation. The inputs are base64url challenges and URLs,
     * which contain no quotes, so nothing needs escaping.
     */
    private byte[] clientData(String type, String challenge, String origin) {
        return ("{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * toByteArray gives a minimal two's-complement form, so a coordinate can come back as 33 bytes
     * with a leading zero or as fewer than 32. This keeps the last 32 bytes, right-aligned: for 33
     * bytes the first byte is dropped, and for 31 bytes one zero goes in front.
     */
    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] padded = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, padded, 32 - length, length);
        return padded;
    }

    private static byte[] cborBytes(byte[] value) {
        // Writes one header byte, then the length as a two-byte big-endian short (ByteBuffer's
        // default order), then the bytes; the length must fit in those two bytes.
        return ByteBuffer.allocate(3 + value.length).put((byte) 0x59).putShort((short) value.length).put(value).array();
    }

    private static byte[] cborText(String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        // The length is ORed into the single header byte, so this only works for texts shorter
        // than 24 bytes, which holds for fmt, none, attStmt and authData.
        return ByteBuffer.allocate(1 + text.length).put((byte) (0x60 | text.length)).put(text).array();
    }

    // the "none" attestation object CBOR of the credential: fmt, attStmt and authData with the COSE key
    private byte[] attestationObject(String host) throws Exception {
        // The COSE key is fixed bytes around X and Y, each padded to exactly 32 bytes by
        // coordinate().
        ECPublicKey publicKey = (ECPublicKey) key.getPublic();
        ByteArrayOutputStream cose = new ByteArrayOutputStream();
        cose.write(new byte[] {(byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20});
        cose.write(coordinate(publicKey.getW().getAffineX()));
        cose.write(new byte[] {0x22, 0x58, 0x20});
        cose.write(coordinate(publicKey.getW().getAffineY()));
        ByteArrayOutputStream authData = new ByteArrayOutputStream();
        // authData is the SHA-256 of the host, a flags byte with four zero bytes, sixteen zero
        // bytes, the id length and the id, and then the COSE key.
        authData.write(sha256(host.getBytes(StandardCharsets.UTF_8)));
        authData.write(new byte[] {0x41, 0, 0, 0, 0});
        authData.write(new byte[16]);
        // The id length is written as two bytes with a zero high byte, so ids of up to 255 bytes
        // fit; credential-1 is 12.
        authData.write(new byte[] {0, (byte) credentialId.length});
        authData.write(credentialId);
        authData.write(cose.toByteArray());
        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        // The keys fmt, attStmt and authData are written with cborText, and authData's value is
        // written with cborBytes.
        attestation.write(0xA3);
        attestation.write(cborText("fmt"));
        attestation.write(cborText("none"));
        attestation.write(cborText("attStmt"));
        attestation.write(0xA0);
        attestation.write(cborText("authData"));
        attestation.write(cborBytes(authData.toByteArray()));
        return attestation.toByteArray();
    }

    /**
     * The attestation always hashes localhost, the relying party id, while the origin in the
     * client data is a parameter so tests can send a foreign one.
     */
    private HttpResponse<String> register(String challenge, String origin) throws Exception {
        return session.post(WEBAUTHN + "MoSaveCredentials", "id", B64URL.encodeToString(credentialId), "type", "public-key",
                "clientDataJSON", B64URL.encodeToString(clientData("webauthn.create", challenge, origin)),
                "attestationObject", B64URL.encodeToString(attestationObject("localhost")));
    }

    private HttpResponse<String> assertion(String challenge, String origin, KeyPair signer) throws Exception {
        // 37 bytes: the 32-byte hash of localhost, one flags byte and a four-byte counter of 1.
        byte[] authData = ByteBuffer.allocate(37).put(sha256("localhost".getBytes(StandardCharsets.UTF_8))).put((byte) 0x01).putInt(1).array();
        byte[] clientData = clientData("webauthn.get", challenge, origin);
        // Signs authData followed by the SHA-256 of the client data. signer can be a key other
        // than the registered one, to produce a signature that must fail.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.getPrivate());
        signature.update(authData);
        signature.update(sha256(clientData));
        return session.post(WEBAUTHN + "FinishAssertion", "id", B64URL.encodeToString(credentialId), "clientDataJSON", B64URL.encodeToString(clientData),
                "authenticatorData", B64URL.encodeToString(authData), "signature", B64URL.encodeToString(signature.sign()));
    }

    private void registerHardwareKey() throws Exception {
        // Saves the credential, then confirms the inline registration page, which must redirect on
        // success.
        assertEquals(200, register(challenge("MoSaveCredentials"), session.baseUrl).statusCode());
        assertEquals(302, session.post(SERVLET + "inlineregistration_webauthnhardwaretoken", "deviceRegistered", "true").statusCode());
    }

    @Test
    void registersAHardwareKeyThenValidatesWithIt() throws Exception {
        // The page must embed the call to the registration script.
        assertTrue(session.get(SERVLET + "inlineregistration_webauthnhardwaretoken").body().contains("moRegister("));
        registerHardwareKey();
        // The hardware key must be stored under the U2F method name, with WebAuthn also marked as
        // configured.
        assertEquals("YubikeyHardwareTokenAsU2F", settings.getUserSettings(user).getCurrent2FAMethod());
        assertTrue(settings.getIsWebAuthnConfigured(user));

        HostSession login = session;
        // Logs out and back in on the same session, so the validate pages are reached as a
        // registered user.
        login.get("/userLogout.action");
        login.login(user, user);
        // The U2F validate page must redirect a WebAuthn-registered key to the WebAuthn validate
        // page.
        assertTrue(HostSession.location(login.get(SERVLET + "validate_u2fhardwaretoken")).endsWith("validate_webauthnhardwaretoken"));
        assertEquals(200, assertion(challenge("FinishAssertion"), session.baseUrl, key).statusCode());
        assertEquals(302, login.post(SERVLET + "validate_webauthnhardwaretoken", "deviceValidated", "true").statusCode());
    }

    @Test
    void registersWebAuthnAsTheMethodThenValidatesWithIt() throws Exception {
        assertTrue(session.get(SERVLET + "inlineregistration_webauthnas2famethod").body().contains("moRegister("));
        // The registration data must name the user and use localhost as the relying party id.
        String registration = session.get(WEBAUTHN + "MoSecureUtil?action=cableRegistrationData").body();
        assertTrue(registration.contains("\"userName\":\"" + user + "\"") && registration.contains("\"rpId\":\"localhost\""), registration);
        assertEquals(200, register(challenge("MoSaveCredentials"), session.baseUrl).statusCode());
        // Setting the raw id for another user, bob, must be refused; with an empty username the
        // call is for the session's own user.
        assertEquals(403, session.post(WEBAUTHN + "DataStore", "action", "setRawId", "rawId", "other", "username", "bob").statusCode());
        session.post(WEBAUTHN + "DataStore", "action", "setRawId", "rawId", B64URL.encodeToString(credentialId), "username", "");
        assertEquals(302, session.post(SERVLET + "inlineregistration_webauthnas2famethod").statusCode());
        assertEquals("WebAuthn", settings.getUserSettings(user).getCurrent2FAMethod());

        session.get("/userLogout.action");
        session.login(user, user);
        assertTrue(session.get(SERVLET + "validate_webauthnas2famethod").body().contains("moVerify("));
        // getRawId must return the stored credential id in base64url.
        assertTrue(session.get(WEBAUTHN + "DataStore?action=getRawId").body().contains("\"id\":\"" + B64URL.encodeToString(credentialId) + "\""));
        assertEquals(200, assertion(challenge("FinishAssertion"), session.baseUrl, key).statusCode());
        assertEquals(302, session.post(SERVLET + "validate_webauthnas2famethod").statusCode());
    }

    @Test
    void anAdminRegistersTheirOwnWebAuthnFromTheSettingsPage() throws Exception {
        // Making the user an admin opens configure2fa. It must refuse GET with 405 and fail with
        // 500 while no credential is saved.
        HostDirectory.get().addMembership(user, HostDirectory.ADMIN_GROUP);
        assertEquals(405, session.get(SERVLET + "configure2fa?method=WebAuthn").statusCode());
        assertEquals(500, session.post(SERVLET + "configure2fa", "method", "WebAuthn").statusCode());
        assertEquals(200, register(challenge("MoSaveCredentials"), session.baseUrl).statusCode());
        assertEquals(200, session.post(SERVLET + "configure2fa", "method", "WebAuthn").statusCode());
        assertEquals("WebAuthn", settings.getUserSettings(user).getCurrent2FAMethod());
        // The successful configuration must show once in the audit log.
        assertTrue(session.post("/admin/twofactor/auditlogs.action", "auditLogsUserDetailsSubmitted", "true", "auditLogUsernameSearchKeyword", user,
                "filterUsersByAction", "2FA Configuration Successful").body().contains("1 logs."));
        // Clearing the credentials must answer with a redirect before the session has validated.
        // After the assertion and validation it must answer Success and remove WebAuthn from the
        // configured methods.
        assertEquals(302, session.post(SERVLET + "moapi", "action", "clear_previous_credentials_for_webAuthn").statusCode());
        assertEquals(200, assertion(challenge("FinishAssertion"), session.baseUrl, key).statusCode());
        assertEquals(302, session.post(SERVLET + "validate_webauthnas2famethod").statusCode());
        assertEquals("Success", session.post(SERVLET + "moapi", "action", "clear_previous_credentials_for_webAuthn").body());
        assertFalse(settings.getUserSettings(user).getConfigured2FAMethodsByUser().contains("WebAuthn"));
    }

    @Test
    void registrationRefusesAnotherChallengeOrOrigin() throws Exception {
        // A challenge is issued but a different one is answered, so registration is refused.
        challenge("MoSaveCredentials");
        assertEquals(403, register(B64URL.encodeToString(new byte[32]), session.baseUrl).statusCode());
        // A fresh challenge with a foreign origin is refused too, and the confirmation must then
        // show an error because nothing was saved.
        assertEquals(403, register(challenge("MoSaveCredentials"), "https://evil.example").statusCode());
        assertTrue(session.post(SERVLET + "inlineregistration_webauthnhardwaretoken", "deviceRegistered", "true").body().contains("class=\"error\""));
    }

    @Test
    void refusesForgedAndReplayedAssertionsAsFailedTries() throws Exception {
        registerHardwareKey();
        // Brute-force protection with 3 attempts counts each refused assertion as a failed try.
        settings.setEnableBruteForceProtection(true);
        settings.setBruteForceNumberOfAttempts(3);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        String challenge = challenge("FinishAssertion");
        // Signed with a new key pair rather than the registered one, so it must be refused and the
        // validation page must show an error.
        assertEquals(403, assertion(challenge, session.baseUrl, generator.generateKeyPair()).statusCode());
        String page = session.post(SERVLET + "validate_webauthnhardwaretoken", "deviceValidated", "true").body();
        assertTrue(page.contains("class=\"error\""), page);

        // A fresh challenge answered with a foreign origin must be refused.
        assertEquals(403, assertion(challenge("FinishAssertion"), "https://evil.example", key).statusCode());
        String replayed = challenge("FinishAssertion");
        // A challenge works only once: the same answer posted again must be refused.
        assertEquals(200, assertion(replayed, session.baseUrl, key).statusCode());
        assertEquals(403, assertion(replayed, session.baseUrl, key).statusCode());
        // Brute-force protection is turned off for later tests.
        settings.setEnableBruteForceProtection(false);
    }

    @Test
    void dataStoreChecksWhetherAUserIsRegisteredAndGivesTheLoginTemplate() throws Exception {
        // Before registration, the login template must hold the username field and the user must
        // read as not registered; after registration, as registered and active.
        assertTrue(session.post(WEBAUTHN + "DataStore", "action", "getUserConfigTemplate").body().contains("os_username"));
        assertTrue(session.post(WEBAUTHN + "DataStore", "action", "CheckUserIsRegistered").body().contains("\"checkUserIsRegistered\":false"));
        registerHardwareKey();
        String answer = session.post(WEBAUTHN + "DataStore", "action", "CheckUserIsRegistered").body();
        assertTrue(answer.contains("\"checkUserIsRegistered\":true") && answer.contains("\"isUserActive\":true"), answer);
    }

    @Test
    void checkUserIsRegisteredAsksTheHostAtAnHttpsBaseUrl() throws Exception {
        int httpsPort = HostSession.freePort();
        // Starts a second host whose base URL is https on its own port. doesUserExist must come
        // back as a quoted string, and isUserActive as a boolean.
        BambooHost host = new BambooHost(HostSession.freePort(), httpsPort, "https://localhost:" + httpsPort);
        host.start();
        HostSession anonymous = new HostSession(host);
        assertTrue(anonymous.post(WEBAUTHN + "DataStore", "action", "CheckUserIsRegistered").body().contains("\"doesUserExist\":\"false\""));
        HostSession bob = new HostSession(host);
        bob.login("bob", "bob");
        String answer = bob.post(WEBAUTHN + "DataStore", "action", "CheckUserIsRegistered").body();
        assertTrue(answer.contains("\"doesUserExist\":\"true\"") && answer.contains("\"isUserActive\":true"), answer);
    }

    @Test
    void theRelyingPartyIsTheHostOfABaseUrlWithAPath() throws Exception {
        // The base URL carries a /bamboo path, yet the relying party id must be only the host
        // name.
        BambooHost host = new BambooHost(HostSession.freePort(), HostSession.freePort(), "http://localhost/bamboo");
        host.start();
        HostSession bob = new HostSession(host);
        bob.login("bob", "bob");
        String registration = bob.get(WEBAUTHN + "MoSecureUtil?action=cableRegistrationData").body();
        assertTrue(registration.contains("\"rpId\":\"localhost\""), registration);
    }

    @Test
    void resettingSelectedUsersAnswersOnceForAll() throws Exception {
        registerHardwareKey();
        HostSession admin = HostSession.loggedIn("admin");
        // One unknown user among those selected must make the single answer 500, yet the
        // registered user's credential parameters must still be removed.
        assertEquals(500, admin.post(WEBAUTHN + "MoSecureUtil", "action", "ResetWebAuthnForSelectedUsers", "selectedUsers", user, "selectedUsers", "nobody").statusCode());
        assertFalse(bean(MoSettings.class).getCredParamMap().containsKey(user));
    }

    @Test
    void eachSessionGetsBackItsOwnCredentialId() throws Exception {
        // The credential id posted by this session must come back only to this session, not to
        // bob's.
        session.post(WEBAUTHN + "MoMakeCredentials", "credentialId", "1,2,3");
        assertFalse(HostSession.loggedIn("bob").get(WEBAUTHN + "MoMakeCredentials").body().contains("1,2,3"));
        assertTrue(session.get(WEBAUTHN + "MoMakeCredentials").body().contains("1,2,3"));
    }

    @Test
    void aConfiguredUserMustPassTwoFactorBeforeRegisteringAnotherKey() throws Exception {
        registerHardwareKey();
        session.get("/userLogout.action");
        session.login(user, user);
        // After logging in again without passing two factor, registering another key must be
        // refused, and validating without an assertion must show an error.
        assertEquals(403, register(challenge("MoSaveCredentials"), session.baseUrl).statusCode());
        assertTrue(session.post(SERVLET + "validate_webauthnhardwaretoken", "deviceValidated", "true").body().contains("class=\"error\""));
    }

    @Test
    void settingsRefuseWebAuthnWithoutHttps() throws Exception {
        HostSession admin = HostSession.loggedIn("admin");
        // The host runs on http, so choosing WebAuthn as a method must be refused and nothing
        // saved.
        String page = admin.post("/admin/twofactor/configure.action", "settingsSubmitted", "true", "twoFactorMethodForUser", "WebAuthn").body();
        assertTrue(page.contains("class=\"error\"") && !page.contains("Two Factor Settings Updated"), page);
    }

    /** Registers the key as a U2F device through the REST resource and gives its key handle. */
    private byte[] registerU2fDevice(String appId) throws Exception {
        // init_register is called with the app id, here the base URL, and answers with the
        // challenge.
        Matcher challenge = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(session.postJson("/rest/twofactor/1.0/mou2fresource/init_register", "", appId).body());
        assertTrue(challenge.find());
        // U2F client data uses the typ field and echoes the challenge and origin.
        byte[] clientData = ("{\"typ\":\"navigator.id.finishEnrollment\",\"challenge\":\"" + challenge.group(1) + "\",\"origin\":\"" + appId + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        // 65 bytes: one leading byte, then X and Y of 32 bytes each.
        byte[] publicKey = new byte[65];
        publicKey[0] = 0x04;
        ECPublicKey ec = (ECPublicKey) key.getPublic();
        System.arraycopy(coordinate(ec.getW().getAffineX()), 0, publicKey, 1, 32);
        System.arraycopy(coordinate(ec.getW().getAffineY()), 0, publicKey, 33, 32);
        byte[] keyHandle = "u2f-key-handle".getBytes(StandardCharsets.UTF_8);
        // A separate attestation key, with a self-signed certificate valid for one day, signs the
        // registration.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair attestationKey = generator.generateKeyPair();
        byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=Test U2F"), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name("CN=Test U2F"), attestationKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(attestationKey.getPrivate())).getEncoded();
        // Signs a zero byte, the hashes of the app id and the client data, the key handle and the
        // public key, in that order.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(attestationKey.getPrivate());
        signature.update(new byte[] {0});
        signature.update(sha256(appId.getBytes(StandardCharsets.UTF_8)));
        signature.update(sha256(clientData));
        signature.update(keyHandle);
        signature.update(publicKey);
        ByteArrayOutputStream registration = new ByteArrayOutputStream();
        // The registration data is a leading byte, the public key, the handle length as one byte,
        // the handle, the DER certificate and the signature.
        registration.write(0x05);
        registration.write(publicKey);
        registration.write(keyHandle.length);
        registration.write(keyHandle);
        registration.write(certificate);
        registration.write(signature.sign());
        // Both fields are base64url, and the JSON is wrapped by tokenResponse before posting.
        String response = "{\"registrationData\":\"" + B64URL.encodeToString(registration.toByteArray()) + "\",\"clientData\":\"" + B64URL.encodeToString(clientData) + "\"}";
        assertEquals(200, session.postJson("/rest/twofactor/1.0/mou2fresource/register_device", tokenResponse(response), appId).statusCode());
        return keyHandle;
    }

    @Test
    void aU2fDeviceAddedAsABackupKeepsThePrimaryMethod() throws Exception {
        // The user already uses email OTP and backup methods are allowed, so the U2F device is
        // added as a backup and the current method must stay OtpOverEmail.
        MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(user);
        userSettings.setConfigured2FAMethodsByUser("OtpOverEmail");
        userSettings.setCurrent2FAMethod("OtpOverEmail");
        settings.setUserSettings(user, userSettings);
        settings.setEnableBackupMethod(true);
        registerU2fDevice(session.baseUrl);
        session.post(SERVLET + "inlineregistration_u2fhardwaretoken", "deviceRegistered", "true");
        assertEquals("OtpOverEmail", settings.getUserSettings(user).getCurrent2FAMethod());
    }

    @Test
    void aU2fDeviceRegistersSignsInAndResets() throws Exception {
        String appId = session.baseUrl;
        byte[] keyHandle = registerU2fDevice(appId);
        assertEquals(302, session.post(SERVLET + "inlineregistration_u2fhardwaretoken", "deviceRegistered", "true").statusCode());
        assertTrue(settings.getListOf2FAConfiguredUsers().contains(user));

        // init_login answers with the challenge to sign.
        Matcher challenge = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(session.postJson("/rest/twofactor/1.0/mou2fresource/init_login", "", appId).body());
        assertTrue(challenge.find());
        byte[] signClientData = ("{\"typ\":\"navigator.id.getAssertion\",\"challenge\":\"" + challenge.group(1) + "\",\"origin\":\"" + appId + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        // These five bytes are both signed and sent ahead of the signature.
        byte[] counter = {0x01, 0, 0, 0, 1};
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        // Signs the app id hash, the five bytes and the client data hash, in that order.
        signature.update(sha256(appId.getBytes(StandardCharsets.UTF_8)));
        signature.update(counter);
        signature.update(sha256(signClientData));
        ByteArrayOutputStream signatureData = new ByteArrayOutputStream();
        signatureData.write(counter);
        signatureData.write(signature.sign());
        String signResponse = "{\"clientData\":\"" + B64URL.encodeToString(signClientData) + "\",\"signatureData\":\""
                + B64URL.encodeToString(signatureData.toByteArray()) + "\",\"keyHandle\":\"" + B64URL.encodeToString(keyHandle) + "\"}";
        assertEquals(200, session.postJson("/rest/twofactor/1.0/mou2fresource/perform_login", tokenResponse(signResponse), appId).statusCode());
        assertEquals(302, session.post(SERVLET + "validate_u2fhardwaretoken", "deviceValidated", "true").statusCode());

        // resetU2F must take the user off the configured list.
        assertEquals(200, session.postJson("/rest/twofactor/1.0/mou2fresource/resetU2F", "", appId).statusCode());
        assertFalse(settings.getListOf2FAConfiguredUsers().contains(user));
    }

    private static String tokenResponse(String json) {
        // Escapes the quotes so the JSON travels as one string value: {"a":1} becomes
        // {"tokenResponse":"{\"a\":1}"}.
        return "{\"tokenResponse\":\"" + json.replace("\"", "\\\"") + "\"}";
    }
}
