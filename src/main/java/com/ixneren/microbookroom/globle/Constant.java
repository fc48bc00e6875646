/*
 * Holds app-wide constants; here, the key name for screen brightness.
 */
package com.ixneren.microbookroom.globle;

/**
 * 全局变量类
 */
public class Constant {
	public static final String SCREENBRIGHTNESS = "screenBright";
}
