package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.ui.widgets.MYTSeekBar;
import com.alsanix.android.util.MYTColorPalette;

import java.util.concurrent.TimeUnit;

/**
 * View that represents a single audio file within a MYTTourStopCardFragment
 * 
 */
public class MYTTourStopAudioView extends LinearLayout implements MYTTourStopAudioTrack
{
	//data for tour unit
	private MYTTourStop mTourStop;
	/**
	 * Null when the stop has no audio; the view is then hidden.
	 */
	private MYTTourStopAttachment mAudioAttachment;

	//media mixin to control playback
	private MYTMediaMixin mMediaMixin;

	//audio player controls
	private ImageView mPlayButton;
	private ImageView mTranscriptsButton;
	private TextView mTimeElapsedTextView;
	private TextView mTimeRemainingTextView;
	private MYTSeekBar mSeekBar;

	//layout
	private LinearLayout mParentContainer;

	/**
	 * Playback is only started after setAudioData has found an attachment.
	 */
	private boolean mAudioDataSet;
	/**
	 * Once set, the transcript button stays hidden even if a later stop has a transcript.
	 */
	private boolean mHideTranscriptButton;

//==============================================================================
// Constructors
//==============================================================================

	/**
	 * Public constructor.
	 * 
	 * @param context The context
	 * @param attrs The attributes to initiate the view
	 */
	public MYTTourStopAudioView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	/**
	 * Public constructor.
	 * 
	 * @param context The context
	 */
	public MYTTourStopAudioView(Context context)
	{
		this(context, null);
	}

	/**
	 * Initialise the view
	 * @param context The context
	 */
	private void setup(Context context)
	{
		//set to horizontal orientation
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		//initialise view
		LayoutInflater.from(context).inflate(R.layout.tourstop_audio_view, this);
		mPlayButton = (ImageView) findViewById(R.id.play_button);
		mTranscriptsButton = (ImageView) findViewById(R.id.transcripts_button);
		mTimeElapsedTextView = (TextView) findViewById(R.id.time_elapsed_textview);
		mTimeRemainingTextView = (TextView) findViewById(R.id.time_remaining_textview);
		mSeekBar = (MYTSeekBar) findViewById(R.id.seekBar);
		mParentContainer = (LinearLayout) findViewById(R.id.parent_container);
		
		//set listeners
		mPlayButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Taps do nothing until both a mixin and audio data have been supplied.
				if(mMediaMixin != null && mAudioDataSet)
				{
					mMediaMixin.playPausePressed(MYTTourStopAudioView.this, true);
				}
				
			}
		});
		
		//set listeners
		mTranscriptsButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Context context = getContext();
				// Transcripts can only be opened when the view is hosted by MYTTourStopActivity.
				if(context instanceof MYTTourStopActivity)
				{
					((MYTTourStopActivity)context).showAudioTranscript();
				}
				
			}
		});
		
	}

//==============================================================================
// Class Methods
//==============================================================================

	/**
	 * Set audio data
	 * @param tourStop The tour stop that holds the audio
	 */
	public void setAudioData(@NonNull MYTTourStop tourStop)
	{
		//store tour stop
		mTourStop = tourStop;

		//get audio data and display the view if there's audio
		mAudioAttachment = tourStop.getTourStopAudio();
		if(mAudioAttachment == null)
		{
			this.setVisibility(View.GONE);
		}
		else
		{
			this.setVisibility(View.VISIBLE);
		
			//update corresponding data
			this.resetView();
			// The flag is not reset when a later stop has no audio; the view is hidden instead.
			mAudioDataSet = true;
		}
		
		//show transcripts button if there's a transcript
		int visibility = mHideTranscriptButton ? View.GONE : tourStop.hasAudioTranscript() ? View.VISIBLE : View.GONE;
		mTranscriptsButton.setVisibility(visibility);
		
	}
	
	public void hideTranscriptButton()
	{
		mHideTranscriptButton = true;
		mTranscriptsButton.setVisibility(View.GONE);
	}
	
	/**
	 * Set the media mixin that is controlling playback.
	 * 
	 * @param mixin The mixin.
	 */
	public void setMediaMixin(@NonNull MYTMediaMixin mixin)
	{
		mMediaMixin = mixin;
	}

	/**
	 * Return the seekbar used by the audio view
	 * @return the seekbar
	 */
	public @NonNull SeekBar getSeekBar()
	{
		return mSeekBar;
	}

	/**
	 * Sets the playing state
	 * @param isPlaying Indicates whether the view should be in playback mode or not
	 */
	public void setPlaying(boolean isPlaying)
	{
		//set correct drawable for state
		mPlayButton.setImageResource(isPlaying ? R.drawable.ic_audio_pause_new : R.drawable.ic_audio_play_new);
	}
	
	/**
	 * Updates the view based on the current playing position
	 */
	public void updateView(@Nullable Integer position)
	{
		
		// Requires setMediaMixin to have been called first, or this dereferences null.
		int totalTime = mMediaMixin.getMediaPlayer().getDuration();
		int currentTime = mMediaMixin.getMediaPlayer().getCurrentPosition();

		// A supplied position, such as one from the seek bar, overrides the player's current
		// position.
		if(position != null)
		{
			currentTime = position;
		}
		
		//get report the elapsed time
		String elapsedTime = formatTime(currentTime);
		mTimeElapsedTextView.setText(elapsedTime);
		
		//report the remaining time
		String remainingTime = "-" + formatTime(totalTime - currentTime);
		mTimeRemainingTextView.setText(remainingTime);
	}

	/**
	 * Reset the player control
	 */
	public void resetView()
	{
		if(mAudioAttachment != null)
		{
			// The attachment's stored duration is shown before the player has loaded the file.
			int dur = mAudioAttachment.getAudioDuration();
			String remainingTime = "-" + formatTime(dur);
			mTimeRemainingTextView.setText(remainingTime);
			String elapsedTime = "0:00";
			mTimeElapsedTextView.setText(elapsedTime);
			mSeekBar.setProgress(0);
			// The seek bar is disabled until playback begins.
			mSeekBar.setEnabled(false);
			mPlayButton.setImageResource(R.drawable.ic_audio_play_new);
		}
	}
	
	/**
	 * Set colors for the media player
	 */
	public void setColors()
	{
		//get colors
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		
		//set colors elements
		mParentContainer.setBackgroundDrawable(colorPalette.getAudioViewBackground());
		mTimeElapsedTextView.setTextColor(colorPalette.getForegroundColor());
		mTimeRemainingTextView.setTextColor(colorPalette.getForegroundColor());
		mPlayButton.setColorFilter(colorPalette.getForegroundColor());
		mTranscriptsButton.setColorFilter(colorPalette.getForegroundColor()); 
		mPlayButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
		mTranscriptsButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());

		//set progress bar color
		LayerDrawable seekBarLayer = ((LayerDrawable)mSeekBar.getProgressDrawable());		
		// Only the progress layer is tinted; the background layer keeps its original colour.
		Drawable scrubberDrawable = seekBarLayer.findDrawableByLayerId(android.R.id.progress);
		if(scrubberDrawable != null)
		{
			scrubberDrawable.setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
		}
		
		mSeekBar.getSeekBarThumb().setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);

	}

	@Override
	public @Nullable String getAudioFilePath()
	{
		return mTourStop.getFilePath(mAudioAttachment);
	}

	@Override
	public @Nullable MYTTourStopAttachment getAudioAttachment()
	{
		return mAudioAttachment;
	}

	@Override
	public @NonNull MYTTourStop getTourStop()
	{
		return mTourStop;
	}
	
//==============================================================================
// Static Methods
//==============================================================================

	/**
	 * Converts miliseconds to clock time
	 * @param duration The time in milliseconds
	 * @return A readable time in format [m:ss]
	 */
	private static String formatTime(int duration)
	{
		//convert to minutes and seconds
		long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
		// Seconds left after whole minutes; for 125000 ms this gives 2 minutes and 5 seconds.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
		
		// Single-digit seconds are padded by hand, so 125000 ms prints "2:05" rather than "2:5".
		if(seconds < 10)
		{
			return String.format("%d:0%d", minutes, seconds);
		}
		else
		{
			return String.format("%d:%d", minutes, seconds);
		}
	}

}
