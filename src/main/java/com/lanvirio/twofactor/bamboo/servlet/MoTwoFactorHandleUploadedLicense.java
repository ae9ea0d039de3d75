/*
 * Shows and accepts an offline license file upload. doGet renders the offline license template for
 * a logged-in user, showing whether a valid license is configured, its expiry date and the days
 * left, and redirects anyone else to the base URL. doPost reads the uploaded file through the
 * Struts multipart request and validates its text as an offline license. It stores the text in the
 * shared settings only when validation passes, then renders the same template with the outcome.
 * Any failure in reading or validating is logged and shown as not configured.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class MoTwoFactorHandleUploadedLicense extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorHandleUploadedLicense.class);
    private static String Handled_UPLOADED_LICENSE_VM = "/templates/com/lanvirio/twofactor/bamboo/offlineLicenseConfiguration.vm";
    private MoTwoFactorCommonPluginSettings settings;
    private MoOfflineLicenseSettings offlineLicenseSettings;
    /**
     * As a field, this is overwritten by each upload handled by this servlet instance.
     */
    private UploadedFile licenseFile;
    private final TemplateRenderer renderer;
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    public MoTwoFactorHandleUploadedLicense(MoTwoFactorCommonPluginSettings settings, MoOfflineLicenseSettings offlineLicenseSettings,
                                            TemplateRenderer renderer, MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.settings = settings;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.renderer = renderer;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // A blank or null username counts as not logged in.
        if (StringUtils.isNotBlank(username)) {
            HashMap<String, Object> context = new HashMap();
            context.put("isLicenseConfigured", offlineLicenseSettings.getIsValidLicenseFileConfigured());
            // doGet sets isDatacenter to false, while doPost takes the value from the offline
            // license settings.
            context.put("isDatacenter", Boolean.valueOf(false));
            context.put("daysLeft", offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate()));
            // split(" ")[0] keeps the text before the first space, so an expiry value of a date
            // followed by a time shows only the date.
            context.put("licenseExpiryDate", offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0]);
            context.put("settings", settings);
            context.put("req", req);
            resp.setContentType("text/html;charset=utf-8");
            this.renderer.render(Handled_UPLOADED_LICENSE_VM, context, resp.getWriter());
        } else {
            LOGGER.debug("user is not logged in ");
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
        }

    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HashMap<String, Object> context = new HashMap();

        try {
            LOGGER.debug("Do post is called from MoTwoFactorHandleUploadedLicense");
            // A null or empty key from the upload goes to the else branch below and is reported as
            // not configured.
            String licenseKey = this.handleUploadedLicense();
            if (StringUtils.isNotEmpty(licenseKey)) {
                if (this.offlineLicenseSettings.validateOfflineLicense(licenseKey)) {
                    // The key reaches the settings only after validateOfflineLicense accepts it.
                    this.settings.setOfflineLicenseKey(licenseKey);
                    context.put("isLicenseConfigured", Boolean.TRUE);
                } else {
                    context.put("isLicenseConfigured", Boolean.FALSE);
                }
            } else {
                LOGGER.error("Error in Uploading License key.");
                context.put("isLicenseConfigured", Boolean.FALSE);
            }
        } catch (Exception e) {
            LOGGER.error("Error in Uploading License key:", e);
            context.put("isLicenseConfigured", Boolean.FALSE);
        }

        // These values are added after the try block, so the page renders with them whatever the
        // upload's outcome.
        context.put("isDatacenter", this.offlineLicenseSettings.isDatacenter());
        context.put("daysLeft", this.offlineLicenseSettings.getDaysLeftToExpire(this.offlineLicenseSettings.getMOLicenseExpiryDate()));
        context.put("licenseExpiryDate", this.offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0]);
        context.put("settings", this.settings);
        context.put("req", req);
        resp.setContentType("text/html;charset=utf-8");
        this.renderer.render(Handled_UPLOADED_LICENSE_VM, context, resp.getWriter());
    }

    public String handleUploadedLicense() {
        try {
            // The cast expects Struts to have wrapped the request as multipart; if it has not, the
            // ClassCastException is caught below and null is returned.
            MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();
            if (wrapper.getFiles("licenseFile") == null) {
                LOGGER.error("Unable to find License file.");
                return null;
            } else {
                // Only the first file sent under the "licenseFile" field is used.
                this.licenseFile = wrapper.getFiles("licenseFile")[0];
                if (this.licenseFile == null) {
                    return null;
                } else {
                    // The upload's content is read as a File, and the whole file becomes the
                    // license text, decoded with the platform default charset.
                    String licenseKey = IOUtils.toString(new FileInputStream((File) this.licenseFile.getContent()));
                    return licenseKey;
                }
            }
        } catch (Exception e) {
            // Only the message is logged, and null makes doPost report the license as not
            // configured.
            LOGGER.error("Error occured while processing the file: " + e.getMessage());
            return null;
        }
    }
}
