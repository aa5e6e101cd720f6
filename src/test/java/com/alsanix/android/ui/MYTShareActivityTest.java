/*
 * Robolectric tests for sharing. Each test prepares the device, starts a MYTStandInServer and
 * loads the config, and the server is stopped afterwards. The flow runs from a screen's share
 * menu, through the selection dialog fragment, to MYTShareActivity. chooseTarget picks a row and
 * returns the intent the dialog started, and share types a message, presses share and returns the
 * outgoing intent. Tests shape the device by registering resolve entries (the Twitter app, a
 * camera) and OldMediaStore under the media store authority. Two tests recreate an activity
 * partway through to check that their state carries over.
 */
package com.alsanix.android.ui;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing a stop from the tour screen and a tour from its overview, through the share target
 * list (which outlives a rotation) and the share screen, to the chosen target's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTShareActivityTest
{
    private final Context mContext = MYTApplication.getContext();
    private MYTStandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        TestSetup.prepareDevice();
        // startServer returns the server it started, which is kept so tearDown can stop it.
        mServer = TestSetup.startServer(new MYTStandInServer());
        TestSetup.loadConfig();
    }

    @After
    public void tearDown()
    {
        // An @After method runs whether the test passed or failed, so the server started in setUp
        // is stopped either way.
        TestSetup.stopServer(mServer);
    }

    @Test
    public void stopSharedWithMessageAndImageReachesTheTwitterApp() throws Exception
    {
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = MYTShareActivity.TWITTER_PACKAGE;
        twitter.activityInfo.name = "Composer";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(MYTShareActivity.TWITTER_PACKAGE), twitter);
        // Registered under MediaStore.AUTHORITY, so the app's image inserts reach this provider
        // and its lists can be inspected below.
        OldMediaStore mediaStore = Robolectric.setupContentProvider(OldMediaStore.class, MediaStore.AUTHORITY);
        // Runs the download job for tour 201 in line before the screen opens; the assertion fails
        // the test if execute returns false.
        assertTrue(new MYTDownloadTourFileJob().execute(mContext, MYTDownloadTourFileJob.buildBundle(201), null, null));
        MYTTourStopActivity stopActivity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForServiceNotification(mContext, 201)).setup().get();
        // The share menu works on the current stop, so the test waits until the screen has loaded
        // one.
        waitFor(() -> stopActivity.getCurrentStop() != null);

        shadowOf(stopActivity).clickMenuItem(R.id.menu_share);
        Intent sent = share(chooseTarget(stopActivity, 0), "Lovely steps");

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(MYTShareActivity.TWITTER_PACKAGE, sent.getPackage());
        // The text is the message, a space, then the stop's link tagged with utm_source=twitter,
        // utm_medium=share and utm_campaign=stop.
        assertEquals("Lovely steps http://app.guideviewer.example/viewer/apps/1033/tours/201/points/2001?utm_source=twitter&utm_medium=share&utm_campaign=stop",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is the Uri returned for the first insert into OldMediaStore, and the inserted
        // path is a copy whose name contains "harbour.png_copy_".
        assertEquals(mediaStore.mInserted.get(0), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mediaStore.mPaths.get(0).contains("/harbour.png_copy_"));
    }

    @Test
    public void tourSharedWithoutTheTwitterAppOpensTheTweetPage() throws Exception
    {
        // A controller is kept, not just the activity, because the test recreates the overview
        // below.
        ActivityController<MYTTourOverviewActivity> overview = MYTTourOverviewActivityTest.openController(201);

        shadowOf(overview.get()).clickMenuItem(R.id.menu_share);
        // Runs pending main-thread work so the selection dialog is attached before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        overview.recreate(); // turned with the list open: the retained list answers the new screen
        // After recreation, the retained dialog's mFragmentListener must be the new activity
        // instance. A stale reference would send the chosen target to the destroyed screen.
        assertSame(overview.get(), ReflectionHelpers.getField(overview.get().getSupportFragmentManager()
                .findFragmentByTag(MYTShareSelectionDialogFragment.TAG), "mFragmentListener"));
        Intent sent = share(chooseTarget(overview.get(), 0), "Walk with me");

        // No Twitter app is registered in this test, so the share is a VIEW intent for a web page.
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The text parameter is form-encoded (the space becomes "+"), and the url parameter is the
        // tour link passed through urlEncode.
        assertEquals("https://twitter.com/intent/tweet?text=Walk+with+me&url=" + MYTShareActivity.urlEncode(
                "http://app.guideviewer.example/viewer/apps/1033/tours/201?utm_source=twitter&utm_medium=share&utm_campaign=tour"),
                sent.getDataString());
    }

    @Test
    public void aPhotoTakenWhileTheShareScreenIsRecreatedKeepsItsFile() throws Exception
    {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a camera lets the capture intent resolve, so pressing the camera button
        // starts it.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(OldMediaStore.class, MediaStore.AUTHORITY);
        ActivityController<MYTTourOverviewActivity> overview = MYTTourOverviewActivityTest.openController(201);
        shadowOf(overview.get()).clickMenuItem(R.id.menu_share);
        // Unlike share(), this keeps the controller so the share screen can be recreated.
        ActivityController<MYTShareActivity> share = Robolectric.buildActivity(MYTShareActivity.class, chooseTarget(overview.get(), 0)).setup();

        share.get().findViewById(R.id.camera_button).performClick();
        // The request code is kept so the result can be delivered to the recreated screen, as the
        // camera would deliver it.
        int request = shadowOf(share.get()).getNextStartedActivityForResult().requestCode;
        // Read before recreation; the assertion at the end compares the recreated screen's value
        // with it.
        Uri photo = share.get().getPhotoTargetUri();
        share.recreate(); // the system let the screen go while the camera was in front
        shadowOf(share.get()).callOnActivityResult(request, Activity.RESULT_OK, null);
        assertEquals(photo, share.get().getPhotoTargetUri());
    }

    /**
     * The media store of a device before Android 10, which takes an image by its file path (_data);
     * Robolectric's own refuses the path, as Android 10 and later do.
     */
    public static class OldMediaStore extends ContentProvider
    {
        /**
         * mInserted and mPaths run in step: index i of each belongs to the i-th insert.
         */
        final List<Uri> mInserted = new ArrayList<>();
        final List<String> mPaths = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Records the _data file path the app passes with the image.
            mPaths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Ids count inserts from 1, so the first insert returns uri/1 and the second uri/2.
            mInserted.add(ContentUris.withAppendedId(uri, mInserted.size() + 1));
            return mInserted.get(mInserted.size() - 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Every delete reports one row removed, whatever the arguments.
            return 1;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }

        /** Scanning a file path (a camera's output) finds nothing yet. */
        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            return new Bundle();
        }
    }

    /** Picks a target in the share list the activity shows; returns the share screen's intent. */
    private static Intent chooseTarget(FragmentActivity activity, int position)
    {
        // Runs pending main-thread work so the dialog started by the menu click is attached and
        // has a view; before that, findFragmentByTag can find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        MYTShareSelectionDialogFragment dialog = (MYTShareSelectionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MYTShareSelectionDialogFragment.TAG);
        ListView listView = (ListView) dialog.getView().findViewById(R.id.listview);
        // A null view is enough here: performItemClick hands the position straight to the list's
        // item click listener.
        listView.performItemClick(null, position, 0);
        // The row click starts the share screen; its intent is returned for the caller to build
        // that screen from.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Writes the message on the share screen and shares; returns the intent it sends. */
    private static Intent share(Intent shareIntent, String message)
    {
        // The share screen is built from the intent chooseTarget returned.
        MYTShareActivity shareActivity = Robolectric.buildActivity(MYTShareActivity.class, shareIntent).setup().get();
        ((EditText) shareActivity.findViewById(R.id.message_edittext)).setText(message);
        shareActivity.findViewById(R.id.share_button).performClick();
        // After the share button is clicked, the next started activity is the outgoing share
        // intent.
        return shadowOf(shareActivity).getNextStartedActivity();
    }
}
