/*
 * REST endpoints let the logged-in user register a U2F hardware token, sign in with it, or reset
 * hardware-token 2FA. Registration is a two-call exchange. init_register builds a challenge from
 * the request's Origin header and the user's stored registrations, and keeps it per username;
 * register_device completes it and saves the new registration JSON into the user settings. Sign-in
 * follows the same pattern: init_login stores a sign challenge by its request id, and
 * perform_login finishes it and marks the HTTP session. Because the pending challenges live in
 * instance maps, each finish call only works after its init call on the same instance. Without a
 * logged-in user, most endpoints redirect to the base URL and return 401.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;
import com.yubico.u2f.U2F;
import com.yubico.u2f.data.DeviceRegistration;
import com.yubico.u2f.data.messages.RegisterRequestData;
import com.yubico.u2f.data.messages.RegisterResponse;
import com.yubico.u2f.data.messages.SignRequestData;
import com.yubico.u2f.data.messages.SignResponse;
import com.yubico.u2f.exceptions.NoEligibleDevicesException;
import com.yubico.u2f.exceptions.U2fBadConfigurationException;
import com.yubico.u2f.exceptions.U2fBadInputException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet is use to register and verify the hardware token.
 */

@Scanned
@Path("/mou2fresource")
public class MoTwoFactorHardwareTokenAjaxServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorHardwareTokenAjaxServlet.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Pending registration challenges keyed by username. A second init_register for the same user
     * replaces the first, and an entry is cleared only after finishRegistration returns normally.
     */
    private Map<String, RegisterRequestData> registerRequestDataMap = new ConcurrentHashMap<String, RegisterRequestData>();
    /**
     * Pending sign challenges keyed by the library's request id, not by username, so one user can
     * have several open at once. An entry is cleared only after a successful finishSignature.
     */
    private Map<String, SignRequestData> signRequestDataMap = new ConcurrentHashMap<String, SignRequestData>();

    public MoTwoFactorHardwareTokenAjaxServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                               MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
    }


    /**
     * Returns 200 with the challenge as JSON, or 503 if building it throws.
     */
    @POST
    @Produces
    @Path("/init_register")
    public final Response initU2fDeviceRegister(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling initU2fDeviceRegister");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isNotBlank(username)){

            try{
                RegisterRequestData registerRequestData = this.getRegisterRequestData(request,username);
                // Stored before responding so that register_device can find the challenge under
                // the same username.
                registerRequestDataMap.put(username, registerRequestData);
                LOGGER.debug("registerRequestData : "+registerRequestData);
                return Response.ok(new Gson().toJson(registerRequestData)).build();
            }catch (Exception e){
                LOGGER.error("Issue with preparing the registration data : " + e);
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        }

        LOGGER.debug("user is not logged in ");
        response.sendRedirect(this.pluginConfiguration.getBaseUrl());

        return Response.status(Response.Status.UNAUTHORIZED).build();

    }

    /**
     * Returns 200 when the user was in the configured list, 400 when they were not, and 503 on an
     * exception or a blank user. Unlike the other endpoints, a blank user gets no redirect.
     */
    @POST
    @Produces
    @Path("/resetU2F")
    public final Response resetU2F(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {


        String username = this.pluginConfiguration.getCurrentLoggedInUser();

        LOGGER.debug("Calling resetU2F for "+username);

        if(StringUtils.isNotBlank(username)){

            try{

                List<String> configuredUser = this.settings.getListOf2FAConfiguredUsers();
                String status;

                if (configuredUser.contains(username)) {
                    // removeAll with a singleton drops every occurrence of the username, not just
                    // the first as remove(Object) would.
                    configuredUser.removeAll(Collections.singleton(username));
                    status = "SUCCESS";
                } else {
                    status = "ERROR";
                }
                // The list is written back in both branches, even when nothing was removed.
                this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);


                if (StringUtils.equalsIgnoreCase("SUCCESS", status)) {
                    // Replaces the whole per-user settings object with a new one, not only the
                    // hardware-token entries.
                    MoTwoFactorCommonUserSettings twoFactorUserSettings = new MoTwoFactorCommonUserSettings();
                    this.pluginConfiguration.setUserSettings(username, twoFactorUserSettings);
                }

                return StringUtils.equalsIgnoreCase("SUCCESS", status) ? Response.ok().build() : Response.status(Response.Status.BAD_REQUEST).build();
            }catch (Exception e){

                e.printStackTrace();
                LOGGER.error("Issue with Resetting Hardware Token : "+e);

                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        }

        return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();

    }

    /**
     * The Origin header becomes the app id, and withoutAppIdValidation skips the library's check
     * of it. The user's existing registrations are passed along with the challenge.
     */
    private RegisterRequestData getRegisterRequestData(HttpServletRequest request,String username) throws U2fBadInputException,U2fBadConfigurationException{
        LOGGER.debug("Calling getRegisterRequestData");

        Iterable<DeviceRegistration> registrations = getRegistrations(username);

        LOGGER.debug("Base URL : "+request.getHeader("origin"));

        return U2F.withoutAppIdValidation().startRegistration(request.getHeader("origin"),registrations);
    }

    /**
     * The request body is JSON whose string field "tokenResponse" itself holds the JSON register
     * response, so it is parsed twice. For example, {"tokenResponse":"{...}"} gives the inner
     * "{...}" to RegisterResponse.fromJson.
     */
    @POST
    @Produces
    @Path("/register_device")
    public final Response registerU2FDevice(@Context HttpServletRequest request, @Context HttpServletResponse response,String tokenResponse) throws IOException {
        LOGGER.debug("Calling registerU2FDevice");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isNotBlank(username)){
            try{

                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(tokenResponse).getAsJsonObject();
                tokenResponse = jsonObject.get("tokenResponse").getAsString();

                RegisterResponse registerResponse = RegisterResponse.fromJson(tokenResponse);
                // Needs the challenge that init_register stored for this user. Any exception here
                // ends in the catch block and a 503.
                RegisterRequestData registerRequestData = registerRequestDataMap.get(username);
                DeviceRegistration registration = U2F.withoutAppIdValidation().finishRegistration(registerRequestData, registerResponse);
                // Removed only after finishRegistration succeeds, so a failed attempt leaves the
                // challenge in place for a retry.
                registerRequestDataMap.remove(username);

                MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = this.settings.getUserSettings(username);

                Map<String,String> hardwareTokenU2FDeviceDetails = twoFactorCommonUserSettings.getHardwareTokenU2FDeviceDetails();
                // Uses a fixed map key, so registering another device through this path overwrites
                // the earlier registration.
                hardwareTokenU2FDeviceDetails.put("Yubikey",registration.toJson());
                twoFactorCommonUserSettings.setHardwareTokenU2FDeviceDetails(hardwareTokenU2FDeviceDetails);

                // This method name is the same string the inline-registration servlet matches to
                // choose its hardware-token page.
                twoFactorCommonUserSettings.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
                this.pluginConfiguration.setUserSettings(username, twoFactorCommonUserSettings);

                return Response.ok().build();
            }catch (Exception e){
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        }

        LOGGER.debug("user is not logged in ");
        response.sendRedirect(this.pluginConfiguration.getBaseUrl());

        return Response.status(Response.Status.UNAUTHORIZED).build();

    }

    /**
     * Returns 200 with the sign challenge as JSON. It returns 503 on any exception, including the
     * library's NoEligibleDevicesException when the user has no stored registration.
     */
    @POST
    @Produces
    @Path("/init_login")
    public final Response initU2FDeviceLogin(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling initU2FDeviceLogin");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)){

            try{
                SignRequestData signRequestData = this.getSignRequestData(request,username);
                return Response.ok(new Gson().toJson(signRequestData)).build();
            }catch (Exception e){

                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        }

        LOGGER.debug("user is not logged in ");
        response.sendRedirect(this.pluginConfiguration.getBaseUrl());

        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    private SignRequestData getSignRequestData(HttpServletRequest request,String username) throws U2fBadInputException,NoEligibleDevicesException,U2fBadConfigurationException{

        LOGGER.debug("Calling getSignRequestData");

        Iterable<DeviceRegistration> registrations = getRegistrations(username);
        SignRequestData u2fRequest = U2F.withoutAppIdValidation().startSignature(request.getHeader("origin"), registrations);

        // The request id comes back inside the browser's sign response, which is how perform_login
        // finds this challenge.
        String loginRequestId = u2fRequest.getRequestId();
        signRequestDataMap.put(loginRequestId,u2fRequest);

        return u2fRequest;
    }

    /**
     * The body is unwrapped the same way as in register_device. The challenge is looked up by the
     * response's request id and checked against the user's currently stored registrations.
     */
    @POST
    @Produces
    @Path("/perform_login")
    public final Response performU2FLogin(@Context HttpServletRequest request, @Context HttpServletResponse response,String tokenResponse) throws IOException {
        LOGGER.debug("inside performU2FLogin");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isNotBlank(username)){

            try{

                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(tokenResponse).getAsJsonObject();
                tokenResponse = jsonObject.get("tokenResponse").getAsString();

                SignResponse signResponse = SignResponse.fromJson(tokenResponse);

                U2F.withoutAppIdValidation().finishSignature(signRequestDataMap.get(signResponse.getRequestId()),signResponse,
                        getRegistrations(username));

                // Removed only after finishSignature returns normally.
                signRequestDataMap.remove(signResponse.getRequestId());

                HttpSession session = request.getSession();
                // Success is recorded in the session under this attribute as Boolean.TRUE.
                session.setAttribute("validate_U2F_successfully", Boolean.TRUE);

                return Response.ok().build();

            }catch (Exception e){

                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        }

        LOGGER.debug("user is not logged in ");
        response.sendRedirect(this.pluginConfiguration.getBaseUrl());

        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    /**
     * This function is used to find all the registered hardware token of users.
     *
     * @param username username of user
     * @return list of U2f registered device(Yubikey)
     * @throws U2fBadInputException
     */
    private Iterable<DeviceRegistration> getRegistrations(String username) throws U2fBadInputException{

        // Parses every non-blank value of the user's device map as registration JSON and skips
        // blank values. A value that fails to parse throws U2fBadInputException and fails the
        // whole call. An empty map gives an empty list.
        List<DeviceRegistration> registrations = new LinkedList<DeviceRegistration>();
        MoTwoFactorCommonUserSettings twoFactorUserSettings = this.settings.getUserSettings(username);

        String deviceDetails = "";
        Map<String,String> hardwareTokenU2FDeviceDetails = twoFactorUserSettings.getHardwareTokenU2FDeviceDetails();
        for(String deviceName : hardwareTokenU2FDeviceDetails.keySet()){
            deviceDetails = hardwareTokenU2FDeviceDetails.get(deviceName);
            if (StringUtils.isNotBlank(deviceDetails)) {
                registrations.add(DeviceRegistration.fromJson(deviceDetails));
            }
        }

        LOGGER.debug("Stored Device Registration Count : "+registrations.size());

        return registrations;

    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * The setters replace collaborators that every endpoint reads on each request.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }
}
