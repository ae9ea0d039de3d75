/*
 * Reads and writes WebAuthn settings in the plugin's global settings store, one value per key from
 * MoConstants, with a default whenever a key is absent. Map and list settings are read whole,
 * changed by the caller, and written back whole through their setters. setCredParam saves each
 * user's registration as a JSON string, and getUserCred rebuilds a Credential from it. The class
 * also resolves the current user and admin status through the host platform, and derives the
 * WebAuthn relying party id from the application base URL.
 */
package com.lanvirio.twofactor.webauthn;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.webauthn.dto.Credential;
import com.lanvirio.twofactor.webauthn.utils.AttestationExtension;
import com.lanvirio.twofactor.webauthn.utils.AuthenticatorAttestationResponse;
import com.lanvirio.twofactor.webauthn.utils.CableRegistrationData;
import com.lanvirio.twofactor.webauthn.utils.PublicKeyCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSettings
{
    private static Log LOGGER = LogFactory.getLog( MoSettings.class );

    private PluginSettingsFactory pluginSettingsFactory;
    private PluginSettings pluginSettings;
    private I18nResolver i18nResolver;
    private ApplicationProperties applicationProperties;
    private UserManager userManager;
    private MoPluginManager moPluginManager;


    public MoSettings(PluginSettingsFactory pluginSettingsFactory, ApplicationProperties applicationProperties, I18nResolver i18nResolver, UserManager userManager,MoPluginManager moPluginManager)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // The global settings object is created once here and shared by every accessor in this
        // class.
        pluginSettings= pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties=applicationProperties;
        this.i18nResolver=i18nResolver;
        this.userManager=userManager;
        this.moPluginManager=moPluginManager;
    }

    public String getUsernameAttribute() {
        // A missing or blank value reads as "NameID".
        return StringUtils.defaultIfBlank( (String) pluginSettings.get( MoConstants.USERNAME.getKey() ), "NameID" );
    }

    public void setUsernameAttribute( String usernameAttribute ) {
        // Blank input is stored as "NameID"; anything else is stored trimmed.
        pluginSettings.put( MoConstants.USERNAME.getKey(), StringUtils.trimToEmpty( StringUtils.defaultIfBlank( usernameAttribute, "NameID" ) ) );
    }

    /**
     * The platform comes from the i18n key my.plugin.platform. On Confluence and Jira, no
     * logged-in user yields "". Any other platform returns whatever the SAL user manager gives for
     * the remote user.
     */
    public String getCurrentLoggedInUser()
    {
        String username="";
        String platform=i18nResolver.getText("my.plugin.platform");
        LOGGER.debug("Platform is :- "+platform);
        if(platform.equalsIgnoreCase("confluence"))
        {
            ConfluenceUser confluenceUser=AuthenticatedUserThreadLocal.get();
            if(confluenceUser==null)
            {
                return "";
            }
            username = confluenceUser.getName();
        }
        else if(platform.equalsIgnoreCase("jira"))
        {
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            if(currentUser==null)
            {
                return "";
            }
            username=currentUser.getUsername();
        }

        else if(platform.equalsIgnoreCase("bitbucket"))
        {
            username=userManager.getRemoteUsername();
        }
        else{
            username=userManager.getRemoteUsername();
        }

        LOGGER.debug("Username in moSerttings :- "+username +" The Platform is :- "+i18nResolver.getText("my.plugin.platform"));
        return username;

    }

    public boolean isCurrentUserAdmin()
    {
        UserProfile user = userManager.getRemoteUser();
        // The null check short-circuits, so getUserKey is never called when nobody is logged in;
        // that case returns false.
        return user != null && userManager.isAdmin(user.getUserKey());
    }

    public int[] getJiraVersionNumber()
    {
        int[] versionNumber=new int[]{};
        return versionNumber;
    }

    /**
     * The stored value is cast unchecked and must be a HashMap of strings. An absent key yields a
     * fresh empty map, which is not saved until setUserCredMap is called.
     */
    public HashMap<String,String> getUserCredMap() {
        Object object = pluginSettings.get( MoConstants.USERCRED.getKey() );
        if (object != null) {
            return (HashMap<String, String>) object;
        }
        return new HashMap<>();
    }

    public void setUserCredMap( HashMap<String,String> userCred) {
        pluginSettings.put( MoConstants.USERCRED.getKey(), userCred);
    }


    /**
     * Reads the CREDPARAM map written by setCredParam, not the USERCRED map. Returns null when the
     * user has no entry or the attestation cannot be parsed. Malformed JSON or a missing
     * credentialId or type still throws, because only the attestation parsing is inside the try.
     */
    public Credential getUserCred(String userName) {
        HashMap<String, String> map = getCredParamMap();
        LOGGER.debug("GetUserCredMap :- " + map);

        Credential credential = null;
        JsonParser jsonParser = new JsonParser();

        String jsonStr = map.get(userName);
        if (jsonStr == null) {
            LOGGER.debug("No credential stored for :- " + userName);
            return null;
        }

        JsonObject jsonObject = jsonParser.parse(jsonStr).getAsJsonObject();

        AuthenticatorAttestationResponse attestation = null;

        try {
            attestation = new AuthenticatorAttestationResponse(jsonObject.get("makeCredentialResponse"));
        } catch (Exception e) {
            LOGGER.error("The stored credential of " + userName + " could not be read :- " + e);
            return null;
        }
        if(attestation.getAttestationObject().getAuthenticatorData().hasExtensionData()) {

            Map<String, AttestationExtension> extensionMap = attestation.getAttestationObject().getAuthenticatorData().getExtensionData();


            if(extensionMap.containsKey("cableRegistration")) {
                CableRegistrationData data = (CableRegistrationData)extensionMap.get("cableRegistration");
            }
        }

        // The base64url id is decoded and re-encoded, so the string id takes the encoder's form.
        // The decoded bytes are passed separately as the raw id.
        String credentialIdRecoded = BaseEncoding.base64Url().encode(BaseEncoding.base64Url().decode(jsonObject.get("credentialId").getAsString()));
        PublicKeyCredential cred = new PublicKeyCredential(credentialIdRecoded, jsonObject.get("type").getAsString(), BaseEncoding.base64Url().decode(jsonObject.get("credentialId").getAsString()), attestation);
        credential = new Credential(cred);

        return credential;
    }

    /**
     * The map is cleared before the put, so saving a credential for one user drops every other
     * user's entry in USERCRED.
     */
    public void setUserCred( String userName , Credential credential) {

            HashMap<String,String> map= getUserCredMap();

            String cred=credential.toJson();

            LOGGER.debug("String Saving in json format is :- "+cred);
            map.clear();
            map.put(userName,cred);
            setUserCredMap(map);
        }

    public HashMap<String,String> getUserRawId() {
        Object object = pluginSettings.get( MoConstants.RAWID.getKey() );
        if (object != null) {
            return (HashMap<String, String>) object;
        }
        return new HashMap<>();
    }

    public void setUserRawId( HashMap<String,String> userRawId) {
        pluginSettings.put( MoConstants.RAWID.getKey(), userRawId);
    }

    /**
     * Builds the three JSON keys that getUserCred reads: makeCredentialResponse, credentialId and
     * type. The user's entry in the whole CREDPARAM map is replaced, and the map is written back.
     */
    public void setCredParam(JsonElement makeCredentialResponse, String credentialId, String type, String currentUser) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("makeCredentialResponse",makeCredentialResponse);
        jsonObject.addProperty("credentialId",credentialId);
        jsonObject.addProperty("type",type);

        String jsonStr = jsonObject.toString();
        HashMap<String,String> map= getCredParamMap();
        map.put(currentUser,jsonStr);
        setCredParamMap(map);

    }

    public HashMap<String,String> getCredParamMap() {
        Object object = pluginSettings.get( MoConstants.CREDPARAM.getKey() );
        if (object != null) {
            return (HashMap<String, String>) object;
        }
        return new HashMap<>();
    }

    public void setCredParamMap( HashMap<String,String> map) {
        pluginSettings.put( MoConstants.CREDPARAM.getKey(), map);
    }

    /**
     * Reads the jira.baseurl property through Jira's ComponentAccessor. getApplicationBaseUrl uses
     * SAL instead.
     */
    public String getBaseUrl()
    {
         return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }




    /**
     * Removes every key defined in MoConstants. A new constant needs its own remove here to be
     * cleared.
     */
    public void clearPluginSetting()
    {
        pluginSettings.remove(MoConstants.USERNAME.getKey() );
        pluginSettings.remove(MoConstants.USERCRED.getKey());
        pluginSettings.remove(MoConstants.RAWID.getKey());
        pluginSettings.remove(MoConstants.CREDPARAM.getKey());
        pluginSettings.remove(MoConstants.ENABLE_WEBAUTHN.getKey());
        pluginSettings.remove(MoConstants.FORCE_WEBAUTHN.getKey());
        pluginSettings.remove(MoConstants.WEBAUTHN_DISABLED_USERS.getKey());
        pluginSettings.remove(MoConstants.NO_OF_USERS_PER_PAGE.getKey());
    }

    public void saveConfigurationSettings( Boolean enableWebAuthn,Boolean forceWebAuthn)
    {
        setEnableWebAuthn(enableWebAuthn);
        setForceWebAuthn(forceWebAuthn);
    }

    public void setEnableWebAuthn(Boolean enableWebAuthn)
    {
        // A null flag is stored as "false"; values are kept as strings, not Boolean objects.
        pluginSettings.put(MoConstants.ENABLE_WEBAUTHN.getKey(), BooleanUtils.toString(enableWebAuthn, "true", "false", "false") );
    }

    public Boolean getEnableWebAuthn()
    {
        // A missing key gives toBoolean(null), which is false. That primitive is boxed, so the
        // null default is never used.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoConstants.ENABLE_WEBAUTHN.getKey())), false);
    }

    public void setForceWebAuthn(Boolean forceWebAuthn)
    {
        pluginSettings.put(MoConstants.FORCE_WEBAUTHN.getKey(), BooleanUtils.toString(forceWebAuthn, "true", "false", "false") );
    }

    public Boolean getForceWebAuthn()
    {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoConstants.FORCE_WEBAUTHN.getKey())), false);
    }

    public String getApplicationBaseUrl() {
        return applicationProperties.getBaseUrl( UrlMode.ABSOLUTE );
    }

    /**
     * The WebAuthn relying party id: the host of the base URL, without its port or path.
     */
    public String getRelyingPartyId() {
        LOGGER.debug("base URL = " + getApplicationBaseUrl());
        String rpId = Iterables.get(Splitter.on("//").split(getApplicationBaseUrl()), 1);
        rpId = Iterables.get(Splitter.on('/').split(rpId), 0);
        LOGGER.debug("rpId = " + rpId);

        // Only a port suffix is stripped, so "h:8443" becomes "h".
        if (rpId.contains(":")) {
            rpId = Iterables.get(Splitter.on(':').split(rpId), 0);
            LOGGER.debug("effective rpId = " + rpId);
        }
        return rpId;
    }

    public List<String> getListOfWebAuthnDisabledUsers()
    {
        if(pluginSettings.get(MoConstants.WEBAUTHN_DISABLED_USERS.getKey())!=null) {
           // Unchecked cast: the stored value must be a List of strings.
           return (List<String>) pluginSettings.get(MoConstants.WEBAUTHN_DISABLED_USERS.getKey());
        }
        return new ArrayList<>();
    }

    public void setListOfWebAuthnDisabledUsers(List<String> userList)
    {
        pluginSettings.put(MoConstants.WEBAUTHN_DISABLED_USERS.getKey(),userList);
    }

    public Integer getNoOfUsersPerPage()
    {
        String noOfUsersPerPage = (String) pluginSettings.get(MoConstants.NO_OF_USERS_PER_PAGE.getKey());
        // Null, empty, signed or non-numeric strings fail isDigits and give 25. "30" gives 30. A
        // digit string too large for an int passes isDigits, but createInteger then throws
        // NumberFormatException.
        if (NumberUtils.isDigits(noOfUsersPerPage)) {
            return NumberUtils.createInteger(noOfUsersPerPage);
        }
        return 25;
    }

    public void setNoOfUsersPerPage(Integer num)
    {
        // A null num is stored as "null", which reads back as 25.
        pluginSettings.put(MoConstants.NO_OF_USERS_PER_PAGE.getKey(), String.valueOf(num));
    }

}
