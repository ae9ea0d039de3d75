/*
 * Static helpers for a two-factor login flow: they generate and check time-based one-time codes,
 * render an enrolment QR image, and manage cookies, session flags and per-user method eligibility.
 * A secret from generateKey is passed to generateQrCode for enrolment, and a later
 * code_verification call must use that same Base32 secret with a time step from get_interval_time.
 * encryptString and decryptString derive the same AES key from a shared key string through
 * getSecretKey, so a value only decrypts under the string it was encrypted with. isValidUrlForUser
 * reads the plugin settings to decide whether a registration or validation step applies to a user.
 */
package com.lanvirio.twofactor.bamboo.utility;

import com.google.common.net.InetAddresses;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;

public class MoTwoFactorUtility {


	private static Log LOGGER = LogFactory.getLog(MoTwoFactorUtility.class);

	/**
	 * Shared by encryptString and decryptString; changing it makes values encrypted earlier fail
	 * to decrypt, and those methods then return null.
	 */
	private final static String AES_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

	/* This Function will return the current TOTP time step */
	public long get_interval_time(){
		// Whole seconds since the epoch divided by the token interval, so every call inside one
		// interval returns the same step; this is the value code_verification expects as t.
		return System.currentTimeMillis() / 1000 / MoTwoFactorCommonPluginConstants.TOKEN_INTERVAL;
	}

	
	/* This Function will generate secret for User */
	public static String generateKey(){    	
		// The Base32 length follows the byte count, 8 characters per 5 bytes rounded up with '='
		// padding: 10 bytes give 16 characters and 20 bytes give 32.
		byte[] buffer = new byte[MoTwoFactorCommonPluginConstants.NO_OF_BYTES_FOR_SECRET];   
		new SecureRandom().nextBytes(buffer);
		String secret = new String(new Base32().encode(buffer));

		return secret;
	}

	/* This Function will render the data as a QR code image and return it Base64 encoded */
	public String convertToQRCodeString(String data){
		// Encodes the text as a 300x300 JPEG with no quiet-zone margin and medium error
		// correction, then returns the image bytes as one Base64 string.
		ByteArrayOutputStream bytes = QRCode.from(data)
                .to(ImageType.JPG)
                .withSize(300, 300)
                .withHint(EncodeHintType.MARGIN, 0)
                .withErrorCorrection(ErrorCorrectionLevel.M)
                .stream();
		return Base64.encodeBase64String(bytes.toByteArray());
	}

	/* This Function will verify a TOTP code against the secret, allowing a few time steps of drift */
	public boolean code_verification(String secret,long code,long t) throws NoSuchAlgorithmException, InvalidKeyException{
		LOGGER.debug("Verifying code");
		LOGGER.debug("Time "+t);
		Base32 codec = new Base32();
		byte[] decoded_secret = codec.decode(secret);
		// A window of 3 checks seven steps, t-3 through t+3, so for t = 100 a code from any step
		// between 97 and 103 is accepted.
		int window = 3;
		for (int i = -window; i <= window; ++i) {
			long hash = generated_code(decoded_secret, t + i);		
			LOGGER.debug("Checking code for time step " + (t + i));
			// Stops at the first matching step; a code that matches no step in the window returns
			// false.
			if (hash == code) {
				return true;
			}
		}
		return false;
	}

	/* This Function will generate the TOTP code for the given time step */
	private static int generated_code(byte[] key, long t)
			throws NoSuchAlgorithmException, InvalidKeyException
	{
		// The time step is written big-endian into 8 bytes, most significant first, so t = 1
		// becomes seven zero bytes followed by 0x01.
		byte[] data = new byte[8];
		long value = t;
		for (int i = 8; i-- > 0; value >>>= 8) {
			data[i] = (byte) value;
		}

		SecretKeySpec signKey = new SecretKeySpec(key, MoTwoFactorCommonPluginConstants.CODE_GENERATION_ALGORITHM);
		Mac mac = Mac.getInstance(MoTwoFactorCommonPluginConstants.CODE_GENERATION_ALGORITHM);
		mac.init(signKey);
		byte[] hash = mac.doFinal(data);
		// Dynamic truncation: the low nibble of byte 19 picks a start offset from 0 to 15, so the
		// MAC output must be at least 20 bytes long. If hash[19] is 0x5A, the offset is 10 and
		// bytes 10 to 13 are read.
		int offset = hash[20 - 1] & 0xF;

		long truncatedHash = 0;
		// Packs the four selected bytes big-endian into one number; masking each with 0xFF keeps
		// negative bytes from sign-extending.
		for (int i = 0; i < 4; ++i) {
			truncatedHash <<= 8;
			truncatedHash |= (hash[offset + i] & 0xFF);
		}

		// Clearing the top bit gives a non-negative 31-bit value, and the modulo keeps its last
		// six decimal digits, so 1234567890 yields 567890. A result such as 42 stands for the code
		// 000042.
		truncatedHash &= 0x7FFFFFFF;
		truncatedHash %= 1000000;

		return (int) truncatedHash;
	}



	/**
	 * Returns the first request cookie whose name matches exactly, or null when the request has no
	 * cookies or none matches.
	 */
	public static Cookie getCookie(final String cookieName, final HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (final Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					return cookie;
				}
			}
		}
		return null;
	}
	public static Cookie createCookie(String url, final String cookieName, final String cookieValue, final Boolean isHttpOnly ) {
		Cookie cookie = new Cookie(cookieName, cookieValue);
		cookie.setPath("/");
		cookie.setSecure(StringUtils.isNotBlank(url) && url.length()>7 && url.substring(0, 8).equalsIgnoreCase("https://"));
		cookie.setHttpOnly(isHttpOnly);
		return cookie;
	}
	
	public static Cookie createCookieWithDomain(final String domain, String url, final String cookieName, final String cookieValue, final Boolean isHttpOnly) {
		// The URL goes through sanitizeText before the scheme check, so markup in it is reduced to
		// its text first.
		url = sanitizeText(url);
		final Cookie cookie = new Cookie(cookieName, cookieValue);
		cookie.setPath("/");
		cookie.setDomain(domain);
		cookie.setSecure(StringUtils.isNotBlank(url) && url.length()>7 && url.substring(0, 8).equalsIgnoreCase("https://"));
		cookie.setHttpOnly(isHttpOnly);
		return cookie;
	}


	/**
	 * The request's cookie is sent back with max age 0 and path "/", the path the create methods
	 * set, so the browser deletes the stored cookie; nothing is sent when the request lacks it.
	 */
	public static void clearCookie(final HttpServletRequest request,final HttpServletResponse response,final String cookieName){
		final Cookie cookie = getCookie(cookieName, request);
		if (cookie != null) {
			cookie.setPath("/");
			cookie.setMaxAge(0); 
			response.addCookie(cookie);
		}	
	}

	public static void clearCookieWithDomain(final HttpServletRequest request, final HttpServletResponse response, final String cookieName, final String domain){
		final Cookie cookie = getCookie(cookieName, request);
		if (cookie != null) {
			LOGGER.debug("clearing cookie with domain :" + cookie.getName());
			cookie.setPath("/");
			cookie.setMaxAge(0); 
			// The domain must match the one used in createCookieWithDomain, or the browser keeps
			// the stored cookie.
			cookie.setDomain(domain);
			response.addCookie(cookie);
		}	
	}

	public static Cookie setCookieTimeInterval(final Cookie cookieSession, final String sessionTime){
		// The setting is a count of days: "30" gives 30 * 86400 = 2,592,000 seconds. Non-numeric
		// text throws NumberFormatException, and values above 24855 days exceed the int range in
		// the product.
		int days=Integer.valueOf(sessionTime);
		LOGGER.debug("Days are: "+days);
		cookieSession.setMaxAge(days * 24 * 60 * 60);
		return cookieSession;
	}

	public static Boolean isValidNumberFormat(String number) {
		if(StringUtils.isBlank(number)) {
			return false;
		}

		try {
			// isNumeric rejects signs, blanks and decimal points; parseInt then rejects digit
			// strings beyond int range, so "3000000000" returns false.
			if(!StringUtils.isNumeric(number)) {
				return false;
			}
			Integer.parseInt(number);		
		}
		catch(Exception e) {
			return false;
		}

		return true;
	}


	/**
	 * Same encoding as generateKey, with a caller-chosen byte count; a size of 0 yields an empty
	 * string.
	 */
	public static String generateRandomString(final int size) {

		byte[] buffer = new byte[size]; 
		new SecureRandom().nextBytes(buffer);
		String secret = new String(new Base32().encode(buffer));
		return secret;

	}
	
	public static String hashString(String hash) throws NoSuchAlgorithmException {
		 // Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters.
		 MessageDigest digest = MessageDigest.getInstance("SHA-256");
		    byte[] encodedhash = digest.digest(
		      hash.getBytes(StandardCharsets.UTF_8));

		    StringBuffer hexToString = new StringBuffer();
		    for (int i = 0; i < encodedhash.length; i++) {
		        String hex = Integer.toHexString(0xff & encodedhash[i]);
		        // toHexString drops the leading zero, so a byte of 0x0A prints as "a"; padding
		        // restores "0a" and keeps two characters per byte.
		        if(hex.length() == 1) {
		        	hexToString.append('0');
		        }
		        hexToString.append(hex);
		    }
		    return hexToString.toString();
	}
	
	public static Boolean isTwoFactorVerified(final HttpServletRequest request) {
		
		// Passing true creates a session when none exists, and a missing attribute is null, which
		// toBoolean maps to false.
		HttpSession session = request.getSession(true);
		Boolean twoFactorVerified = (Boolean) session.getAttribute("2fa_verification");
		LOGGER.debug("Is Session for Verified " + twoFactorVerified);
		return BooleanUtils.toBoolean(twoFactorVerified);
	}
	
	public static Boolean isValidUrlForUser(String username, MoTwoFactorCommonPluginSettings settings, String currentMethod) {
		
		LOGGER.debug("validating current URL for : " + currentMethod);
		
		List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
		
		// Returns false at once when two-factor is off globally or the user is not in the
		// enabled-user list, so no case below runs for such users.
		if(!BooleanUtils.toBoolean(settings.getEnableTwoFactor()) || !enable2FAForUsersList.contains(username)) {
			return false;
		}
		
		LOGGER.debug("Enable Two Factor");
		List<String> twoFactorConfiguredUser = settings.getListOf2FAConfiguredUsers(); 
		List<String> twoFactorMethodsForUser = settings.get2FAMethodForUserList();
		List<String> backupMethodsForUser = settings.getBackupMethodForUserList();
		Boolean is2FAConfigured = twoFactorConfiguredUser.contains(username);
		Boolean enabledBackupMethod = settings.getEnableBackupMethod();
		MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
		
		// A String switch throws NullPointerException on a null method name; an unrecognised name
		// falls through to the final return false.
		switch (currentMethod) {
		
			// Each inline-registration case has the same order: false if the user already counts
			// as configured, false if this method is already among the user's configured methods,
			// then true if the method is enabled as a primary choice.
			case "InlineRegistration_GoogleAuthenticator":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator")) {
					LOGGER.debug("Mobile Authenticator is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("GoogleAuthenticator")){
					LOGGER.debug("Mobile Authenticator is enabled");
					return true;
				}
				return false;
				
				
			case "InlineRegistration_DuoPushNotification":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("DuoPushNotification")) {
					LOGGER.debug("Push Notification is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("DuoPushNotification")){
					LOGGER.debug("Notification is enabled");
					return true;
				}
				return false;
			
			case "InlineRegistration_WebAuthnAs2faMethod":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("WebAuthn")) {
					LOGGER.debug("Web Authn as 2fa is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("WebAuthn")){
					LOGGER.debug("Web Authn as 2fa is enabled");
					return true;
				}
				return false;
			
			case "InlineRegistration_U2FHardwareToken":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F")) {
					LOGGER.debug("U2F Hardware Token is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("YubikeyHardwareTokenAsU2F")){
					LOGGER.debug("U2F Hardware Token is enabled");
					return true;
				}
				return false;
				
			case "InlineRegistration_OtpOverEmail":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverEmail")) {
					LOGGER.debug("OTP Over Email is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("OtpOverEmail")){
					LOGGER.debug("OTP Over is enabled as Primary 2FA");
					return true;
				}
				
				else if(BooleanUtils.toBoolean(settings.getEnableBackupMethod()) && 
						backupMethodsForUser.contains("OtpOverEmail")) {
					LOGGER.debug("OTP Over Email is enabled as Backup Method");
					return true;
				}
				return false;
				
			case "InlineRegistration_OtpOverSms":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverSms")) {
					LOGGER.debug("OTP Over SMS is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("OtpOverSms")){
					LOGGER.debug("OTP Over SMS is enabled as Primary 2FA");
					return true;
				}
				
				else if(BooleanUtils.toBoolean(settings.getEnableBackupMethod()) && 
						backupMethodsForUser.contains("OtpOverSms")) {
					LOGGER.debug("OTP Over SMS is enabled as Backup Method");
					return true;
				}
				return false;
			
			case "InlineRegistration_SecurityQuestion":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("SecurityQuestion")) {
					LOGGER.debug("Security Question is already configured");
					return false;
				}
				
				else if(twoFactorMethodsForUser.contains("SecurityQuestion")){
					LOGGER.debug("Security Question is enabled as Primary 2FA");
					return true;
				}
				
				else if(BooleanUtils.toBoolean(settings.getEnableBackupMethod()) && 
						backupMethodsForUser.contains("SecurityQuestion")) {
					LOGGER.debug("Security Question is enabled as Backup Method");
					return true;
				}
				return false;
				
			case "InlineRegistration_BackupCode":
				if(BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is already configured");
					return false;
				}
				
				else if(!BooleanUtils.toBoolean(enabledBackupMethod)) {
					LOGGER.debug("Backup Method is not enabled");
					return false;
				}
				
				else if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("BackupCode")) {
					LOGGER.debug("Backup Code is already configured");
					return false;
				}
				
				else if(BooleanUtils.toBoolean(settings.getEnableBackupMethod()) && 
						backupMethodsForUser.contains("BackupCode")) {
					LOGGER.debug("Backup Code is enabled as Backup Method");
					return true;
				}
				return false;
			
			// Validation cases need the reverse of registration: the user must already count as
			// configured and must have the named method among their configured methods.
			case "Validate_Otp":
				if(!BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is not configured");
					return false;
				}
				
				else if(!twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator")) {
					LOGGER.debug("Mobile Authentication is not configured");
					return false;
				}
				return true;
				
			case "Validate_DuoPushNotification":
				if(!BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is not configured");
					return false;
				}
				
				else if(!twoFactorUserClass.getConfigured2FAMethodsByUser().contains("DuoPushNotification")) {
					LOGGER.debug("Push Notification is not configured");
					return false;
				}
				return true;
				
			case "Validate_U2FHardwareToken":
				if(!BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is not configured");
					return false;
				}
				
				else if(!twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F")) {
					LOGGER.debug("U2F Hardware Token is not configured");
					return false;
				}
				return true;
				
			case "Validate_WebAuthnAs2faMethod":
				if(!BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is not configured");
					return false;
				}
				
				else if(!twoFactorUserClass.getConfigured2FAMethodsByUser().contains("WebAuthn")) {
					LOGGER.debug("Web authn as 2fa method is not configured");
					return false;
				}
				return true;
			
			case "Validate_OtpOverEmail":
				if(!BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is not configured");
					return false;
				}
				
				else if(!twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverEmail")) {
					LOGGER.debug("OTP Over Email is not configured");
					return false;
				}
				return true;
				
			case "Validate_OtpOverSms":
				if(!BooleanUtils.toBoolean(is2FAConfigured)) {
					LOGGER.debug("2FA is not configured");
					return false;
				}
				
				else if(!twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverSms")) {
					LOGGER.debug("OTP Over SMS is not configured");
					return false;
				}
				return true;
				
			case "Validate_SecurityQuestion":
				if(BooleanUtils.toBoolean(is2FAConfigured) && 
						twoFactorUserClass.getConfigured2FAMethodsByUser().contains("SecurityQuestion")) {
					return true;
				}
				LOGGER.debug("2FA is not configured or Backup method is not enabled");
				return false;
				
			case "Validate_BackupCode":
				if(BooleanUtils.toBoolean(is2FAConfigured) && 
						twoFactorUserClass.getConfigured2FAMethodsByUser().contains("BackupCode")) {
					return true;
				}
				LOGGER.debug("2FA is not configured or Backup Code is not enabled");
				return false;
				
			// True only when both security questions and backup codes are configured, so the user
			// has more than one backup method to choose from.
			case "Validate_BackupMethodList":
				if(BooleanUtils.toBoolean(is2FAConfigured) && 
						twoFactorUserClass.getConfigured2FAMethodsByUser().contains("SecurityQuestion") &&
						twoFactorUserClass.getConfigured2FAMethodsByUser().contains("BackupCode")) {
					LOGGER.debug("2FA is configured & multiple Backup Methods configured");
					return true;
				}
				LOGGER.debug("2FA is not configured or Backup Code is not enabled");
				return false;
		}
		return false;
	}
	
	public static SecretKeySpec getSecretKey(String myKey) {
        MessageDigest sha = null;
        byte[] key = null;
		SecretKeySpec secretKey = null;
        try {
            key = myKey.getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-256");
			key = sha.digest(key);
			// The SHA-256 digest of the UTF-8 key string is cut to its first 16 bytes, giving an
			// AES-128 key; the same string always yields the same key. If the digest or encoding
			// is unavailable, the stack trace is printed and null is returned.
			key = Arrays.copyOf(key, 16);
			secretKey = new SecretKeySpec(key, "AES");
			return secretKey;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return secretKey;
        
    }
	
	public static String encryptString(String toEncrypt, String bambooInstanceKey) {
		
		try {
			SecretKeySpec secretKey = getSecretKey(bambooInstanceKey);
			Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
			
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	        // The ciphertext is returned as standard Base64 text; any failure is logged at debug
	        // level and the method returns null.
	        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(toEncrypt.getBytes("UTF-8")));
		} catch (Exception e) {
			LOGGER.debug("Error while encrypting: " + e.toString());
		}
		return null;
	}
	
	public static String decryptString(String toDecrypt, String bambooInstanceKey) {
	    try {
			SecretKeySpec secretKey = getSecretKey(bambooInstanceKey);
			Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
	        cipher.init(Cipher.DECRYPT_MODE, secretKey);
	        // Expects Base64 text from encryptString made with the same key string; bad Base64, a
	        // different key or corrupted data make the method return null.
	        return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(toDecrypt)), "UTF-8");
		} catch (Exception e) {
			LOGGER.debug("Error while decrypting: " + e.toString());
		}
	    return null;
	}
	
	public static List<String> getQuestionList() {
		
		// A new list is built on each call, so callers may change it freely. Index 0 is a
		// placeholder prompt, not a real question.
		ArrayList<String> questionList = new ArrayList<>();
		questionList.add("Select Security Question");
		questionList.add("What is your first company name?");
		questionList.add("What was your childhood nickname?");
		questionList.add("In what city did you meet your spouse/significant other?");
		questionList.add("What is the name of your favorite childhood friend?");
		questionList.add("What school did you attend for sixth grade?");
		questionList.add("In what city or town was your first job?");
		questionList.add("What is your favourite sport?");
		questionList.add("Who is your favourite sports player?");
		questionList.add("What is your grandmother's maiden name?");
		questionList.add("What was your first vehicle's registration number?");
		
		return questionList;
	}
	
	public static String generateQrCode(String secret, String email, String issuerName) {
		
		LOGGER.debug("Generating new QR code");
		MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
		String TOTPURL = MoTwoFactorCommonPluginConstants.GOOGLE_AUTH_CODE_URI_FORMAT;
		// The format string takes the encoded email first and the secret second. URLEncoder turns
		// spaces into '+', so they are rewritten to %20, turning "a b" into "a%20b".
		TOTPURL = String.format(TOTPURL, URLEncoder.encode(email, StandardCharsets.UTF_8).replace("+", "%20"), secret);
		// The issuer is inserted by text replacement of the ##issuerName## marker, with the same
		// encoding, after the format step.
		TOTPURL = StringUtils.replace(TOTPURL, "##issuerName##", URLEncoder.encode(issuerName, StandardCharsets.UTF_8).replace("+", "%20"));
		String qrcode = moTwoFactorUtility.convertToQRCodeString(TOTPURL);
		return qrcode;
	}
	
	public static String getDeviceDetails(HttpServletRequest request) {
		
		// The raw Cookie header is searched before the parsed cookies; a missing header becomes an
		// empty string, so the loop still runs once.
		final String cookieValue = StringUtils.trimToEmpty(request.getHeader("cookie"));
		final String[] cookieParts = cookieValue.split(";");

		for (String cookieItem : cookieParts) {
			LOGGER.debug("Available cookie : " + cookieItem);
			if (cookieItem.contains("DEVICEDETAILS")) {
				cookieItem = cookieItem.trim();
				// Returns the text after the '=' with the spaces trimmed, so " DEVICEDETAILS=abc "
				// gives "abc".
				return cookieItem.split("=")[1].trim();
			}
		}
		// Falls back to the container's parsed cookies and returns an empty string rather than
		// null when no usable value exists.
		Cookie deviceDetailsCookie = getCookie("DEVICEDETAILS", request);
		if (deviceDetailsCookie != null && StringUtils.isNotBlank(deviceDetailsCookie.getValue())) {
			return deviceDetailsCookie.getValue();
		}
		else {
			return "";
		}
	}
	
	public static String getCurrentIpAddress(final HttpServletRequest request, final MoTwoFactorCommonPluginSettings settings){
		String remoteAddr = "";
		if (request != null) {
			// The header name comes from the settings; a null request returns the empty string
			// without reading anything.
			remoteAddr = request.getHeader(settings.getClientIpRequestHeader());
			if (StringUtils.isBlank(remoteAddr) || StringUtils.isEmpty(remoteAddr)) {
				remoteAddr = request.getRemoteAddr();
			}else{
				if(remoteAddr.contains(",")){
					remoteAddr = remoteAddr.split(",")[0];
				}
				if(remoteAddr.contains(":")){
					remoteAddr = remoteAddr.split(":")[0];
				}
				
				// Anything that is not an IP literal after trimming falls back to the socket
				// address; an IPv6 value cut at its first colon ends up here too.
				if(!InetAddresses.isInetAddress(remoteAddr)){
					remoteAddr = request.getRemoteAddr();
				}
			}
			
		}
		return remoteAddr;
	}
	
	public static String sanitizeText(String text) {
		// Null, empty or whitespace-only input is returned unchanged.
		if(StringUtils.isBlank(text)) {
			return text;
		}
		
		// for parsing html tags and script tags
		text = Jsoup.parse(text).text();
		
		return text;
	}
}
