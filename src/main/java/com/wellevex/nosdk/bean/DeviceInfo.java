package com.wellevex.nosdk.bean;

/**
 * The device's ids and location as the game asks for them: udid, Android id, advertising id, and the location
 * JSON ({"country", "city", "subdivision"}).
 */
public class DeviceInfo {
    private String udid = "";
    private String androidID = "";
    private String location = "";
    private String advertisingID = "";

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getAndroidID() {
        return androidID;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAdvertisingID() {
        return advertisingID;
    }

    public void setAdvertisingID(String advertisingID) {
        this.advertisingID = advertisingID;
    }
}
