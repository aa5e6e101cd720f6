/*
 * Lets the user share a tour or a single tour stop, with a message and an optional photo, to
 * Twitter, Facebook or Google+. The static startActivity helpers put the tour or stop and the
 * chosen share item into the intent, and onCreate reads them back; the share fragment then drives
 * the flow through the FragmentListener callbacks. share() stores the message, image item and
 * image path in fields that the per-service methods read later, sometimes from asynchronous
 * callbacks. Twitter and Google+ get an ACTION_SEND intent carrying a MediaStore copy of the
 * image, or a browser intent when the app is missing. Facebook may log in, upload a local photo
 * through the Graph API and then open a link share dialog. Camera photos are written to public
 * Pictures storage and scanned before the fragment shows them, and the MediaStore rows made for
 * sharing are deleted in onDestroy.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.share.MYTShareFragment;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.util.JSAIntentUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the share state in fields because the Facebook login, photo upload and camera result all
 * come back through callbacks after share() or takeCameraPicture() have returned.
 */
public class MYTShareActivity extends MYTAbstractActivity implements MYTShareFragment.FragmentListener {
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";

    /**
     * Keys that share() compares against its nameApp argument to pick a service.
     */
    public static final String TWITTER = "twitter";
    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE_PLUS = "googleplus";

    /**
     * The only permission requested at Facebook login; loginToFacebook skips the login only when
     * the current token already holds all of these.
     */
    private static final List<String> PERMISSIONS = Collections.singletonList("publish_actions");

    private static final String TOUR_EXTRA = "TOUR_EXTRA";
    private static final String TOURSTOP_EXTRA = "TOURSTOP_EXTRA";
    private static final String SHARE_ITEM_EXTRA = "SHARE_ITEM_EXTRA";
    /**
     * Bundle keys for the photo URIs, so a camera result that arrives after the activity was
     * recreated can still find the file it asked the camera to write.
     */
    private static final String PHOTO_SOURCE_URI_STATE = "PHOTO_SOURCE_URI_STATE";
    private static final String PHOTO_TARGET_URI_STATE = "PHOTO_TARGET_URI_STATE";

    /**
     * One manager receives the results of both the share dialog and the login, so onActivityResult
     * must forward every result to it.
     */
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;

    private static final String PHOTO_FILE_PREFIX = "mytours-photo-";
    private static final String PHOTO_FILE_SUFFIX = ".jpg";
    private static final String PHOTO_IMAGE_MIME_TYPE = "image/*";
    /**
     * Request code that onActivityResult matches to recognise the camera result among Facebook's
     * own results.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Maps the absolute path of each copied image to the MediaStore URI it was inserted under, so
     * a path already present reuses its URI and onDestroy can delete every row that was inserted.
     */
    private HashMap<String, Uri> mMediaStoreURIs = new HashMap<String, Uri>();

    private MYTTour mTour;
    private MYTTourStop mTourStop;
    private MYTShareSelectionDialogFragment.ShareItem mShareItem;

    /**
     * The photo the fragment shows: set to the target file when the camera is launched, then
     * replaced by the scanner's content URI once the photo has been scanned.
     */
    private Uri mPhotoSourceUri;
    /**
     * File URI the camera is told to write to; it stays null until dispatchTakePictureIntent runs
     * or the saved state restores it.
     */
    private Uri mPhotoTargetUri;

    /**
     * Plain file path, http URL, or empty when no image was chosen; the Facebook upload callback
     * later overwrites it with the hosted image URL.
     */
    private String mSharedImagePath;
    private MYTShareFragment.ImageItem mSharedImageItem;
    private String mSharedMessage;

    /**
     * The tour is cast so that the Parcelable overload of putExtra is chosen, which means MYTTour
     * must implement Parcelable or the cast throws ClassCastException; the intent is returned only
     * after it has already been started.
     */
    public static Intent startActivity(Activity launchingActivity, MYTTour tour, MYTShareSelectionDialogFragment.ShareItem shareItem) {
        Intent i = new Intent(launchingActivity, MYTShareActivity.class);
        i.putExtra(TOUR_EXTRA, (Parcelable) tour);
        i.putExtra(SHARE_ITEM_EXTRA, shareItem);
        launchingActivity.startActivity(i);

        return i;
    }

    /**
     * Same as the tour variant but under the stop key; onCreate tells the two apart by which extra
     * is non-null.
     */
    public static Intent startActivity(Activity launchingActivity, MYTTourStop tourStop, MYTShareSelectionDialogFragment.ShareItem shareItem) {
        Intent i = new Intent(launchingActivity, MYTShareActivity.class);
        i.putExtra(TOURSTOP_EXTRA, (Parcelable) tourStop);
        i.putExtra(SHARE_ITEM_EXTRA, shareItem);
        launchingActivity.startActivity(i);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URIs are restored before anything else, so that a camera result delivered to a
        // recreated activity still has mPhotoTargetUri available for the scanner.
        if (savedInstanceState != null) {
            mPhotoSourceUri = savedInstanceState.getParcelable(PHOTO_SOURCE_URI_STATE);
            mPhotoTargetUri = savedInstanceState.getParcelable(PHOTO_TARGET_URI_STATE);
        }
        setContentView(R.layout.share_activity);
        getSupportActionBar().setTitle(R.string.share);

        // Share dialog outcomes are only logged; the login callback below is the one that moves
        // the flow forward.
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);
        mShareDialog.registerCallback(
            mCallbackManager,
            new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (MYTApplication.isDebugging()) {
                        Log.d("MYT", "Sharer.onSuccess " + result);
                    }
                }

                @Override
                public void onCancel() {
                    if (MYTApplication.isDebugging()) {
                        Log.d("MYT", "Sharer.onCancel");
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if (MYTApplication.isDebugging()) {
                        Log.d("MYT", "Sharer.onError " + error);
                    }
                }
            });

        // A successful login resumes the upload that loginToFacebook started, so the user does not
        // need to tap share again.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (MYTApplication.isDebugging()) {
                    Log.d("MYT", "LoginResult.onSuccess " + loginResult);
                }
                uploadUserPicture();
            }

            @Override
            public void onCancel() {
                if (MYTApplication.isDebugging()) {
                    Log.d("MYT", "LoginResult.onCancel");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (MYTApplication.isDebugging()) {
                    Log.d("MYT", "LoginResult.onError " + error);
                }
            }
        });

        // Either extra may be missing; because isSharingTour only tests mTour, a tour wins when
        // both are present.
        mTour = getIntent().getParcelableExtra(TOUR_EXTRA);
        mTourStop = getIntent().getParcelableExtra(TOURSTOP_EXTRA);
        mShareItem = getIntent().getParcelableExtra(SHARE_ITEM_EXTRA);

        // A stop or a tour extra is required.
        if (mTourStop == null && mTour == null) {
            throw new IllegalStateException("Cannot start ShareActivity without a stop selected");
        }

        String title;
        // Tour sharing takes its title from the tour; otherwise the stop is known to be non-null
        // here, and a sub-stop is titled as a section.
        if (isSharingTour()) {
            title = getString(R.string.share_tour);
        } else if (mTourStop.isSubStop()) {
            title = getString(R.string.share_section);
        } else {
            title = getString(R.string.share_stop);
        }
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the MediaStore rows that getContentUri inserted while this activity was alive.
        removeImagesFromMediaStore();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PHOTO_SOURCE_URI_STATE, mPhotoSourceUri);
        outState.putParcelable(PHOTO_TARGET_URI_STATE, mPhotoTargetUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // import camera photo
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            JSASimpleMediaScanner.SimpleMediaScannerConnectionClient client = new JSASimpleMediaScanner.SimpleMediaScannerConnectionClient() {
                @Override
                public void onScansCompleted(String[] paths, Uri[] uris) {
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    mPhotoSourceUri = uri;
                    runOnUiThread(mExternalInitialiseImageFragmentRunnable);
                }
            };
            // mPhotoTargetUri is non-null here because it was set before the camera was launched,
            // or restored from saved state.
            JSASimpleMediaScanner mediaScanner = new JSASimpleMediaScanner(client, getApplicationContext(), mPhotoTargetUri.getPath(), PHOTO_IMAGE_MIME_TYPE);
            mediaScanner.scan();
        }
    }

    @Override
    protected void recolorActionBar() {
        recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
    }

    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
    }

    /**
     * Tour mode is chosen whenever a tour extra was given; otherwise onCreate has already ensured
     * that mTourStop is set.
     */
    @Override
    public boolean isSharingTour() {
        return mTour != null;
    }

    @Override
    public MYTTour getTour() {
        return mTour;
    }

    @Override
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    @Override
    public void takeCameraPicture() {
        dispatchTakePictureIntent();
    }

    @Override
    public Uri getPhotoSourceUri() {
        return mPhotoSourceUri;
    }

    @Override
    public Uri getPhotoTargetUri() {
        return mPhotoTargetUri;
    }

    @Override
    public MYTShareSelectionDialogFragment.ShareItem getShareItem() {
        return mShareItem;
    }

    /**
     * Returns silently, without starting anything, when no camera activity exists or the Pictures
     * directory cannot be created or written.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Ensure we can write where we want to save it to
            boolean isAvailable = false;
            File appLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // exists() is checked first, and mkdirs() runs only when the directory is missing.
            if (appLocation.exists() || appLocation.mkdirs()) {
                isAvailable = true;
            }

            if (isAvailable && appLocation.canWrite()) {
                // Create the File where the photo should go
                String fileName = PHOTO_FILE_PREFIX + System.currentTimeMillis() + PHOTO_FILE_SUFFIX;
                File photoFile = new File(appLocation, fileName);
                mPhotoTargetUri = Uri.fromFile(photoFile);
                // The source is pointed at the same file so the fragment has a URI even before the
                // scan replaces it with a content URI.
                mPhotoSourceUri = mPhotoTargetUri;

                Intent chooserIntent = createChooserIntent(mPhotoTargetUri);
                startActivityForResult(chooserIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera write the full image to the given file, and the chooser lets
     * the user pick which camera app handles it.
     */
    private Intent createChooserIntent(Uri output) {
        // Start the image capture intent to take photo
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        return Intent.createChooser(captureIntent, getString(R.string.import_using));
    }

    @Override
    public void share(String nameApp, String message, MYTShareFragment.ImageItem imageItem) {
        // Offline, nothing is stored and no service is tried; the user only sees a toast.
        if (!JSANetworkUtil.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        mSharedImageItem = imageItem;
        mSharedMessage = message;

        if (imageItem != null) {
            mSharedImagePath = imageItem.mFilePath.replace("file://", "");
        }
        else {
            mSharedImagePath = "";
        }

        // An unknown service name does nothing, and a null name throws NullPointerException.
        if (nameApp.equals(TWITTER)) {
            shareWithTwitterNew();
        }
        else if (nameApp.equals(FACEBOOK)) {
            shareWithFacebook();
        }
        else if (nameApp.equals(GOOGLE_PLUS)) {
            shareWithGoogle();
        }
    }

    private void shareTwitter(String nameApp, String message, String imagePath) {
        String urlEncode = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(message), urlEncode("https://www.google.com/"));
        // Create the intent using ACTION_VIEW and the generated Uri
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlEncode));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().contains(nameApp)) {
                i.setPackage(info.activityInfo.packageName);
            }
        }
        startActivity(i);
    }

    private void shareWithTwitter() {
        String baseUrl = "app.guideviewer.example";

        String urlEncode = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(mSharedMessage), urlEncode(baseUrl));

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage(TWITTER_PACKAGE);
        i.setData(Uri.parse(urlEncode));

        if (JSAIntentUtil.isIntentAvailable(this, i)) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("Using twitter app");
            }
            startActivity(i);
        }
        else {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("No twitter app!");
            }
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(urlEncode), "text/html");
            startActivity(i);
        }

    }

    /**
     * Sends the image's content URI, which is null when there is no image, together with the
     * message and link to the Twitter app; without the app it opens the web tweet page with text
     * and link but no image. Any exception is reported and swallowed.
     */
    private void shareWithTwitterNew() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);

            Uri uri = getContentUri(mSharedImagePath);
            String link = generateLinkToShare();
            // When the stop cannot be shared the link is empty, so the text ends with a trailing
            // space.
            String text = mSharedMessage + " " + link;
            i.setType("image/*");
            i.putExtra(android.content.Intent.EXTRA_TEXT, text);
            i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            i.setPackage(TWITTER_PACKAGE);

            if (JSAIntentUtil.isIntentAvailable(this, i)) {
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.e("Using twitter app");
                }
                startActivity(i);
            }
            else {
                String urlEncode = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(mSharedMessage), urlEncode(link));

                i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(urlEncode), "text/html");
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    // share to facebook

    private void loginToFacebook() {
        // A token missing the publish permission counts as not logged in, so login is repeated
        // with that permission.
        if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().containsAll(PERMISSIONS)) {
            uploadUserPicture();
        }
        else {
            // need to login
            LoginManager.getInstance().logInWithPublishPermissions(this, PERMISSIONS);
        }
    }

    /**
     * The camera saves its photos under the public Pictures directory, so a path containing
     * "Pictures" goes through login and upload first; every other path goes straight to the
     * dialog.
     */
    private void shareWithFacebook() {
        // need to upload the image to facebook since it's from the local system
        if (mSharedImagePath.contains("Pictures")) {
            loginToFacebook();
        }
        else {
            shareWithFacebookSDK();
        }
    }

    private void shareWithFacebookSDK() {
        // When the dialog cannot show link content, nothing happens and the user gets no message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

            // add title
            builder.setContentTitle(isSharingTour() ? mTour.mName : mTourStop.getName());

            // add description
            String description;
            if (isSharingTour()) {
                description = mTour.mDescription;
            }
            else {
                description = mTourStop.getPointDescription();
            }
            // Descriptions may contain HTML, which Html.fromHtml turns into plain text.
            builder.setContentDescription(String.valueOf(Html.fromHtml(description)));

            // add url
            if (!TextUtils.isEmpty(generateLinkToShare())) {
                builder.setContentUrl(Uri.parse(generateLinkToShare()));
            }

            // add image
            if (!TextUtils.isEmpty(mSharedImagePath)) {
                // An http path is used directly, which also covers the hosted URL set after an
                // upload. A local path falls back to the item's share URL only for tour-stop
                // images; otherwise the dialog has no image.
                if (mSharedImagePath.startsWith("http")) {
                    builder.setImageUrl(Uri.parse(mSharedImagePath));
                }
                else if (mSharedImageItem.isTourStop() && !TextUtils.isEmpty(mSharedImageItem.mShareUrl)) {
                    builder.setImageUrl(Uri.parse(mSharedImageItem.mShareUrl));
                }
            }

            mShareDialog.show(builder.build());
        }
    }

    /**
     * Chains two asynchronous Graph requests: the upload returns the photo id, and a GET on that
     * id reads its "source" URL. That URL replaces mSharedImagePath, and shareWithFacebookSDK then
     * takes its http branch. A missing file is only logged.
     */
    private void uploadUserPicture() {
        File imageFile = new File(mSharedImagePath);
        if (imageFile.exists() == false) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("Photo not found. cannot upload to facebook album");
            }
        }
        else {
            try {
                // use GraphRequest to sign then upload image to facebook
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                GraphRequest request = GraphRequest.newUploadPhotoRequest(accessToken, null, imageFile, null, null, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Results that arrive after the activity has started finishing are
                        // ignored, so no toast or dialog is shown for a closing screen.
                        if (!isFinishing()) {
                            if (response.getError() != null) {
                                if (MYTApplication.isDebugging()) {
                                    JSALogUtil.e("Error Uploading Photo" + response.getError());
                                }
                                Toast.makeText(getApplicationContext(), "Error Uploading Photo", Toast.LENGTH_SHORT).show();
                                MYTRaygunUtil.sendException(response.getError().getException());
                            }
                            else {
                                String uploadImageId = null;
                                try {
                                    final JSONObject responseJSONObject = response.getJSONObject();
                                    uploadImageId = responseJSONObject.getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A response with no usable id is treated as a failed upload: the
                                // user sees a toast and the error is reported.
                                if (uploadImageId != null && !TextUtils.isEmpty(uploadImageId)) {
                                    String photoAddress = "https://www.facebook.com/photo.php?fbid=" + uploadImageId;
                                    if (MYTApplication.isDebugging()) {
                                        JSALogUtil.i("Image uploaded to facebook: " + photoAddress);
                                    }

                                    // request info about uploaded photo
                                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + uploadImageId, null, HttpMethod.GET, new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            String imageUrl;
                                            // Failures in this second request, such as a missing
                                            // "source" field, are reported but the user is not
                                            // told.
                                            try {
                                                imageUrl = response.getJSONObject().getString("source");

                                                if (mSharedImagePath.equals(mSharedImageItem.mFilePath)) {
                                                }
                                                // Replacing the path with the hosted URL is what
                                                // makes the recursive shareWithFacebookSDK call
                                                // attach the image.
                                                mSharedImagePath = imageUrl;
                                                shareWithFacebookSDK();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (MYTApplication.isDebugging()) {
                                                    JSALogUtil.e("Error requesting info about image uploaded to Facebook");
                                                }
                                                MYTRaygunUtil.sendException(e);
                                            }
                                        }
                                    });
                                    request.executeAsync();
                                }
                                else {
                                    if (MYTApplication.isDebugging()) {
                                        JSALogUtil.d("failed photo upload/no response (id)");
                                    }
                                    Toast.makeText(getApplicationContext(), "Error Uploading Photo", Toast.LENGTH_SHORT).show();
                                    MYTRaygunUtil.sendException(new Exception("Facebook failed photo upload/no response (id)"));
                                }
                            }
                        }
                    }
                });
                request.executeAsync();
            } catch (Exception e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    //  share to Google

    private void shareWithGoogle() {
        // Follows the same pattern as the Twitter intent: a content URI copy of the image plus the
        // message and link, with a web share page as the fallback.
        Uri uri = getContentUri(mSharedImagePath);
        String link = generateLinkToShare();
        String text = mSharedMessage + " " + link;

        // generate Google Plus sharing intent

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        intent.setPackage(GOOGLE_PLUS_PACKAGE);

        if (JSAIntentUtil.isIntentAvailable(this, intent)) {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod("Has Google+ app");
            }
            startActivity(intent);
        } else {
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod("No Google+ app detected");
            }
            // fallback to google plus app page
            String urlEncode = String.format("http://plus.google.com/share?text=%s&url=%s", urlEncode(mSharedMessage), urlEncode(link));
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(urlEncode), "text/html");
            startActivity(intent);
        }
    }

    private void shareWithGoogleLink() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, "https://www.facebook.com/");
        i.setPackage(GOOGLE_PLUS_PACKAGE);

        if (JSAIntentUtil.isIntentAvailable(this, i)) {
            JSALogUtil.e("Has Google+ app");
            startActivity(i);
        }
    }

    /**
     * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c". It returns null only if UTF-8 is
     * unsupported, and a null argument throws NullPointerException.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // get Uri from Image

    private Uri getContentUri(String imagePath) {
        Uri uri = null;

        if (!TextUtils.isEmpty(imagePath)) {
            File source;
            if(imagePath.startsWith("http")) {
                source = MYTApplication.getImageLoader().getDiscCache().get(mSharedImagePath);
            }
            else {
                source = new File(imagePath);
            }

            String fileName;
            // Every ".jpg" in the name is removed before the suffix is added, so "photo.jpg"
            // becomes "photo_copy_<millis>.jpg", while "img" becomes "img_copy_<millis>".
            if (source.getName().endsWith(".jpg")) {
                fileName = source.getName().replace(".jpg", "");
                fileName += "_copy_" + System.currentTimeMillis() + ".jpg";
            } else {
                fileName = source.getName() + "_copy_" + System.currentTimeMillis();
            }

            File copy = new File(source.getParent(), fileName);

            if (copyFile(source, copy)) {
                try {
                    // The copy's absolute path is the cache key, and each inserted URI is recorded
                    // so that removeImagesFromMediaStore can delete it.
                    uri = mMediaStoreURIs.get(copy.getAbsolutePath());
                    if (uri == null) {
                        ContentValues values = new ContentValues(2);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        values.put(MediaStore.Images.Media.DATA, copy.getAbsolutePath());
                        uri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
                        if (MYTApplication.isDebugging()) {
                            JSALogUtil.i("Image inserted to Media Store : uri : " + uri);
                        }
                        mMediaStoreURIs.put(copy.getAbsolutePath(), uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MYTRaygunUtil.sendException(e);
                    uri = null;
                }
            }
        }
        return uri;
    }

    /**
     * Copies in 1 KB chunks until read() returns -1 at end of file. It returns true only after
     * every byte is written and both streams are closed; an IOException is reported and gives
     * false.
     */
    public boolean copyFile(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return false;
    }

    /**
     * Deletes each recorded URI and adds up the number of rows removed; the first exception stops
     * the loop and is only printed.
     */
    private void removeImagesFromMediaStore() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Deleting images from Media Store");
        }
        int totalDeleted = 0;
        if(!mMediaStoreURIs.isEmpty()) {
            try {
                Collection<Uri> mediaUris = mMediaStoreURIs.values();
                for(Uri uri : mediaUris) {
                    if(uri != null) {
                        totalDeleted += getContentResolver().delete(uri, null, null);
                        if (MYTApplication.isDebugging()) {
                            JSALogUtil.currentMethod("URI deleted: " + uri);
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Total deleted from Media Store: " + totalDeleted);
        }
    }

    /**
     * Builds the same intent shape that shareWithTwitterNew sends, so the answer matches what
     * sharing will find.
     */
    @Override
    public boolean hasTwitterApp() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        i.setPackage(TWITTER_PACKAGE);

        return JSAIntentUtil.isIntentAvailable(this, i);
    }

    @Override
    public boolean hasFacebookApp() {
        return false;
    }

    /**
     * Uses the same intent shape as shareWithGoogle.
     */
    @Override
    public boolean hasGooglePlusApp() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        i.setPackage(GOOGLE_PLUS_PACKAGE);

        return JSAIntentUtil.isIntentAvailable(this, i);
    }

    /**
     * Posted from the scan callback; it expects the fragment with id R.id.fragment to be a
     * MYTShareFragment.
     */
    private final Runnable mExternalInitialiseImageFragmentRunnable = new Runnable() {
        @Override
        public void run() {
            MYTShareFragment fr = (MYTShareFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            fr.initialiseTakenPicture();
        }
    };

    /**
     * Picks the tour link in tour mode and the stop link otherwise; the stop link may be empty.
     */
    public String generateLinkToShare() {
        return isSharingTour() ? generateTourLink(mTour, mShareItem) : generateTourStopLink(mTourStop, mShareItem);
    }

    /**
     * Builds the viewer path from the app id and the tour's version group id, then adds tracking
     * parameters. For example, app 12, group 345 and share item id "twitter" give a path ending
     * "apps/12/tours/345?utm_source=twitter&utm_medium=share&utm_campaign=tour".
     */
    public static String generateTourLink(final MYTTour tour, final MYTShareSelectionDialogFragment.ShareItem shareItem) {
        Integer appId = MYTApplication.getApplicationModel().getAppData().mAppId;
        int tourVersionGroupId = tour.mVersionGroupID;
        String link = String.format("http://app.guideviewer.example/viewer/apps/%s/tours/%s", appId, tourVersionGroupId);

        return addLinkSuffix(link, shareItem.mId, "tour");
    }

    /**
     * Gives an empty string when the stop cannot be shared, and callers treat that as having no
     * link.
     */
    public static String generateTourStopLink(final MYTTourStop tourStop, final MYTShareSelectionDialogFragment.ShareItem shareItem) {
        String link;
        if (!tourStop.canShareStop()) {
            link = "";
        }
        else {
            Integer appId = MYTApplication.getApplicationModel().getAppData().mAppId;
            int tourVersionGroupId = tourStop.getTourVersionGroupId();
            int tourStopVersionGroupId = tourStop.getVersionGroupId();
            // Same as the tour path with "/points/" and the stop's version group id added, for
            // example "apps/12/tours/345/points/678", under the "stop" campaign.
            link = String.format("http://app.guideviewer.example/viewer/apps/%s/tours/%s/points/%s", appId, tourVersionGroupId, tourStopVersionGroupId);

            link = addLinkSuffix(link, shareItem.mId, "stop");
        }

        return link;
    }

    /**
     * Appends suffix for Google analytics. Uses the "utm_" notation.
     */
    public static String addLinkSuffix(final String link, final String appName, final String campaign) {
        // The suffix always starts with "?", so the link must not already have a query, and its
        // values are inserted without encoding.
        String suffix = String.format("?utm_source=%s&utm_medium=share&utm_campaign=%s", appName, campaign);
        return link + suffix;
    }
}
