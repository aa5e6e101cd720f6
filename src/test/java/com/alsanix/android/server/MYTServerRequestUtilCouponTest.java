/*
 * Loads the configuration against the server so tour 203 exists in the model, then runs the app's
 * real SubmitCouponAsyncTask for each code and blocks on its result. The helpers require the
 * response to be unsuccessful and compare its error message resource with the one each code should
 * give.
 */
package com.alsanix.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alsanix.android.R;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.job.MYTSubmitCouponJob;
import com.alsanix.android.server.standin.MYTStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Redeeming a coupon: unknown, used and cancelled ones each give their own message (a valid one
 * is redeemed through the overview in MYTTourOverviewActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MYTServerRequestUtilCouponTest {

    private static final int MUSEUM_HIGHLIGHTS = 203;
    private final Context mContext = MYTApplication.getContext();
    private final MYTStandInServer mServer = new MYTStandInServer();

    @Before
    public void setUp() throws Exception {
        TestSetup.startServer(mServer);
        TestSetup.loadConfig();
        // The configuration load posts work to the main looper, which runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void unknownUsedAndCancelledCouponsGiveTheirMessages() throws Exception {
        assertEquals(R.string.coupon_not_found_message, failed("MUSEUM-NONE"));
        assertEquals(R.string.coupon_already_redeemed_message, failed("MUSEUM-USED"));
        assertEquals(R.string.coupon_cancelled_message, failed("MUSEUM-VOID"));
    }

    /**
     * Returns the string resource id of the error so each code can be matched to its own message.
     */
    private int failed(String code) throws Exception {
        MYTSubmitCouponJob.SubmitCouponResponse response = redeem(code);
        assertFalse(response.wasSuccessful());
        return response.getErrorMessage();
    }

    private MYTSubmitCouponJob.SubmitCouponResponse redeem(String code) throws Exception {
        // get() blocks the test thread until the task's background work finishes and returns the
        // server's response.
        return new MYTServerRequestUtil.SubmitCouponAsyncTask(mContext, String.valueOf(MUSEUM_HIGHLIGHTS), code, "visitor@example.com")
                .execute().get();
    }
}
