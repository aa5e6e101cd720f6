/*
 * Wraps Raygun crash reporting so that it runs only when the app is not debugging. configure sets
 * up the client and installs an uncaught-exception handler. The sendException overloads report
 * caught exceptions, tagged with the app and, when one is set, the current tour.
 */
package com.alsanix.android.util;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import java.util.ArrayList;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class MYTRaygunUtil 
{	
	// Sends the given exception to raygun
	public static void sendException(Exception pException, ArrayList<String> pTags)
	{
		if(!shouldUseRaygun())
			return;
		
		// Tags are added to the caller's list in place, so a list passed in afterwards also holds
		// the app name and id.
		pTags.add("AppName: " + MYTApplication.getContext().getString(R.string.app_name));
		pTags.add("AppID: " + MYTApplication.getContext().getString(R.string.app_id));
		
		// Tour details are added only when a current tour exists, giving its name, ids, versions,
		// download state and counts.
		if(MYTApplication.getApplicationModel().getCurrentTour() != null) 
		{
			MYTTour currentTour = MYTApplication.getApplicationModel().getCurrentTour(); 
			
			pTags.add("Current Tour Name: " + currentTour.mName);
			pTags.add("Current Tour VersionGroupID: " + currentTour.mVersionGroupID);
			pTags.add("Current Tour ID: " + currentTour.mID);
			pTags.add("Current Tour Current Version: " + currentTour.mCurrentVersion);
			pTags.add("Current Tour Latest Version: " + currentTour.mLatestVersion);
			pTags.add("Current Tour Downloaded: " + currentTour.mDownloaded);
			pTags.add("Current Tour Point Count: " + currentTour.mPointCount);
			pTags.add("Current Tour Stop Count (actual stops): " + currentTour.getStopCount());
			
		}
		
		RaygunClient.Send(pException, pTags);
	}
	
	public static void sendException(Exception pException) 
	{
		if(!shouldUseRaygun())
			return;
		
		// Starts from an empty list, so only the app and tour tags are sent.
		ArrayList<String> tags = new ArrayList<>();
		sendException(pException, tags);
	}
	
	public static void configure() 
	{
		if(!shouldUseRaygun())
			return;
		
		if(MYTApplication.isDebugging())
		{
			RaygunClient.Init(MYTApplication.getContext(), "YOUR_RAYGUN_API_KEY");
		}
		else
		{
			RaygunClient.Init(MYTApplication.getContext(), "YOUR_RAYGUN_API_KEY");
		}
		
		// These tags are fixed at setup and go with every uncaught exception; unlike
		// sendException, they carry no tour details.
		ArrayList<String> tags = new ArrayList<>();
		tags.add("Uncaught Exception");
		tags.add("AppName: " + MYTApplication.getContext().getString(R.string.app_name));
		tags.add("AppID: " + MYTApplication.getContext().getString(R.string.app_id));
		RaygunClient.AttachExceptionHandler(tags);
	}
	
	public static boolean shouldUseRaygun()
	{
		return !MYTApplication.isDebugging();
	}
}
