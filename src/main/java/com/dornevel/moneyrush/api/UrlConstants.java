package com.dornevel.moneyrush.api;

/**
 * Builds the HTTP endpoint URLs from one base host, which the moneyrush.host system property can
 * override. SOCKET is only a path, which Socket joins to the host after switching its scheme to
 * ws.
 */
public class UrlConstants {
    public static final String HOST = System.getProperty("moneyrush.host", "http://203.0.113.10:8080/");
    public static final String BUY_ASSET = HOST + "buyAsset";
    public static final String AUTH = HOST + "login";
    public static final String PURCHASE = HOST + "purchase";
    public static final String DEFAULTS = HOST + "defaults";
    public static final String SOCKET = "socket";
}
