/*
 * Redeems a coupon for a tour version group by sending an HTTP POST that carries an email address,
 * and turns the HTTP status into a SubmitCouponResponse. buildBundle packs the group id, coupon
 * and email into extras, and execute copies them into fields that getEndpoint and getParameters
 * read. In the shown paths a response object is always produced: code -1 when offline, when the
 * request throws, or via handleException, and otherwise the server's status code.
 * SubmitCouponResponse then decides success and maps the code to a string resource.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alsanix.android.R;
import com.alsanix.android.util.MYTRaygunUtil;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.util.List;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MYTSubmitCouponJob
        extends MYTBaseServerJob<MYTSubmitCouponJob.SubmitCouponResponse> {

    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";
    private static final String COUPON_EXTRA = "COUPON_EXTRA";
    private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    /**
     * Filled by execute from the extras; they stay null until execute runs with a network
     * connection.
     */
    private String mTourVersionGroupId;
    private String mCoupon;
    private String mEmail;

    public static Bundle buildBundle( @NonNull String tourVersionGroupId, @NonNull String coupon, @NonNull String email ){
        Bundle b = new Bundle();
        b.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
        b.putString(COUPON_EXTRA, coupon);
        b.putString(EMAIL_EXTRA, email);
        return b;
    }

    @Override
    String getFileName() {
        return null;
    }

    @Override
    public MYTSubmitCouponJob.SubmitCouponResponse execute(Context context, Bundle extras,
            Handler uiThreadHandler, JSAStoppableProcess stoppableProcess)
            throws Exception {

        SubmitCouponResponse result = null;

        // Offline, no request is made and the response carries -1, which wasSuccessful treats as
        // failure and getErrorMessage maps to the default message.
        if( !JSANetworkUtil.isNetworkConnected(context) ){
            result = new MYTSubmitCouponJob.SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        } else {

            // getEndpoint and getParameters read these fields, so they are set here before the
            // request is created below.
            mTourVersionGroupId = extras.getString(TOUR_VERSION_GROUP_ID_EXTRA);
            mCoupon = extras.getString(COUPON_EXTRA);
            mEmail = extras.getString(EMAIL_EXTRA);

            DefaultHttpClient httpclient = createClient();
            HttpPost httpPost = createHttpPostRequest();

            HttpResponse response = null;
            int status = SubmitCouponResponse.DEFAULT_ERROR_CODE;
            try {

                // The instrumented call is used whenever the client is an HttpClient; the direct
                // execute is the other branch.
                if (httpclient instanceof HttpClient) {
                    response = HttpInstrumentation.execute((HttpClient) httpclient, httpPost);
                } else {
                    response = httpclient.execute(httpPost);
                }

            } catch (Exception e) {
                // A failed request is aborted to release its connection, then reported as -1
                // instead of propagating to handleException.
                httpPost.abort();
                Log.e("MYT", "Exception performing config request: ", e);
                return new MYTSubmitCouponJob.SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
            }

            // Any status the server sends, including 200, is wrapped unchanged; interpreting it is
            // left to SubmitCouponResponse.
            StatusLine statusLine = response.getStatusLine();
            status = statusLine.getStatusCode();
            result = new MYTSubmitCouponJob.SubmitCouponResponse(status);

        }

        return result;

    }

    /**
     * Handles failures outside the guarded request call by logging and reporting them, and still
     * returns a -1 response rather than null.
     */
    @Override
    public MYTSubmitCouponJob.SubmitCouponResponse handleException(Context context, Bundle extras, Exception e,
            Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);
        MYTRaygunUtil.sendException(e);
        SubmitCouponResponse result = new MYTSubmitCouponJob.SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        return result;
    }

    /** The coupon redeem endpoint for the tour version group. */
    @Override
    String getEndpoint() {
        // Example: group "12" and coupon "ABC" give "/api/v2/tours/12/coupons/ABC/redeem"; both
        // values are inserted as they are, without escaping.
        String endpoint = String.format("/%s/coupons/%s/redeem", mTourVersionGroupId, mCoupon);
        String prefix = "/api/v2/tours";
        endpoint = prefix + endpoint;
        return endpoint;
    }

    @Override
    protected List<NameValuePair> getParameters() {

        // Extends the base parameter list, adding the email under the key email_address.
        List<NameValuePair> parameters = super.getParameters();
        parameters.add( new BasicNameValuePair("email_address", mEmail) );
        return parameters;
    }

    /**
     * Inner, non-static class, so each instance is bound to an enclosing job; DEFAULT_ERROR_CODE
     * is -1, a value no HTTP status uses.
     */
    public class SubmitCouponResponse {

        public static final int DEFAULT_ERROR_CODE = -1;

        private final int code;

        public SubmitCouponResponse(int code){
            this.code = code;
        }

        /**
         * Only exactly 200 counts; other 2xx codes such as 201 are treated as failures.
         */
        public boolean wasSuccessful(){
            return (code == 200);
        }

        /**
         * Returns a string resource id, not text. Codes 404, 403 and 410 have their own messages;
         * every other code, including -1 and 200, gets the default.
         */
        public int getErrorMessage(){
            int errorMessage = R.string.default_coupon_error_message;

            switch (code) {
                case 404:
                    errorMessage = R.string.coupon_not_found_message;
                    break;
                case 403:
                    errorMessage = R.string.coupon_already_redeemed_message;
                    break;
                case 410:
                    errorMessage = R.string.coupon_cancelled_message;
                    break;
            }

            return errorMessage;

        }

    }

}
