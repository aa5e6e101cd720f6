/*
 * Fetches the Google Play services advertising id and saves it through Pref when limit ad tracking
 * is off; an empty string comes back when tracking is limited or the lookup throws.
 */
package com.cylevik.pxl.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DeviceADSFactory {
    public DeviceADSFactory() {
    }

    public String getIdThread(Context testContext) {
    	// Pref.init and Pref.setAdsSet run on every call, before the lookup, even when the lookup
    	// then fails.
    	Pref.init(testContext);
    	Pref.setAdsSet(testContext);
        String id = "";
        AdvertisingIdClient.Info adInfo;
        try {
            // This call blocks, and on the main thread it throws IllegalStateException, which
            // lands in the catch below and returns an empty string.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(testContext);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
        	return id;
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        	return id;
        } catch (IllegalStateException e) {
        	e.printStackTrace();
            return "";
        } catch (GooglePlayServicesRepairableException e) {
        	e.printStackTrace();
            return "";
        } catch (Exception e) {
        	e.printStackTrace();
            return "";
        }
        boolean isLAT = adInfo.isLimitAdTrackingEnabled();
        if(!isLAT) {
        	id = adInfo.getId();
            Pref.setUserId(testContext, id);
        }
        return id;
    }

}
