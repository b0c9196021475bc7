/*
 * Holds one app's name, package name, version name, version code and icon bytes as plain mutable
 * fields. The icon array is stored and returned as given, with no copy.
 */
package com.belnenex.client.bean;

/**
 * 盒子上的应用对象，由 AppManager 从应用列表数据解析而来
 */
public class AppItem {
    private String appName;         //应用名称
    private String packageName;     //应用包名
    private String versionName;     //版本名称
    private int versionCode;        //版本号
    private byte[] appIcon;         //图标的图片数据

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public byte[] getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    @Override
    public String toString() {
        // In this class, toString is the only place the version name and code are read. Unset
        // strings print as null and an unset version code prints as 0.
        return "AppItem <" + appName + " - " + packageName + " - " + versionName + " - " + versionCode + ">";
    }
}
