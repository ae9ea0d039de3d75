/*
 * Active Objects entity for one log record: who acted, from which IP address and when, the action
 * taken, and the login method used.
 */
package com.lanvirio.twofactor.common.dto;

import java.util.Date;

import net.java.ao.Entity;

public interface MoLogEntity extends Entity {

    public String getUserName();

    public void setUserName(String userName);

    public String getIpAddress();

    public void setIpAddress(String ipAddress);

    public Date getDateAndTime();

    public void setDateAndTime(Date dateAndTime);

    public String getAction();

    public void setAction(String action);

    public String getLoginMethod();

    public void setLoginMethod(String loginMethod);
}
