/*
 * Builds the server addresses and local file path for a tour, and maps section label text to
 * string resources. Both URL methods produce the same string: the base URL, the tour's v1_package
 * path, then a query string made from the app's name/value pairs with each value URL-encoded. The
 * file method only builds a path under the tours storage folder from the version group ID and does
 * not touch the disk. The enum turns the exact English label text into a display resource and
 * falls back to the generic label.
 */
package com.alsanix.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTBaseServerJob;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

/**
 * Collection of methods that are tour specific.
 */
public class MYTTourUtil {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///  Tour specific GETTER methods  ////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Builds the url from {@link MYTTour#mID} and the app request parameters.
     *
     * @return the download config url
     */
    public static String getDownloadConfigUrl(MYTTour tour) {
        StringBuilder sb = new StringBuilder();
        // MYTBaseServerJob.getBaseUrl receives a default host; for a tour with ID 42 the path part
        // becomes "/api/v2/tours/42/v1_package".
        sb.append(MYTBaseServerJob.getBaseUrl("https://api.guidebook.example"))
                .append("/api/v2/tours")
                .append("/").append(tour.mID)
                .append("/").append("v1_package");
        NameValuePair[] nameValuePairArray = MYTServerRequestUtil.getAppValuePairs();
        // The "?" is added only when there is at least one app pair; with none, the URL ends at
        // the package path.
        if (nameValuePairArray.length > 0) {
            sb.append("?");
        }
        for (int i = 0; i < nameValuePairArray.length; i++) {
            // Every pair after the first is preceded by "&", so pairs a=1 and b=2 give "?a=1&b=2".
            if (i != 0) {
                sb.append("&");
            }
            NameValuePair pair = nameValuePairArray[i];
            try {
                // Only the value is URL-encoded; the name is appended unchanged. UTF-8 is a
                // charset every Java platform must support, so the catch is not expected to run.
                sb.append(pair.getName())
                        .append("=")
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Builds the url from {@link MYTTour#mID} and the app request parameters.
     *
     * @return the download url for zip file
     */
    public static String getDownloadUrl(MYTTour tour) {
        // The result is the same string that getDownloadConfigUrl builds, so both point to the
        // v1_package endpoint.
        StringBuilder sb = new StringBuilder();
        sb.append(MYTBaseServerJob.getBaseUrl("https://api.guidebook.example"))
                .append("/api/v2/tours")
                .append("/").append(tour.mID)
                .append("/").append("v1_package");
        NameValuePair[] nameValuePairArray = MYTServerRequestUtil.getAppValuePairs();
        if (nameValuePairArray.length > 0) {
            sb.append("?");
        }
        for (int i = 0; i < nameValuePairArray.length; i++) {
            if (i != 0) {
                sb.append("&");
            }
            NameValuePair pair = nameValuePairArray[i];
            try {
                sb.append(pair.getName())
                        .append("=")
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Using the specified {@link MYTTour#mVersionGroupID}, find the latest normative tour file
     *
     * @return the file object for the latest normative tour ZIP
     * @throws IOException when the tours storage folder cannot be obtained
     */
    public static File latestNormativeTourFile(MYTTour tour) throws IOException {
        // "%d" formats the version group ID, so a group ID of 7 gives "tour_7.zip"; any
        // IOException comes from getting the storage folder.
        String normativeToursFilename = String.format("tour_%d.zip",
                tour.mVersionGroupID);
        return new File(MYTFileUtil.getToursStorageFolder() + File.separator + normativeToursFilename);
    }

    /**
     * Helper enum that lists the known values of additional sections labels
     */
    public enum AdditionalSectionsLabel {
        /**
         * The first argument is the exact label text that getStringResForLabel compares against;
         * the second is the resource that is displayed.
         */
        ADDITIONAL_SECTIONS("Additional sections", R.string.tourstop_additional_sections),
        MORE_INFORMATION("More information", R.string.tourstop_more_information),
        FURTHER_READING("Further reading", R.string.tourstop_further_reading),
        QUIZ("Quiz", R.string.tourstop_quiz),
        THE_ANSWER_IS("The answer is...", R.string.tourstop_the_answer_is);

        @NonNull
        private final String mId;
        private final int mStringRes;

        AdditionalSectionsLabel(@NonNull String id, int stringRes) {
            mId = id;
            mStringRes = stringRes;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        public int getStringRes() {
            return mStringRes;
        }

        /**
         * The comparison uses equals, so case must match exactly. A null label falls back to
         * ADDITIONAL_SECTIONS, and so does any unknown text such as "quiz" in lower case.
         */
        public static int getStringResForLabel(@Nullable String label) {
            if(label == null) {
                return ADDITIONAL_SECTIONS.getStringRes();
            } else if(label.equals(ADDITIONAL_SECTIONS.getId())) {
                return ADDITIONAL_SECTIONS.getStringRes();
            } else if(label.equals(MORE_INFORMATION.getId())) {
                return MORE_INFORMATION.getStringRes();
            } else if(label.equals(FURTHER_READING.getId())) {
                return FURTHER_READING.getStringRes();
            } else if(label.equals(QUIZ.getId())) {
                return QUIZ.getStringRes();
            } else if(label.equals(THE_ANSWER_IS.getId())) {
                return THE_ANSWER_IS.getStringRes();
            } else {
                return ADDITIONAL_SECTIONS.getStringRes();
            }
        }
    }
}
