/*
 * Holds the data for a discovered device, namely its status, MAC, IP, resolution, name and offline
 * flag, and picks which of its addresses the phone should use. getRealIP reads the phone's own
 * Wi-Fi address through getWifiLocalIpAddress and matches it against the space-separated list in
 * ipAddress2. For that, a Context must first be set with setContext and the list with
 * setIpAddress2.
 */
package com.belnenex.client.bean;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belnenex.client.util.LogHelper;

/**
 * Discovery device instance
 **/
public class DeviceInfo {
    private String status;
    private String macAddress;
    private String ipAddress;
    private String resolution;
    private String deviceName;
    private Context mContext;
    private boolean isOffline;
    private boolean isPinValid;
    //wifi版本，增加ip地址2
    private String ipAddress2;
    
    public void setStatus(String status) {
        this.status = status;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public static String getWifiLocalIpAddress(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // 判断wifi是否开启
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = formatIpAddress(ipAddress);
        LogHelper.E("ip:" + ip);
        return ip;
    }

    private static String formatIpAddress(int ipAddress) {

        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public boolean isPinValid() {
        return isPinValid;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
    
    /**begin wifi版本,2个wifi网卡连接方式 **/
    public void setIpAddress2(String ip2){
        // Expected as addresses separated by single spaces, the form getRealIP splits on.
        this.ipAddress2 = ip2;
    }
    
    public String getIpAddress2(){
        return this.ipAddress2;
    }
    
    /**
     * 获取真实IP-考虑到10网段的ip
     **/
    public String getRealIP() {
        // Needs mContext to be set. The phone's Wi-Fi address decides which side of the 10.x split
        // to search.
        String wifiip = getWifiLocalIpAddress(mContext);
        if(TextUtils.isEmpty(wifiip)) return "";
        boolean notOn10Net = !wifiip.startsWith("10.");
        if(TextUtils.isEmpty(getIpAddress2())) return  "";
        String []ips = getIpAddress2().split(" ");
        for(int i = 0; i < ips.length; i++) {
            if (notOn10Net) {
                if (!ips[i].startsWith("10.")) {
                    return ips[i];
                }
            } else {
                if (ips[i].startsWith("10.")) {
                    return ips[i];
                }
            }
        }
        // Empty when no listed address is on the phone's side.
        return "";
    }
    /**end wifi版本，wifi连接方式**/

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStatus() {
        return status;
    }

    public String getResolution() {
        return resolution;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "status='" + status + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", resolution='" + resolution + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", isOffline=" + isOffline +
                ", ipAddress2='" + ipAddress2 + '\'' +
                '}';
    }
}
