package com.alsanix.android.ui.tourstop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

/**
 * Interface specification for an object that provides access to attachment
 * data such that a tour stop can stream audio content from a URI.
 *
 */
public interface MYTTourStopAudioTrack
{
	/**
	 * Abstract method to provide the attachment for the audio track.  This can
	 * return <code>null</code> if no attachment is contained by the tour stop.
	 * 
	 * @return The audio attachment
	 */
	@Nullable MYTTourStopAttachment getAudioAttachment();
	
	/**
	 * Abstract method to provide the file path for the audio track.  This
	 * can return <code>null</code> if no attachment is contained by the tour
	 * stop otherwise it should return the file path for the resource.
	 * 
	 * @return The audio file path
	 */
	@Nullable String getAudioFilePath();
	
	/**
	 * Abstract method to provide the tour stop that the audio is contained in.
	 * @return The tour stop.
	 */
	public @NonNull MYTTourStop getTourStop();
	
}
