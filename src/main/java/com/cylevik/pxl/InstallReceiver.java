/*
 * Handles a broadcast whose "referrer" string extra starts with the "pxl" prefix. It stores the
 * rest of that string as the token in Pref and clears the install-sent flag, so the install
 * conversion can be sent again with that token. Exceptions are swallowed.
 */
package com.cylevik.pxl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cylevik.pxl.utils.CylevikTrackerUtils;
import com.cylevik.pxl.utils.Pref;

public class InstallReceiver extends BroadcastReceiver {

    private static final String REFERRER_PARAM_NAME = "referrer";

    private static final String PXL_IDENTIFIER 		= "pxl";

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.containsKey(null);
            }
            // A referrer shorter than three characters makes the prefix substring throw, and the
            // catch below ignores it.
            String referrerString = intent.getStringExtra(REFERRER_PARAM_NAME);
            CylevikTrackerUtils.log(CylevikTracker.isDebugMode, "extra is: " + referrerString);

            // validate that the extra is there and is of the correct format.
            // Payload format should be:
            // "pxl<token>"
            if (referrerString == null || referrerString.equals("") ||
                    referrerString.substring(0, PXL_IDENTIFIER.length()).equals(PXL_IDENTIFIER) == false)
                return;

            Pref.init(context);
            // For example, the referrer "pxlabc" yields the token "abc", and exactly "pxl" stores
            // an empty token.
            String token = referrerString.substring(PXL_IDENTIFIER.length());
            if (token != null) {
                // Clearing the flag lets the delayed check in trackAppStart send the install again
                // with the new token.
                if (Pref.wasInstallSent(context) == true) {
                    Pref.setInstallSent(context, false);
                }

                Pref.setToken(context, token);
            }


            Pref.setInstallReceiverCalled(context);//call this also when token is empty

        }
        catch(Exception ex){
            //ignored
        }
    }
}
