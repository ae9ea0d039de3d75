/*
 * Gives the Bamboo side of the two-factor plugin one place to read and write its page templates,
 * each held as a string in a shared MoTwoFactorCommonPluginSettings object. Every setter passes
 * its value straight to that object. Each getter reads the stored value and, when it is blank,
 * falls back to a .vm file bundled under /templates/com/lanvirio/twofactor/bamboo/. A getter that
 * cannot read its bundled file logs the exception and returns an empty string, so a getter never
 * returns null. The wrapped settings object is the only state, and replacing it through
 * setSettings redirects all later reads and writes.
 */
package com.lanvirio.twofactor.bamboo;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorBambooPluginSettings {

    /**
     * Shared by every getter to report a failed read of a bundled template; nothing else in the
     * class logs.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorBambooPluginSettings.class);
    /**
     * Holds every template value and this class keeps no copies, so each get and set goes to
     * whatever object this field points to when the call runs.
     */
    private MoTwoFactorCommonPluginSettings settings;

    /**
     * No null check is made here; with a null argument the constructor succeeds and the first
     * accessor call throws NullPointerException instead.
     */
    public MoTwoFactorBambooPluginSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    /**
     * The stored value wins unless StringUtils.isBlank treats it as empty. Null, "" and
     * whitespace-only strings such as "  " all count as unset and select the bundled
     * inlineregistration_showinfo.vm text. Any other value is returned exactly as stored,
     * surrounding spaces included.
     */
    public String getWelcomeMessageTemplate() {
        String template = settings.getWelcomeMessageTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_showinfo.vm";
                // Loaded from the root of the plugin's own classpath and decoded as UTF-8. The result is not stored back, so the setting stays blank and each call
                // reads the file again.
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                // Any exception during lookup or reading lands here, including a path that
                // getResource cannot resolve, because the catch is for Exception and not only
                // IOException.
                LOGGER.error(e);
                // Returning an empty string rather than null or rethrowing lets the caller carry
                // on with no template text; the failure shows only in the log.
                return "";
            }
        }
        return template;
    }

    /**
     * Passes the value through unchanged. A blank value stored here is not final, since the getter
     * treats it as unset and serves the bundled file again, as long as the shared settings hand
     * back what was stored.
     */
    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        this.settings.setWelcomeMessageTemplate(welcomeMessageTemplate);
    }

    /**
     * Writes the same property the getter below reads, so a non-blank value stored here replaces
     * the bundled default from the next call on.
     */
    public void setConfigureDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        this.settings.setConfigureDuoPushNotificationTemplate(duoPushNotificationTemplate);
    }

    /**
     * Uses the same fallback as the welcome message, here with
     * inlineregistration_duopushnotification.vm. The configure getters use the inlineregistration_
     * file prefix, while the validate getters use validate_.
     */
    public String getConfigureDuoPushNotificationTemplate() {
        String template = settings.getConfigureDuoPushNotificationTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_duopushnotification.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                // An empty string here tells the caller nothing about why the read failed; only
                // the logged exception does.
                return "";
            }
        }
        return template;
    }

    /**
     * Paired with the getter below; this setter does no validation, and neither do the other
     * setters.
     */
    public void setValidateDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        this.settings.setValidateDuoPushNotificationTemplate(duoPushNotificationTemplate);
    }

    /**
     * Example: with a null stored value this returns the full text of
     * validate_duopushnotification.vm, or "" if that file cannot be read. With a stored value of
     * "Approve the push" it returns that string untouched and opens no file.
     */
    public String getValidateDuoPushNotificationTemplate() {
        String template = settings.getValidateDuoPushNotificationTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_duopushnotification.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    /**
     * The bundled default is read only on the blank path, so a non-blank stored template involves
     * no classpath access at all.
     */
    public String getConfigureGoogleAuthenticatorTemplate() {
        String template = settings.getConfigureGoogleAuthenticatorTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_googleauthenticator.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    /**
     * Storing a template here makes getConfigureGoogleAuthenticatorTemplate stop reading
     * inlineregistration_googleauthenticator.vm, as long as the stored value is not blank.
     */
    public void setConfigureGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        this.settings.setConfigureGoogleAuthenticatorTemplate(googleAuthenticatorTemplate);
    }

    /**
     * Falls back to validate_otp.vm, whose name does not follow the pattern of its configure
     * counterpart, inlineregistration_googleauthenticator.vm. Resource renames must match this
     * exact path.
     */
    public String getValidateGoogleAuthenticatorTemplate() {
        String template = settings.getValidateGoogleAuthenticatorTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_otp.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    /**
     * Value goes to the shared settings as given; the blank check happens only when it is read
     * back.
     */
    public void setValidateGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        this.settings.setValidateGoogleAuthenticatorTemplate(googleAuthenticatorTemplate);
    }

    /**
     * Same stored-first, file-second order as the other getters, using
     * inlineregistration_securityquestion.vm as the default.
     */
    public String getConfigureSecurityQuestionTemplate() {
        String template = settings.getConfigureSecurityQuestionTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_securityquestion.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureSecurityQuestionTemplate(String securityQuestionTemplate) {
        this.settings.setConfigureSecurityQuestionTemplate(securityQuestionTemplate);
    }

    /**
     * A whitespace-only stored value still counts as unset here, so validate_securityquestion.vm
     * is read on every such call.
     */
    public String getValidateSecurityQuestionTemplate() {
        String template = settings.getValidateSecurityQuestionTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_securityquestion.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateSecurityQuestionTemplate(String securityQuestionTemplate) {
        this.settings.setValidateSecurityQuestionTemplate(securityQuestionTemplate);
    }

    /**
     * Default is inlineregistration_otpoveremail.vm; the resource URL comes from this class, so
     * the path is resolved against the classpath that loaded it.
     */
    public String getConfigureOtpOverEmailTemplate() {
        String template = settings.getConfigureOtpOverEmailTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_otpoveremail.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureOtpOverEmailTemplate(String otpOverEmailTemplate) {
        this.settings.setConfigureOtpOverEmailTemplate(otpOverEmailTemplate);
    }

    /**
     * Reads validate_otpoveremail.vm only when the stored value is blank; a read failure gives ""
     * and a log entry, not an exception to the caller.
     */
    public String getValidateOtpOverEmailTemplate() {
        String template = settings.getValidateOtpOverEmailTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_otpoveremail.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateOtpOverEmailTemplate(String otpOverEmailTemplate) {
        this.settings.setValidateOtpOverEmailTemplate(otpOverEmailTemplate);
    }

    /**
     * Default is inlineregistration_otpoversms.vm, decoded as UTF-8 like every other bundled
     * template here.
     */
    public String getConfigureOtpOverSmsTemplate() {
        String template = settings.getConfigureOtpOverSmsTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_otpoversms.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureOtpOverSmsTemplate(String otpOverSmsTemplate) {
        this.settings.setConfigureOtpOverSmsTemplate(otpOverSmsTemplate);
    }

    /**
     * Stored value first, then validate_otpoversms.vm, then "" when that file cannot be read.
     */
    public String getValidateOtpOverSmsTemplate() {
        String template = settings.getValidateOtpOverSmsTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_otpoversms.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateOtpOverSmsTemplate(String otpOverSmsTemplate) {
        this.settings.setValidateOtpOverSmsTemplate(otpOverSmsTemplate);
    }

    /**
     * Falls back to inlineregistration_backupcode.vm when the stored backup-code setup template is
     * blank.
     */
    public String getConfigureBackupCodeTemplate() {
        String template = settings.getConfigureBackupCodeTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_backupcode.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureBackupCodeTemplate(String backupCodeTemplate) {
        this.settings.setConfigureBackupCodeTemplate(backupCodeTemplate);
    }

    /**
     * Falls back to validate_backupcode.vm; as with each getter here, a failed read is not cached,
     * so the next call tries the file again.
     */
    public String getValidateBackupCodeTemplate() {
        String template = settings.getValidateBackupCodeTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_backupcode.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateBackupCodeTemplate(String backupCodeTemplate) {
        this.settings.setValidateBackupCodeTemplate(backupCodeTemplate);
    }

    /**
     * Reads userlocked_showinfo.vm when unset. Unlike the configure and validate pairs, this
     * template has a single getter and setter.
     */
    public String getLockedUserTemplate() {
        String template = settings.getLockedUserTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/userlocked_showinfo.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setLockedUserTemplate(String lockedUserTemplate) {
        this.settings.setLockedUserTemplate(lockedUserTemplate);
    }

    /**
     * Falls back to accessdenied.vm, a file name that does not echo the property name, so a search
     * by property name will not find this default.
     */
    public String getBlocklistIpTemplate() {
        String template = settings.getBlocklistIpTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/accessdenied.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setBlocklistIpTemplate(String blocklistIpTemplate) {
        this.settings.setBlocklistIpTemplate(blocklistIpTemplate);
    }

    /**
     * Default is inlineregistration_u2fhardwaretoken.vm, written here in all lower case.
     */
    public String getConfigureU2FHardwareTokenTemplate() {
        String template = settings.getConfigureU2FHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_u2fhardwaretoken.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureU2FHardwareTokenTemplate(String configureU2FHardwareTokenTemplate) {
        this.settings.setConfigureU2FHardwareTokenTemplate(configureU2FHardwareTokenTemplate);
    }

    /**
     * The default file name validate_u2fhardwareToken.vm has an upper-case T. Entries inside a jar
     * are matched case-sensitively, so this path must match the file exactly.
     */
    public String getValidateU2FHardwareTokenTemplate() {
        String template = settings.getValidateU2FHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_u2fhardwareToken.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateU2FHardwareTokenTemplate(String validateU2FHardwareTokenTemplate) {
        this.settings.setValidateU2FHardwareTokenTemplate(validateU2FHardwareTokenTemplate);
    }

    /**
     * This setter is declared before its getter, unlike most pairs in the class; order has no
     * effect on behaviour.
     */
    public void setConfigureWebAuthnAs2faMethodTemplate(String configureWebAuthnAs2faMethodTemplate) {
        this.settings.setConfigureWebAuthnAs2faMethodTemplate(configureWebAuthnAs2faMethodTemplate);
    }

    /**
     * Falls back to inlineregistration_webauthnas2famethod.vm when the stored value is blank.
     */
    public String getConfigureWebAuthnAs2faMethodTemplate() {
        String template = settings.getConfigureWebAuthnAs2faMethodTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_webauthnas2famethod.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateWebAuthnAs2faMethodTemplate(String validateWebAuthnAs2faMethodTemplate) {
        this.settings.setValidateWebAuthnAs2faMethodTemplate(validateWebAuthnAs2faMethodTemplate);
    }

    /**
     * Falls back to validate_webauthnas2famethod.vm; a non-blank stored value is returned as is,
     * with no check that it is usable as a template.
     */
    public String getValidateWebAuthnAs2faMethodTemplate() {
        String template = settings.getValidateWebAuthnAs2faMethodTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_webauthnas2famethod.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }


    /**
     * Default is inlineregistration_webauthnhardwaretoken.vm, in all lower case like the U2F
     * configure file.
     */
    public String getConfigureWebAuthnHardwareTokenTemplate() {
        String template = settings.getConfigureWebAuthnHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_webauthnhardwaretoken.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureWebAuthnHardwareTokenTemplate(String configureWebAuthnHardwareTokenTemplate) {
        this.settings.setConfigureWebAuthnHardwareTokenTemplate(configureWebAuthnHardwareTokenTemplate);
    }

    /**
     * As with the U2F validate file, validate_webauthnhardwareToken.vm carries an upper-case T
     * that the lookup must match exactly.
     */
    public String getValidateWebAuthnHardwareTokenTemplate() {
        String template = settings.getValidateWebAuthnHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/bamboo/validate_webauthnhardwareToken.vm";
                template = IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResource(templatePath), "UTF-8");

            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateWebAuthnHardwareTokenTemplate(String validateWebAuthnHardwareTokenTemplate) {
        this.settings.setValidateWebAuthnHardwareTokenTemplate(validateWebAuthnHardwareTokenTemplate);
    }

    /**
     * Returns the wrapped object itself, so changes made through it are seen by this class's
     * getters.
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replacing the object redirects every later get and set. Templates written to the old object
     * are not carried over, and a null here makes every later accessor throw NullPointerException.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }
}
