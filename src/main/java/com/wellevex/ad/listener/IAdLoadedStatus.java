/*
 * Reports an ad slot's load state as one of three codes: success, failure or loading.
 */
package com.wellevex.ad.listener;

public interface IAdLoadedStatus {
    int AD_LOADED_SUCCESS = 1;
    int AD_LOADED_FAILURE = 2;

    int AD_LOADING = 3;

    int getAdLoadedStatus(String adSlotId);
}
