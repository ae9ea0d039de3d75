/*
 * Writes one audit row per call and reads the rows back through ActiveObjects. Listing and
 * counting share one private filter builder, so a page and a total built from the same arguments
 * select the same rows. The filter turns each non-blank criterion into an SQL clause, joins the
 * clauses with AND and keeps the parameters in the same order. Time windows for both reading and
 * deleting are counted back from the current clock in whole days.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanvirio.twofactor.common.dto.MoLogEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Audit logs kept as MoLogEntity rows through ActiveObjects. The filters follow
 * MoTwoFactorPluginHandler.getOldLogs: username contains (ignoring case), ip equals, action equals
 * unless "All Actions", period "All Days" or a number of days; blank means all.
 */
public class MoAuditService {

    private static Log LOGGER = LogFactory.getLog(MoAuditService.class);

    /**
     * Equals 86,400,000 ms. The long literal keeps products such as days * DAY_IN_MILLIS in long
     * arithmetic; int arithmetic would overflow from 25 days on.
     */
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private ActiveObjects activeObjects;

    public MoAuditService(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public void add(String username, String ip, Date date, String action, String loginMethod) {
        LOGGER.debug("Adding audit log of " + username + " : " + action);
        // No check for duplicates: each call inserts a new row.
        activeObjects.create(MoLogEntity.class, new DBParam("userName", username), new DBParam("ipAddress", ip),
                new DBParam("dateAndTime", date), new DBParam("action", action), new DBParam("loginMethod", loginMethod));
    }

    /**
     * Page startIndex (1-based) of count logs, newest first. A count of -1 gives every log.
     */
    public List<MoLogEntity> getLogs(int startIndex, String action, String period, String username, String ip, int count) {
        // ID DESC breaks ties between rows with the same timestamp, so the order, and with it the
        // page boundaries, stays fixed between requests.
        Query query = filter(action, period, username, ip).order("dateAndTime DESC, ID DESC");
        if (count != -1) {
            // Example: startIndex 3 with count 10 skips 20 rows and returns rows 21 to 30. A
            // startIndex of 0 or below is treated as 1.
            query = query.limit(count).offset(Math.max(startIndex - 1, 0) * count);
        }
        return Arrays.asList(activeObjects.find(MoLogEntity.class, query));
    }

    public Integer getSize(String action, String period, String username, String ip) {
        return activeObjects.count(MoLogEntity.class, filter(action, period, username, ip));
    }

    /**
     * Removes the logs older than the given number of days; 0 removes every log.
     */
    public void delete(int days) {
        LOGGER.debug("Deleting audit logs older than " + days + " days");
        if (days == 0) {
            activeObjects.deleteWithSQL(MoLogEntity.class, "ID IS NOT NULL");
        } else {
            // Example: days 30 gives a cutoff 2,592,000,000 ms before now, and only rows dated
            // before it are removed.
            activeObjects.deleteWithSQL(MoLogEntity.class, "dateAndTime < ?", new Date(System.currentTimeMillis() - days * DAY_IN_MILLIS));
        }
    }

    private Query filter(String action, String period, String username, String ip) {
        List<String> clauses = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(username)) {
            clauses.add("LOWER(userName) LIKE ?");
            // Trimmed and lowercased on both sides, so "ali" matches "Alice" anywhere in the name.
            params.add("%" + username.trim().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(ip)) {
            clauses.add("ipAddress = ?");
            params.add(ip.trim());
        }
        if (StringUtils.isNotBlank(action) && !StringUtils.equals("All Actions", action)) {
            clauses.add("action = ?");
            params.add(action);
        }
        if (StringUtils.isNotBlank(period) && !StringUtils.equals("All Days", period)) {
            clauses.add("dateAndTime >= ?");
            // Example: period "7" keeps rows from the last 604,800,000 ms. NumberUtils.toLong
            // turns a non-numeric period into 0, which puts the cutoff at the current time.
            params.add(new Date(System.currentTimeMillis() - NumberUtils.toLong(period) * DAY_IN_MILLIS));
        }
        Query query = Query.select();
        // With no criteria the query has no WHERE clause and selects every row.
        return clauses.isEmpty() ? query : query.where(String.join(" AND ", clauses), params.toArray());
    }
}
