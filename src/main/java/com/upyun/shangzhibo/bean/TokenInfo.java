package com.upyun.shangzhibo.bean;

/**
 * Answer of the token and SMS logins; the session comes with the cookie, so no field is read.
 */
public class TokenInfo {
}
