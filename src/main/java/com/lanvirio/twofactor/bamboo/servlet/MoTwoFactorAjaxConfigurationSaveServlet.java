package com.lanvirio.twofactor.bamboo.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAjaxConfigurationSaveServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxConfigurationSaveServlet.class);

    private MoTwoFactorCommonPluginSettings settings;

    /**
     * Constructor
     *
     * @param settings
     */
    public MoTwoFactorAjaxConfigurationSaveServlet(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    /**
     * To implemented Get action for Servlet
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("Calling doGet");
        super.doGet(req, resp);
    }

    /**
     * To perform the POST action for Servlet,  manage the action which is expected by checking the action type
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling doPost");

        // Action type from the request payload
        String actionType = request.getParameter("action");

        switch (actionType) {

            case "SetUserSettings":
                performSetUserSettings(request, response);
                break;

            case "SetEnable2FAForGroupsList":
                performSetEnable2FAForGroupsList(request, response);
                break;

            case "SetListOf2FAConfiguredUsers":
                performSetListOf2FAConfiguredUsers(request, response);
                break;

            case "SetEnable2FAForUsersList":
                performSetEnable2FAForUsersList(request, response);
                break;

            case "SetUserManagementSelectedAction":
                performSetUserManagementSelectedAction(request, response);
                break;

            case "SetEncryptionKey":
                performSetEncryptionKey(request, response);
                break;

            case "SetEnable2FAForAllUsers":
                setEnable2FAForAllUsers(request, response);
                break;

            case "AddTo2FAConfiguredUsersList":
                addTo2FAConfiguredUsersList(request, response);
                break;

            case "SetIpManagementSelectedAction":
                setIpManagementSelectedAction(request, response);
                break;

            case "setWhitelistIpAddressWithMessages":
                setWhitelistIpAddressWithMessages(request, response);
                break;

            case "setBlacklistIpAddressWithMessages":
                setBlacklistIpAddressWithMessages(request, response);
                break;

            case "SetLockedUserDetails":
                setLockedUserDetails(request, response);
                break;

            default:
                break;
        }
    }

    /**
     * to set lockedUserDetails
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void setLockedUserDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String data = request.getParameter("lockedUserDetails");
        Map<String, String> lockedUserDetails;
        if (StringUtils.isBlank(data)) {
            lockedUserDetails = new HashMap<>();
        } else {
            lockedUserDetails = parseToMap(data);
        }
        settings.setLockedUserDetails(lockedUserDetails);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * set blacklistIpAddressWithMessages
     * @param request
     * @param response
     * @throws IOException
     */
    private void setBlacklistIpAddressWithMessages(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String data = request.getParameter("blacklistIpAddresses");
        Map<String, String> blacklistIpAddresses=parseToMap(data);
        if (StringUtils.isBlank(data)) {
            blacklistIpAddresses = new HashMap<>();
        } else {
            blacklistIpAddresses = parseToMap(data);
        }
        settings.setBlacklistIpAddressWithMessages(blacklistIpAddresses);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * set whitelistIpAddressWithMessages
     * @param request
     * @param response
     * @throws IOException
     */
    private void setWhitelistIpAddressWithMessages(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String data = request.getParameter("whitelistIpAddresses");
        Map<String, String> whitelistIpAddresses=parseToMap(data);
        if (StringUtils.isBlank(data)) {
            whitelistIpAddresses = new HashMap<>();
        } else {
            whitelistIpAddresses = parseToMap(data);
        }
        settings.setWhitelistIpAddressWithMessages(whitelistIpAddresses);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * to set selected action for IpManagement
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void setIpManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction = request.getParameter("selectedAction");
        LOGGER.debug("selectedAction : " + selectedAction);
        settings.setIpManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * Add user in 2FA configured user list
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void addTo2FAConfiguredUsersList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        String username = request.getParameter("username");
        settings.addTo2FAConfiguredUsersList(username);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * To set enable 2FA For All Users
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void setEnable2FAForAllUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String enable2FAForAllUsers = request.getParameter("enable2FAForAllUsers");

        if (StringUtils.equalsIgnoreCase(enable2FAForAllUsers, "true")) {
            // If enable 2FA For All Users is true
            settings.setEnable2FAForAllUsers(Boolean.TRUE);
        } else {
            // If enable 2FA For All Users is false
            settings.setEnable2FAForAllUsers(Boolean.FALSE);
        }
        sendSuccessFullResponse("Success", response);
    }

    /**
     * To set EncryptionKey
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void performSetEncryptionKey(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String encryptionKey = request.getParameter("encryptionKey");
        settings.setEncryptionKey(encryptionKey);
        sendSuccessFullResponse("Success", response);

    }

    /**
     * To set selected action for UserManagement
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void performSetUserManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction = request.getParameter("selectedAction");
        LOGGER.debug("selectedAction : " + selectedAction);
        settings.setUserManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * To set List of the users for 2FA
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void performSetEnable2FAForUsersList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> enable2FAFor = parseToList(request.getParameter("enable2FAFor"));
        settings.setEnable2FAForUsersList(enable2FAFor);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * To set 2FA configured user list
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void performSetListOf2FAConfiguredUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> configuredUser = parseToList(request.getParameter("configuredUsers"));
        settings.setListOf2FAConfiguredUsers(configuredUser);
        sendSuccessFullResponse("Success", response);

    }

    /**
     * To set enable 2FAFor GroupList
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void performSetEnable2FAForGroupsList(HttpServletRequest request, HttpServletResponse response) throws IOException {

        List<String> enable2FAFor = parseToList(request.getParameter("enable2FAFor"));
        settings.setEnable2FAForGroupsList(enable2FAFor);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * To set user settings for Selected user
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void performSetUserSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = request.getParameter("username");
        String twoFactorUserClass = request.getParameter("twoFactorUserClass");
        settings.setUserSettings(username, getFromJsonObject(twoFactorUserClass));
        sendSuccessFullResponse("Success", response);

    }

    /**
     * It Convert Json Object to MoTwoFactorCommonUserSettings
     *
     * @param jsonObject
     * @return MoTwoFactorCommonUserSettings Object
     */
    private MoTwoFactorCommonUserSettings getFromJsonObject(String jsonObject) {
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();
        MoTwoFactorCommonUserSettings twoFactorUserSettings = gson.fromJson(parser.parse(jsonObject).getAsJsonObject(), MoTwoFactorCommonUserSettings.class);
        return twoFactorUserSettings;
    }

    /**
     * It Convert JsonArray to list of String
     *
     * @param listOfData
     * @return List of String
     */
    private List<String> parseToList(String listOfData) {
        LOGGER.debug("List Data : " + listOfData);
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonArray groupListJsonArray = parser.parse(listOfData).getAsJsonArray();
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        List<String> groupsToAssign = gson.fromJson(groupListJsonArray, listType);
        return groupsToAssign;
    }

    /**
     * It Convert Json Object to Map of String
     *
     * @param listOfData
     * @return Map of String
     */
    private Map<String, String> parseToMap(String listOfData) {
        LOGGER.debug("Map Data : " + listOfData);
        Gson gson = new Gson();
        Map<String, String> dataInMap = gson.fromJson(listOfData, Map.class);
        return dataInMap;
    }

    /**
     * It send Successful response to client
     *
     * @param result
     * @param response
     * @throws IOException
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse response) throws IOException {

        LOGGER.debug("sendSuccessFullResponse");
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);

        if (result != null) {
            response.getOutputStream().write(result.getBytes());
            response.getOutputStream().close();
        }
    }

    /**
     * Getter class to get settings for 2FA
     *
     * @return settings
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Setter class to set settings for 2FA
     *
     * @param settings
     * void
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }
}
