// Stand-in for the SDK's Device bean: the TV box the phone is connected to.
package com.belnenex.api.bean;

public class Device {
    private final String mIpAddress;
    private final String mName;

    public Device(String ipAddress, String name) {
        mIpAddress = ipAddress;
        mName = name;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getName() {
        return mName;
    }

    /** Two devices are the same box when their addresses are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Device && String.valueOf(mIpAddress).equals(String.valueOf(((Device) o).mIpAddress));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mIpAddress).hashCode();
    }

    @Override
    public String toString() {
        return mName + "@" + mIpAddress;
    }
}
