package com.lanvirio.twofactor.webauthn.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The authenticator data of a WebAuthn response: the hash of the relying party id, the flags and,
 * when present, the attested credential (its id and COSE public key) and the
 * extension outputs.
 */
public class AuthenticatorData {

    static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

    private static final int FLAG_USER_PRESENT = 0x01;
    private static final int FLAG_ATTESTED_CREDENTIAL = 0x40;
    private static final int FLAG_EXTENSION_DATA = 0x80;

    private byte[] rpIdHash;
    private int flags;
    private byte[] credentialId;
    private JsonNode credentialPublicKey;
    private Map<String, AttestationExtension> extensionData = new HashMap<>();

    public AuthenticatorData(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        rpIdHash = new byte[32];
        buffer.get(rpIdHash);
        flags = buffer.get() & 0xFF;
        buffer.getInt(); // the signature counter, which is not checked
        if ((flags & FLAG_ATTESTED_CREDENTIAL) != 0) {
            buffer.position(buffer.position() + 16);
            credentialId = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(credentialId);
            credentialPublicKey = readCbor(buffer);
        }
        if ((flags & FLAG_EXTENSION_DATA) != 0) {
            JsonNode extensions = readCbor(buffer);
            for (Iterator<Map.Entry<String, JsonNode>> it = extensions.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> extension = it.next();
                if ("cableRegistration".equals(extension.getKey())) {
                    extensionData.put(extension.getKey(), new CableRegistrationData());
                }
            }
        }
    }

    // Reads one CBOR item at the buffer's position and moves the position past it (the parser counts from the array's start).
    private static JsonNode readCbor(ByteBuffer buffer) throws IOException {
        try (JsonParser parser = CBOR.getFactory().createParser(buffer.array(), buffer.position(), buffer.remaining())) {
            JsonNode node = CBOR.readTree(parser);
            buffer.position((int) parser.getCurrentLocation().getByteOffset());
            return node;
        }
    }

    public boolean hasExtensionData() {
        return !extensionData.isEmpty();
    }

    public Map<String, AttestationExtension> getExtensionData() {
        return extensionData;
    }

    public boolean isUserPresent() {
        return (flags & FLAG_USER_PRESENT) != 0;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    /**
     * The JCA name of the signature algorithm of the credential's COSE key: ES256 or RS256.
     */
    public String getSignatureAlgorithm() {
        return credentialPublicKey.path("3").asInt() == -257 ? "SHA256withRSA" : "SHA256withECDSA";
    }

    /**
     * The credential's COSE key (EC2 on P-256, or RSA) as a Java public key.
     */
    public PublicKey getCredentialPublicKey() throws IOException, GeneralSecurityException {
        if (credentialPublicKey.path("1").asInt() == 3) {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, credentialPublicKey.path("-1").binaryValue()), new BigInteger(1, credentialPublicKey.path("-2").binaryValue())));
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, credentialPublicKey.path("-2").binaryValue()),
                new BigInteger(1, credentialPublicKey.path("-3").binaryValue()));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    /**
     * Whether the data was made for the relying party of the base URL, whose id is its host.
     */
    public boolean isFor(String baseUrl) throws GeneralSecurityException {
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(URI.create(baseUrl).getHost().getBytes(StandardCharsets.UTF_8));
        return Arrays.equals(rpIdHash, expected);
    }
}
