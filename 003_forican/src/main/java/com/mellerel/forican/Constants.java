/*
 * Holds the class name used as the SdkConfig lookup key and the setting keys that IcanMelleRelImpl
 * reads from that map during init.
 */
package com.mellerel.forican;

public class Constants {
    public static final String JARNAME ="com.mellerel.forican.IcanMelleRelImpl";
    public static final String ISSHOW = "isshow";
    public static final String GAMEID = "gameid";
    public static final String GAMEKEY = "gamekey";
    public static final String PUBLICKEY = "publickey";
    public static final String SKUIDS = "skuids";
    public static final String APPLICATIONID = "applicationid";
}
