/*
 * Provides one shared xUtils HttpUtils, created eagerly at class load and reachable only through
 * getInstance.
 */
package com.ixneren.microbookroom.bean;

import com.lidroid.xutils.HttpUtils;

/**
 * 封装HttpUtils单例类
 *
 */
public class MyHttpUtils extends HttpUtils {

    private static final MyHttpUtils instance = new MyHttpUtils();

    private MyHttpUtils() {
    }

    public static MyHttpUtils getInstance() {
        return instance;
    }
}
