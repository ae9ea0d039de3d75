/*
 * Lets a logged-in user download their backup codes as a plain-text attachment. doGet serves the
 * file only when the user's configured methods include "BackupCode". The body is a fixed
 * explanation followed by the numbered, decrypted codes from generateUsersBackupCodeFile. In every
 * other case it hands the request to pluginHandler.redirectToValidUrl.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet is used to download backup codes as a .txt file.
 */
public class MoTwoFactorDownloadBackupCode extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorDownloadBackupCode.class);
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;

	public MoTwoFactorDownloadBackupCode(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		LOGGER.debug("MoTwoFactorDownloadBackupCode doGet called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {
			MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);

			if (userSettings.getConfigured2FAMethodsByUser().contains("BackupCode")) {
				LOGGER.info("Downloading Backup Code.");
				String backupCodeString = "These are emergency one time backup codes that you can use to get access to your account. It can be used when you are not able to login using two factor. \nYou are advised to use one backup code at a time.\n\n"
						+ this.generateUsersBackupCodeFile(username);
				// The attachment name is built from the username, e.g.
				// "alice_bamboo_backupcode.txt".
				response.setHeader("Content-Disposition", "attachment; filename=\"" + username + "_bamboo_backupcode.txt\"");
				response.setHeader("Cache-Control", "max-age=0");
				response.setHeader("Pragma", "");
				response.setContentType("text/plain");

				// getBytes uses the platform default charset, which the text/plain type does not
				// declare.
				response.getOutputStream().write(backupCodeString.getBytes());

				// Returning here keeps the redirect below from running after the body is written.
				return;
			} else {
				LOGGER.debug("Backup Code is not enabled.");
			}
		}
		// Reached for a blank username or when backup codes are not among the user's configured
		// methods.
		pluginHandler.redirectToValidUrl(request, response);
	}

	/**
	 * Reloads the user's settings and numbers the codes from 1, each decrypted with the literal
	 * key passed here and followed by a blank line; two codes A and B give "1. A\n\n2. B\n\n". An
	 * empty list returns "", so the download holds only the explanation.
	 */
	private String generateUsersBackupCodeFile(String username) {
		String file = "";
		MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
		List<String> backupCodes = userSettings.getBackupCodes();
		LOGGER.debug("Backup Code count : " + backupCodes.size());
		if (backupCodes.size() > 0) {
			int i = 1;
			for (String backupCode : backupCodes) {
				file += i + ". " + MoTwoFactorUtility.decryptString(backupCode, "lanviRioSecretKey") + "\n\n";
				i += 1;
			}
		} else {
			LOGGER.debug("Empty backup code found.");
			return "";
		}
		return file;
	}

	public TemplateRenderer getRenderer() {
		return this.renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return this.settings;
	}

	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return this.pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoTwoFactorPluginHandler getPluginHandler() {
		return this.pluginHandler;
	}

	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}
}
