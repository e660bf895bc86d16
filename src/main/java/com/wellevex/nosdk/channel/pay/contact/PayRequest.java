package com.wellevex.nosdk.channel.pay.contact;

import com.wellevex.nosdk.data.database.table.OrderEntity2;

/**
 * One purchase handed to a pay channel: the SDK account, the store's product id, the SDK order id (sn) and the
 * stored order. The channels read the ids under their own names (sdkAccountId, sdkOrderId / orderId, orderEntity).
 */
public class PayRequest {
    private String accountId = "";
    private String productId = "";
    private String sn = "";
    private OrderEntity2 order;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSdkAccountId() {
        return accountId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSdkOrderId() {
        return sn;
    }

    public String getOrderId() {
        return sn;
    }

    public OrderEntity2 getOrder() {
        return order;
    }

    public void setOrder(OrderEntity2 order) {
        this.order = order;
    }

    public OrderEntity2 getOrderEntity() {
        return order;
    }
}
