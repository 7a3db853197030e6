/*
 * Declares get and set access to a gift purchase record: sale and gift order ids, order source,
 * encrypted code, purchase, redemption, expiration and void dates, free periods, display and
 * recipient names. The current status and the bulk-purchase flag have getters only, so nothing in
 * this interface can change them.
 */
package com.netflix.model.gift;

import com.netflix.type.GiftSubscriptionStatus;

import java.util.Date;

public interface GiftPurchaseInfo
{

    public Long getSaleOrderId();

    public void setSaleOrderId(Long saleOrderId);

    public Long getGiftOrderId();

    public void setGiftOrderId(Long giftOrderId);

    public Integer getOrderSource();

    public void setOrderSource(Integer orderSource);

    public String getEncryptedCode();

    public void setEncryptedCode(String encryptedCode);

    public Date getPurchaseDate();

    public void setPurchaseDate(Date date);

    public Date getRedemptionDate();

    public void setRedemptionDate(Date date);

    public Date getExpirationDate();

    public void setExpirationDate(Date date);

    /**
     * Returns one of the four GiftSubscriptionStatus values and has no matching setter in this
     * interface.
     */
    public GiftSubscriptionStatus getCurrentStatus();

    public int getFreePeriods();

    public void setFreePeriods(int freePeriods);

    public String getDisplayName();

    public void setDisplayName(String displayName);

    public String getRecepientName();

    public void setRecepientName(String recipientName);

    public boolean isBulkPurchase();

    public Date getVoidDate();

    public void setVoidDate(Date voidDate);
}
