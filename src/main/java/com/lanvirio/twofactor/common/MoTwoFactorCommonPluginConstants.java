/*
 * Holds the plugin's shared constants as public static final fields, with no methods and no
 * mutable state. Many of them are String lookup keys under the lanvirio.twofactor. prefix. The
 * rest are servlet paths under /plugins/servlet/twofactor/, session attribute names, short
 * identifiers for each second-factor method, default message and template texts with $$...$$
 * markers, and a few numbers for codes, secrets and paging. String and int constants set from
 * literals are inlined into the classes that read them, so a changed value reaches a caller only
 * after that caller is recompiled. The boxed Integer fields are not inlined this way.
 */
package com.lanvirio.twofactor.common;

/**
 * Shared string and number constants. Values starting with lanvirio.twofactor. are lookup keys
 * matched by exact string. Editing such a value, as opposed to the constant name, detaches it from
 * anything stored under the old text. Servlet paths, session attribute names, method identifiers
 * and message texts follow their own rules, noted below.
 */
public class MoTwoFactorCommonPluginConstants {

    /*Configuration Page Constants*/

    public static final String MO2FA_WELCOME_PROMPT = "lanvirio.twofactor.MO2FA_WELCOME_PROMPT";
    /**
     * The configuration page keys begin on the line above and run through MO2FA_FORCE_WEBAUTHN.
     * Each is used with its full lanvirio.twofactor. text, so only the constant name can be
     * renamed freely.
     */
    public static final String MO2FA_ENABLE_TWO_FACTOR = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR";
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE";
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_JSD = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD";
    public static final String MO2FA_USER_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION";
    public static final String MO2FA_IP_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION";
    /**
     * The WebAuthn options from here to MO2FA_FORCE_WEBAUTHN are separate keys, one per option,
     * not a single combined entry.
     */
    public static final String MO2FA_ENABLE_WEBAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN";
    public static final String MO2FA_ATTESTATION_TYPE = "lanvirio.twofactor.MO2FA_ATTESTATION_TYPE";
    public static final String MO2FA_AUTHENTICATOR_TYPE = "lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE";
    public static final String MO2FA_USER_VERIFICATION = "lanvirio.twofactor.MO2FA_USER_VERIFICATION";
    public static final String MO2FA_RESIDENT_KEY = "lanvirio.twofactor.MO2FA_RESIDENT_KEY";
    public static final String MO2FA_FORCE_WEBAUTHN = "lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN";

    /*Login Settings Page Constants*/

    public static final String MO2FA_APP_LABEL = "lanvirio.twofactor.MO2FA_APP_LABEL";
    /**
     * These four defaults are plain product names, not keys, so they carry no prefix. There is one
     * for each host application, and they stand beside the MO2FA_APP_LABEL key above.
     */
    public static final String MO2FA_APP_LABEL_CONFLUENCE_DEFAULT_VALUE = "Confluence";
    public static final String MO2FA_APP_LABEL_JIRA_DEFAULT_VALUE = "Jira";
    public static final String MO2FA_APP_LABEL_BITBUCKET_DEFAULT_VALUE = "Bitbucket";
    public static final String MO2FA_APP_LABEL_BAMBOO_DEFAULT_VALUE = "Bamboo";


    public static final String MO2FA_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE";
    public static final String MO2FA_EMAIL_SUBJECT = "lanvirio.twofactor.MO2FA_EMAIL_SUBJECT";
    public static final String MO2FA_SMS_GATEWAY = "lanvirio.twofactor.MO2FA_SMS_GATEWAY";
    /*SMS Gateway Constants*/
    public static final String MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY = "lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY";
    /**
     * Like the customer key above it, this constant names the entry under which a value is kept.
     * The constant itself holds no credential.
     */
    public static final String MO2FA_LANVIRIO_GATEWAY_API_KEY = "lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY";
    public static final String MO2FA_SMS_GATEWAY_URL = "lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL";

    /*sms template default value constant*/
    public static final String MO2FA_SMS_TEMPLATE = "lanvirio.twofactor.MO2FA_SMS_TEMPLATE";
    /**
     * A plain-text default with two markers, $$username$$ and $$otp$$, each wrapped in double
     * dollar signs. Whatever fills them has to use exactly these spellings. Unlike
     * EMAIL_TEMPLATE_DEFAULT_VALUE, it contains no HTML tags.
     */
    public static final String SMS_TEMPLATE_DEFAULT_VALUE="Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.";

    public static final String MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE";
    /* Cookies Auth. Constants*/
    public static final String MO2FA_IGNORE_2FA_AFTER_SSO = "lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO";
    public static final String MO2FA_SSO_LOGIN_URL = "lanvirio.twofactor.MO2FA_SSO_LOGIN_URL";
    public static final String MO2FA_CROWD_SSO_ENABLED = "lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED";
    /**
     * This is a lookup key naming where a secret is stored, not the secret itself. Its prefix
     * follows the same exact-match rule as the other keys.
     */
    public static final String MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO = "lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO";
    public static final String MO2FA_CROWD_SSO_COOKIE_NAME = "lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME";
    public static final String MO2FA_BYPASS_2FA_DOMAIN = "lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN";
    /**
     * This name is close to CROWD_TOKEN_KEY_COOKIE below, but it is a lanvirio.twofactor. settings
     * key, while that one is the raw cookie name. Swapping the two would look up the wrong thing.
     */
    public static final String MO2FA_CROWD_TOKEN_KEY_COOKIE = "lanvirio.twofactor.MO2FA_CROWD_TOKEN_KEY_COOKIE";
    /**
     * A raw cookie name, not a settings key. It carries no lanvirio.twofactor prefix and has to
     * match the cookie name Crowd SSO uses.
     */
    public static final String CROWD_TOKEN_KEY_COOKIE = "crowd.token_key";
    /**
     * Despite its MO2FA_ name, the value is a raw cookie name in the crowd. namespace, like
     * CROWD_TOKEN_KEY_COOKIE, and not a settings key. So it carries no lanvirio.twofactor. prefix.
     */
    public static final String MO2FA_CROWD_SSO_TOKEN_COOKIE = "crowd.saml.2fa_token";
    /*Remember me*/
    public static final String MO2FA_ENABLE_REMEMBER_ME_DEVICE = "lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE";
    public static final String MO2FA_REMEMBER_ME_DEVICE_DURATION = "lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION";
    /**
     * A settings key like its neighbours. The URLs themselves are stored under it, not written
     * into this constant.
     */
    public static final String MO2FA_SKIP_2FA_URLS="lanvirio.twofactor.MO2FA_SKIP_2FA_URLS";
    /**
     * This key names where the configured header name is kept. The constant is not a header name
     * itself.
     */
    public static final String MO2FA_CLIENT_IP_REQUEST_HEADER = "lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER";

    public static final String MO2FA_ENABLE_BACKUP_METHOD = "lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD";

    /*OTP Constants*/
    public static final String MO2FA_OTP_LENGTH = "lanvirio.twofactor.MO2FA_OTP_LENGTH";
    public static final String MO2FA_OTP_VALIDITY_DURATION = "lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION";


    /* Google Auth. Constants*/
    public static final String enable_google_2fa = "lanvirio.twofactor.enable_google_2fa";
    /**
     * Contains two %s slots for String.format. The first sits in the label after the colon, and
     * the second is the secret= query value. The ##issuerName## markers appear twice and contain
     * no % sign, so String.format passes them through unchanged, and they have to be replaced by a
     * separate substitution. The URI carries no algorithm, digits or period parameter, so an app
     * reading it uses the otpauth format's defaults for those.
     */
    public static final String GOOGLE_AUTH_CODE_URI_FORMAT = "otpauth://totp/##issuerName##:%s?issuer=##issuerName##&secret=%s";
    /**
     * A standard JCA name usable with javax.crypto.Mac.getInstance. The URI from
     * GOOGLE_AUTH_CODE_URI_FORMAT sends no algorithm parameter, and the otpauth format then
     * defaults to SHA-1. Changing this value alone would therefore make generated codes disagree
     * with the app.
     */
    public static final String CODE_GENERATION_ALGORITHM = "HmacSHA1";
    /**
     * The URI format above carries no period parameter, so an app falls back to that format's
     * default time step. This value has to stay in agreement with that default for codes to match.
     */
    public static final int TOKEN_INTERVAL = 30;
    /**
     * Ten random bytes are 80 bits. If they are Base32-encoded for the secret= parameter, as the
     * otpauth format expects, 80 / 5 gives exactly 16 characters with no padding. A byte count
     * that is not a multiple of 5 would produce padding.
     */
    public static final int NO_OF_BYTES_FOR_SECRET = 10;

    /*  USER SPECIFIC CONSTANTS */
    public static final String MO2FA_ENABLE_2FA_FOR_USER = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOR_USER";
    public static final String MO2FA_CONFIGURED_2FA_METHODS_BY_USER = "lanvirio.twofactor.MO2FA_CONFIGURED_2FA_METHODS_BY_USER";
    public static final String MO2FA_CONFIGURED_CURRENT_2FA_BY_USER = "lanvirio.twofactor.MO2FA_CONFIGURED_CURRENT_2FA_BY_USER";
    /**
     * The salt and TOTP secret entries are per-user lookup keys. The constants name the entries
     * and never hold the values.
     */
    public static final String MO2FA_USER_SALT = "lanvirio.twofactor.MO2FA_USER_SALT";
    public static final String MO2FA_TOTP_SECRET = "lanvirio.twofactor.MO2FA_TOTP_SECRET";
    /**
     * The last of the user-specific keys in this block. Like the others, it is matched by its full
     * text.
     */
    public static final String MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER = "lanvirio.twofactor.MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER";

    /*LICENCE CONSTANTS*/
    public static final String MO2FA_DISABLE_LICENSE_EXPIRING_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING";
    public static final String MO2FA_DISABLE_LICENSE_EXPIRED_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING";
    /**
     * The offline-licence keys from here to MO2FA_MO_CUSTOMER_TOKEN each name a separate stored
     * entry. MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED is its own key, apart from the licence key
     * value.
     */
    public static final String MO2FA_OFFLINE_LICENSE_KEY = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY";
    public static final String MO2FA_OFFLINE_LICENSE_USER_TIER = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_USER_TIER";
    public static final String MO2FA_OFFLINE_LICENSE_EXPIRY_DATE = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_EXPIRY_DATE";
    public static final String MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED = "lanvirio.twofactor.MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED";
    public static final String MO2FA_MO_CUSTOMER_TOKEN = "lanvirio.twofactor.MO2FA_MO_CUSTOMER_TOKEN";

    /* GLOBAL CONSTANTS*/

    public static final String MO2FA_ENABLE_2FA_FOL_ALL_USERS = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS";
    /**
     * The group and user list keys name separate entries, so enabling and disabling lists can be
     * read independently of each other and of the configured list below.
     */
    public static final String MO2FA_ENABLE_2FA_GROUPS_LIST = "lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST";
    public static final String MO2FA_ENABLE_2FA_USERS_LIST = "lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST";
    public static final String MO2FA_DISABLE_2FA_USERS_LIST = "lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST";
    public static final String MO2FA_CONFIGURED_2FA_USERS_LIST = "lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST";
    public static final String MO2FA_BACKUP_METHODS_FOR_USER = "lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER";
    public static final String MO2FA_2FA_METHODS_FOR_USER = "lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER";
    /**
     * This names the entry under which an encryption key is kept. It is not key material.
     */
    public static final String MO2FA_ENCRYPTION_KEY = "lanvirio.twofactor.MO2FA_ENCRYPTION_KEY";
    public static final String MO2FA_LOCKED_USERS_DETAILS = "lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS";

    /*BRUTE FORCE CONSTANTS*/
    public static final String MO2FA_ENABLE_BRUTE_FORCE_PROTECTION = "lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION";
    /**
     * The brute-force keys keep the attempt count, a preset interval, and a custom interval unit
     * and duration in four separate entries.
     */
    public static final String MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS";
    public static final String MO2FA_BRUTE_FORCE_TIME_INTERVAL = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL";
    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL";
    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION";

    public static final String MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD = "lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD";
    public static final String MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER = "lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER";
    public static final String MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER = "lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER";
    public static final String MO2FA_PRIMARY_2FA_METHOD_FOR_USER = "lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER";
    public static final String MO2FA_SHOW_SUPPORTED_APP_POPUP = "lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP";
    public static final String MO2FA_ENABLE_SHARE_SECRET_KEY = "lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY";
    public static final String MO2FA_EXCLUDE_2FA_FOR_GROUPS = "lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS";
    public static final String MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION = "lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION";
    public static final String MO2FA_IS_WEBAUTHN_CONFIGURED = "lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED";
    /**
     * A single flag key. Each setting in this block has its own full-text key rather than sharing
     * one stored map.
     */
    public static final String MO2FA_IS_DEBUGLOGS_ENABLED = "lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED";

    /**
     * The Java package name. It differs from the lanvirio.twofactor prefix used for the keys,
     * and the two are not interchangeable.
     */
    public static final String MO2FA_PACKAGE_NAME = "com.lanvirio.twofactor";
    /**
     * This key and the ALLOW_ variant on the next line differ only by that word. They are distinct
     * entries and must not be swapped.
     */
    public static final String MO2FA_BYPASS_2FA_AFTER_CROWDSSO = "lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO";
    public static final String MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO = "lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO";

    /*Audit Trail Constants*/

    public static final String MO2FA_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_AUDIT_LOGS";
    /**
     * These are plain display texts, not keys. MO2FA_AUDIT_LOGS above is the key, and these values
     * carry no prefix.
     */
    public static final String MO2FA_LOGIN_SUCCESSFUL = "Login Successful";
    public static final String MO2FA_LOGIN_FAILED = "Login Failed";
    public static final String MO2FA_SUCCESSFUL_CONFIGURATION = "2FA Configuration Successful";
    public static final String MO2FA_FAILED_CONFIGURATION = "2FA Configuration Failed";
    public static final String MO2FA_REMEMBER_ME_LOGIN = "Login from Remembered Device";
    public static final String MO2FA_TEMPORARY_LOCKED_USER = "Temporarily Locked";

    /**
     * The four Skipped variants share the text "Skipped 2FA (" and differ only in the reason
     * inside the parentheses. A reader comparing whole strings has to match each one exactly.
     */
    public static final String MO2FA_SKIPPED_2FA = "Skipped 2FA (Based on group)";
    public static final String MO2FA_SKIPPED_2FA_WHITELISTED_IP = "Skipped 2FA (Whitelisted IP)";
    public static final String MO2FA_SKIPPED_2FA_ON_SSO = "Skipped 2FA (on SSO)";
    public static final String MO2FA_SKIPPED_2FA_ON_CROWD_SSO = "Skipped 2FA (on Crowd SSO)";

    /**
     * Two keys, one for the on/off flag and one for the number of days, kept apart so either can
     * change alone.
     */
    public static final String MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS";
    public static final String MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS";

    /*Whitelisted and Blacklisted IP Constants*/
    public static final String MO2FA_WHITELIST_IP_ADDRESSES = "lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES";
    /**
     * Whitelist and blacklist each have a plain key and an _AND_MESSAGES_IN_MAP key. That gives
     * two distinct entries per list, not one.
     */
    public static final String MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP = "lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP";
    public static final String MO2FA_BLACKLIST_IP_ADDRESSES = "lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES";
    public static final String MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP = "lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP";
    public static final String MO2FA_BLACKLIST_USER_MESSAGE = "lanvirio.twofactor.MO2FA_BLACKLIST_USER_MESSAGE";

    /**
     * A host application path, not one of the /plugins/servlet/twofactor/ paths that follow.
     */
    public static final String JIRA_DASHBOARD_URL = "/secure/Dashboard.jspa";

    /*View URLs*/

    /*Inline Registration URLs*/

    public static final String MO2FA_INLINE_REGISTRATION_SHOW_INFO_URL = "/plugins/servlet/twofactor/inlineregistration_2faenabledinfo";
    /**
     * Every inline-registration path shares the /plugins/servlet/twofactor/inlineregistration_
     * prefix. It is followed by a lowercase method word with no further underscores, for example
     * googleauthenticator here.
     */
    public static final String MO2FA_INLINE_REGISTRATION_GOOGLE_AUTHENTICATION_URL = "/plugins/servlet/twofactor/inlineregistration_googleauthenticator";
    public static final String MO2FA_INLINE_REGISTRATION_SECURITY_QUESTION_URL = "/plugins/servlet/twofactor/inlineregistration_securityquestion";
    public static final String MO2FA_INLINE_REGISTRATION_BACKUP_CODE_URL = "/plugins/servlet/twofactor/inlineregistration_backupcode";
    public static final String MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_URL = "/plugins/servlet/twofactor/inlineregistration_2famethodlist";
    public static final String MO2FA_INLINE_REGISTRATION_OTP_OVER_EMAIL_URL = "/plugins/servlet/twofactor/inlineregistration_otpoveremail";
    public static final String MO2FA_INLINE_REGISTRATION_OTP_OVER_SMS_URL = "/plugins/servlet/twofactor/inlineregistration_otpoversms";
    public static final String MO2FA_INLINE_REGISTRATION_U2F_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/inlineregistration_u2fhardwaretoken";
    public static final String MO2FA_INLINE_REGISTRATION_WEBAUTHN_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken";
    public static final String MO2FA_INLINE_REGISTRATION_WEBAUTHN_2FA_URL = "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod";
    public static final String MO2FA_INLINE_REGISTRATION_2FA_BACKUP_METHOD_LIST_URL = "/plugins/servlet/twofactor/inlineregistration_backupmethodlist";
    public static final String MO2FA_INLINE_REGISTRATION_SHOW_REMAINING_2FA_METHODS_URL = "/plugins/servlet/twofactor/inlineregistration_remaining2famethods";
    /**
     * These paths are plain strings and are not built from the method identifiers further down.
     * Renaming an identifier leaves its path untouched.
     */
    public static final String MO2FA_INLINE_REGISTRATION_DUO_PUSH_NOTIFICATION_URL = "/plugins/servlet/twofactor/inlineregistration_duopushnotification";

    /*Validation URLs*/
    public static final String MO2FA_VALIDATE_OTP_URL = "/plugins/servlet/twofactor/validate_otp";
    /**
     * Validation paths use the validate_ prefix instead. validate_otp sits beside the email and
     * SMS variants as a separate path, not a prefix of them.
     */
    public static final String MO2FA_VALIDATE_SECURITY_QUESTION_URL = "/plugins/servlet/twofactor/validate_securityquestion";
    public static final String MO2FA_VALIDATE_BACKUP_CODE_URL = "/plugins/servlet/twofactor/validate_backupcode";
    public static final String MO2FA_VALIDATE_ENABLED_BACKUP_METHOD_LIST_URL = "/plugins/servlet/twofactor/validate_enabledbackupmethodlist";
    public static final String MO2FA_VALIDATE_ENABLED_2FA_METHOD_LIST_URL = "/plugins/servlet/twofactor/validate_2famethodlist";
    public static final String MO2FA_VALIDATE_OTP_OVER_EMAIL_URL = "/plugins/servlet/twofactor/validate_otpoveremail";
    public static final String MO2FA_VALIDATE_OTP_OVER_SMS_URL = "/plugins/servlet/twofactor/validate_otpoversms";
    public static final String MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/validate_u2fhardwaretoken";
    public static final String MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/validate_webauthnhardwaretoken";
    public static final String MO2FA_VALIDATE_WEBAUTHN_AS_2FA_URL = "/plugins/servlet/twofactor/validate_webauthnas2famethod";
    public static final String MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_URL = "/plugins/servlet/twofactor/validate_duopushnotification";

    /**
     * These three paths end the servlet path list and belong to neither the inline-registration
     * group nor the validation group.
     */
    public static final String MO2FA_ACCESS_DENIED_URL = "/plugins/servlet/twofactor/access_denied";
    public static final String MO2FA_USER_LOCKED_URL = "/plugins/servlet/twofactor/user_locked";
    public static final String MO2FA_PERFORM_BROWSER_LOGIN = "/plugins/servlet/twofactor/performbrowserlogin";


    /*  2FA Constants   */

    public static final String MO2FA_SECURITY_QUESTION = "SecurityQuestion";
    /**
     * Method identifiers are case-sensitive CamelCase strings. The INLINE_REGISTRATION_ and
     * VALIDATE_ session names below repeat some of these words as separate literals, so the two
     * sets do not change together.
     */
    public static final String MO2FA_GOOGLE_AUTHENTICATOR = "GoogleAuthenticator";
    public static final String MO2FA_OTP_OVER_EMAIL = "OtpOverEmail";
    public static final String MO2FA_OTP_OVER_SMS = "OtpOverSms";
    public static final String MO2FA_BACKUP_CODE = "BackupCode";
    /**
     * Two U2F identifiers exist, one with Yubikey and one with Webauthn in the text.
     * MO2FA_WEBAUTHN is a third, separate identifier.
     */
    public static final String MO2FA_YUBIKEY_HARDWARE_TOKEN_AS_U2F = "YubikeyHardwareTokenAsU2F";
    public static final String MO2FA_WEBAUTHN = "WebAuthn";
    public static final String MO2FA_WEBAUTHN_HARDWARE_TOKEN_AS_U2F = "WebauthnHardwareTokenAsU2F";
    public static final String MO2FA_DUO_PUSH_NOTIFICATION = "DuoPushNotification";

    /**
     * Boxed Integer values rather than int. 3, 1 and 20 all lie within the range Integer.valueOf
     * caches, so reference comparison with == happens to agree with equals for these values.
     */
    public static final Integer MO2FA_SECURITY_QUESTION_COUNT = 3;
    public static final Integer MO2FA_SECURITY_CUSTOM_QUESTION_COUNT = 1;
    /**
     * A page size of users per listing, kept as a boxed Integer like the two counts above.
     */
    public static final Integer MO2FA_NUMBER_OF_USER_PER_PAGE = 20;

    /*Configure 2FA Constants*/
    public static final String MO2FA_CONFIGURE_SECURITY_QUESTION = "ConfigureSecurityQuestion";
    /**
     * Only two Configure identifiers exist, one for security questions and one for the
     * authenticator app. Other methods have no Configure constant here.
     */
    public static final String MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR = "ConfigureGoogleAuthenticator";

    /*Security Question Constants*/
    public static final String MO2FA_SECURITY_QUESTION_SELECT = "Select Security Question";
    /**
     * Ten fixed question texts follow a prompt that is not itself a question. The texts are
     * compared by their full wording, so editing a question changes the string that is used.
     */
    public static final String MO2FA_SECURITY_QUESTION_1 = "What is your first company name?";
    public static final String MO2FA_SECURITY_QUESTION_2 = "What was your childhood nickname?";
    public static final String MO2FA_SECURITY_QUESTION_3 = "In what city did you meet your spouse/significant other?";
    public static final String MO2FA_SECURITY_QUESTION_4 = "What is the name of your favorite childhood friend?";
    public static final String MO2FA_SECURITY_QUESTION_5 = "What school did you attend for sixth grade?";
    public static final String MO2FA_SECURITY_QUESTION_6 = "In what city or town was your first job?";
    public static final String MO2FA_SECURITY_QUESTION_7 = "What is your favourite sport?";
    public static final String MO2FA_SECURITY_QUESTION_8 = "Who is your favourite sports player?";
    public static final String MO2FA_SECURITY_QUESTION_9 = "What is your grandmother's maiden name?";
    public static final String MO2FA_SECURITY_QUESTION_10 = "What was your first vehicle's registration number?";

    /*Session Constants*/

    public static final String INLINE_REGISTRATION_GOOGLE_AUTHENTICATOR = "InlineRegistration_GoogleAuthenticator";
    /**
     * Each session name is "InlineRegistration_" followed by a method word typed out in full, for
     * example InlineRegistration_OtpOverEmail. The U2F one uses U2FHardwareToken, not the
     * YubikeyHardwareTokenAsU2F identifier.
     */
    public static final String INLINE_REGISTRATION_SECURITY_QUESTION = "InlineRegistration_SecurityQuestion";
    public static final String INLINE_REGISTRATION_BACKUP_CODE = "InlineRegistration_BackupCode";
    public static final String INLINE_REGISTRATION_OTP_OVER_EMAIL = "InlineRegistration_OtpOverEmail";
    public static final String INLINE_REGISTRATION_OTP_OVER_SMS = "InlineRegistration_OtpOverSms";
    public static final String INLINE_REGISTRATION_U2F_HARDWARE_TOKEN = "InlineRegistration_U2FHardwareToken";
    public static final String INLINE_REGISTRATION_WEBAUTHN_AS_2FA_METHOD = "InlineRegistration_WebAuthnAs2faMethod";
    public static final String INLINE_REGISTRATION_DUO_PUSH_NOTIFICATION = "InlineRegistration_DuoPushNotification";

    /**
     * Validate_ session names follow the same pattern. VALIDATE_OTP has no method word, and
     * VALIDATE_BACKUP_METHOD_LIST names a list, not a single method.
     */
    public static final String VALIDATE_OTP = "Validate_Otp";
    public static final String VALIDATE_SECURITY_QUESTION = "Validate_SecurityQuestion";
    public static final String VALIDATE_DUO_PUSH_NOTIFICATION="Validate_DuoPushNotification";
    public static final String VALIDATE_BACKUP_CODE = "Validate_BackupCode";
    public static final String VALIDATE_BACKUP_METHOD_LIST = "Validate_BackupMethodList";
    public static final String VALIDATE_OTP_OVER_EMAIL = "Validate_OtpOverEmail";
    public static final String VALIDATE_OTP_OVER_SMS = "Validate_OtpOverSms";
    public static final String VALIDATE_U2F_HARDWARE_TOKEN = "Validate_U2FHardwareToken";
    public static final String VALIDATE_WEBAUTHN_AS_2FA = "Validate_WebAuthnAs2faMethod";

    public static final String JIRA_SOFTWARE = "JiraSoftware";
    /**
     * Short product identifiers sitting beside the ENABLE_TWO_FACTOR_FOR_SOFTWARE and FOR_JSD keys
     * near the top. These are values, not keys.
     */
    public static final String JIRA_SERVICE_DESK = "JSD";

    /**
     * Action names are plain CamelCase strings with no prefix, one for each management area:
     * users, groups, locked users and the two IP lists.
     */
    public static final String MO2FA_USER_ACTION = "UserAction";
    public static final String MO2FA_GROUP_ACTION = "GroupAction";
    public static final String MO2FA_LOCKED_USER_ACTION = "LockedUserAction";
    public static final String MO2FA_WHITELIST_IP_ACTION = "WhitelistIpAction";
    public static final String MO2FA_BLACKLIST_IP_ACTION = "BlacklistIpAction";

    /**
     * Plain text with embedded \n. It ends in two newlines, so whatever follows starts after a
     * blank line. The spaces at the ends of the concatenated pieces are needed to keep the words
     * apart.
     */
    public static final String MO2FA_BACKUP_CODE_MESSAGE_DEFAULT = "These are emergency one time backup codes that you can " +
            "use to get access to your account. It can be used when you are not able to login using two factor. " +
            "\nYou are advised to use one backup code at a time.\n\n";
    /**
     * The default combines a number and a unit in one string, "30 minutes". The custom default on
     * the next line holds only the unit word.
     */
    public static final String MO2FA_BRUTE_FORCE_TIME_INTERVAL_DEFAULT_VALUE = "30 minutes";
    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL_DEFAULT_VALUE = "minutes";
    /**
     * Uses only the $$ipaddress$$ marker. The solo-admin variant below uses both $$username$$ and
     * $$ipaddress$$, so a filler written for one template may leave a marker untouched in the
     * other.
     */
    public static final String BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE = "Due to several failed attempts from " +
            "$$ipaddress$$, your account is temporarily locked. If it is not you then please contact your administrator " +
            "and change your password as soon as possible.";
    public static final String BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE_FOR_SOLO_ADMIN = "Dear $$username$$,\n\nYour organization has introduced Two-factor Authentication(2FA) in your system to increase the security of your account.\n " +
            "\nSeveral failed 2FA attempts were observed from $$ipaddress$$ address. If it is not you then it is likely " +
            "that your account has been hacked. Please change your credentials as soon as possible to ensure security.\n\nBest Regards!";
    /**
     * An HTML default with br, b and font tags around $$otp$$. Each concatenated piece begins with
     * a space, for example " <b>", and removing it would join words together.
     */
    public static final String EMAIL_TEMPLATE_DEFAULT_VALUE = "Dear $$username$$, <br><br>Your OTP is" +
            " <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this Passcode" +
            " to complete your action. <br><br>Thank you.";


    /**
     * The subject default is plain text with no markers.
     */
    public static final String EMAIL_SUBJECT_DEFAULT_VALUE="OTP Verification";


    /**
     * A literal of five equals signs. Text that itself contains this sequence cannot be told apart
     * from the separator when split on it.
     */
    public static final String MO2FA_SEPARATOR = "=====";


    /*Session Constants*/
    public static final String SESSION_2FA_VERIFICATION = "2fa_verification";
    /**
     * Session attribute names. Values from 289 to 293 start with 2fa_, while 288 and 294 do not.
     * What matters is that each name stays unique within the session.
     */
    public static final String SESSION_EXECUTING_2FA_FLOW = "executing_2fa_flow";
    public static final String SESSION_2FA_QRCODE = "2fa_qrcode";
    public static final String SESSION_2FA_SECRET = "2fa_secret";
    public static final String SESSION_INVALID_VALIDATION_ATTEMPTS = "2fa_invalid_validation_attempt_count";
    public static final String SESSION_SHOW_REMAINING_METHODS = "2fa_show_remaining_methods";
    public static final String SESSION_REFERER = "2fa_referer";
    public static final String CONSIDERING_BACKUP_METHOD = "considering_backup_method";


    /*migration versions*/


    public static final String MO2FA_REMEMBER_ME_MIGRATED = "lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED";

    /**
     * This key and the one on 305 use the lanvirio.twofactor. prefix, as most keys in this block
     * do.
     */
    public static final String MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED = "lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED";
    /**
     * These two values begin with a prefix other than lanvirio.twofactor.. Like the other keys,
     * they are matched by their exact text.
     */
    public static final String MO2FA_REVERSE_AUDIT_LOGS_MIGRATED="minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED";
    public static final String MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED="minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED";
    public static final String MO2FA_USERNAME_PREFIX_MIGRATED="lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED";

    /**
     * A key for a stored prefix value, set apart from the MIGRATED key just above it.
     */
    public static final String MO2FA_USERNAME_PREFIX="lanvirio.twofactor.MO2FA_USERNAME_PREFIX";

    public static final String MO2FA_DISABLED_USERS_LIST_MIGRATED="lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED";
    /**
     * Template keys for each page. Every method here has both a CONFIGURE and a VALIDATE key.
     */
    public static final String MO2FA_WELCOME_MESSAGE_TEMPLATE="lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE";
    public static final String MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE="lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE";
    public static final String MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE";
    public static final String MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE="lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE";
    public static final String MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE="lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE";
    public static final String MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE";
    public static final String MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE";
    public static final String MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE";
    public static final String MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE";
    public static final String MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE";
    public static final String MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE";
    public static final String MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE";
    public static final String MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE";
    public static final String MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE";
    public static final String MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE";
    /**
     * The locked-user and blocklist template keys have no configure and validate pair.
     */
    public static final String MO2FA_LOCKED_USER_TEMPLATE = "lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE";
    public static final String MO2FA_BLOCKLIST_IP_TEMPLATE = "lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE";
    public static final String MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE";
    public static final String MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE";
    /**
     * For the WebAuthn hardware token, the VALIDATE key comes before the CONFIGURE key, the
     * reverse of the order used for the other methods.
     */
    public static final String MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE";
    public static final String MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE";
    public static final String MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE";
    public static final String MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE";
    public static final String MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE="lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE";
    public static final String MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE="lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE";
    /**
     * The integration key, secret key and hostname keys name three separate stored entries. None
     * of these constants holds a credential.
     */
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY="lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY";
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY="lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY";
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME="lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME";


}
