/*
 * Mutable purchase request that the game fills through setters; the defaults are one item, empty
 * strings and a zero goods id.
 */
package com.wellevex.nosdk.bean;

/**
 * What the game asks to buy: the goods, how many, for which game server, and the game's own extra info.
 */
public class PaymentParams {
    /**
     * A long, unlike the int goods ids in ProductInfo and ChannelItem.
     */
    private long goodsId;
    /**
     * Defaults to 1, so a single-item purchase need not set it; no lower bound is enforced.
     */
    private int goodsCount = 1;
    private String serverId = "";
    private String gameProductId = "";
    private String extInfo = "";

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getGameProductId() {
        return gameProductId;
    }

    public void setGameProductId(String gameProductId) {
        this.gameProductId = gameProductId;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }
}
