/*
 * Lists the login and payment channels, each with a numeric id and display text, and maps ids from
 * ints or JSON arrays back to constants; ids missing from the switch in getChannel map to null, so
 * callers must handle null.
 */
package com.wellevex.nosdk.channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum  ChannelType {

    /**
     * Ids are not contiguous and getChannel lists each one by hand, so a new constant also needs a
     * new case there.
     */
    LOGIN_GUEST(0, "游客"),  //游客登录
    LOGIN_FACE_BOOK(1, "Facebook"),  //Facebook登录
    LOGIN_WELLEVEX_163(2, "Acme Passport"),  //自有账号登录
    LOGIN_GOOGLE_PLAY(5, "Google Play"), //GPG登录
    LOGIN_SNAP_CHAT(9, "SnapChat"), //Snapchat登录
    PAY_GOOGLE_BILLING(8, "Google Pay Billing"),  //Google支付
    PAY_SAMSUNG_IAP(10, "Samsung Pay"), //三星支付
    PAY_AMAZON_IAP(16, "Amazon Pay")   //亚马逊支付
    ;

    private int channelId;
    private String text;

    ChannelType(int id, String text){
        this.channelId = id;
        this.text = text;
    }


    public int getChannelId() {
        return channelId;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns null only for a null array; otherwise returns a list, possibly empty, in array
     * order, dropping elements that are not objects, lack channelID or carry an unknown id. For
     * example, [{channelID:8},{channelID:3},{}] gives [PAY_GOOGLE_BILLING].
     */
    public static List<ChannelType> format(JSONArray channels){
        if(channels == null){
            return null;
        }
        List<ChannelType> channelTypes = new ArrayList<>();
        for(int i = 0;i < channels.length();i++){
            ChannelType channelType = format(channels.optJSONObject(i));
            if(channelType != null){
                channelTypes.add(channelType);
            }
        }
        return channelTypes;
    }

    public static ChannelType getChannel(int channelId){
        switch (channelId) {
            case 0:
                return LOGIN_GUEST;
            case 1:
                return LOGIN_FACE_BOOK;
            case 2:
                return LOGIN_WELLEVEX_163;
            case 5:
                return LOGIN_GOOGLE_PLAY;
            case 8:
                return PAY_GOOGLE_BILLING;
            case 9:
                return LOGIN_SNAP_CHAT;
            case 10:
                return PAY_SAMSUNG_IAP;
            case 16:
                return PAY_AMAZON_IAP;
            default:
                return null;
        }
    }

    /**
     * 获取渠道名称
     *
     * @param channelId
     * @return
     */
    public static String getChannelText(int channelId) {
        ChannelType payType = getChannel(channelId);
        // Unknown ids fall back to a fixed label instead of null, so this never returns null.
        return payType == null ? "未知渠道" : payType.getText();
    }



    private static ChannelType format(JSONObject channel){
        if(channel != null && channel.has("channelID")){
            return getChannel(channel.optInt("channelID"));
        }
        return null;
    }
}
