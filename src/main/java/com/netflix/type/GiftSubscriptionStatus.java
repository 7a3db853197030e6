/*
 * Four gift subscription states, read through GiftPurchaseInfo.getCurrentStatus().
 */
package com.netflix.type;

public enum GiftSubscriptionStatus
{
    purchased, voided, redeemed, expired
}
