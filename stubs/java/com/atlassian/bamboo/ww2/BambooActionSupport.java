// Stand-in for Bamboo's BambooActionSupport (Bamboo host API): the base of admin actions, on Struts' ActionSupport.
package com.atlassian.bamboo.ww2;

import com.opensymphony.xwork2.ActionSupport;

public class BambooActionSupport extends ActionSupport {
}
