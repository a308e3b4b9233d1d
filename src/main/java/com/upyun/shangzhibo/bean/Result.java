package com.upyun.shangzhibo.bean;

/**
 * Answer of the SMS request; its message is not read.
 */
public class Result {
}
