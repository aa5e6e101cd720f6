/*
 * Plays tour-stop audio through the inherited media player and keeps one bound audio view, its
 * seek bar, listeners and analytics in step with it. The attachment id of the loaded track, -1
 * when none, decides whether a press toggles that track or loads a new file, and whether the bound
 * view is driven by the ticker or left reset. playPausePressed starts, pauses and loads tracks.
 * playTickerTick then updates the seek bar and view, notifies tick listeners and reports
 * percentage checkpoints. A call-state listener is registered only while playing, so playback
 * pauses when a call rings and resumes when the phone goes idle. Audio-focus changes pause, duck
 * or release the player.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.media.JSAMediaPlayerMixin;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTMediaMixin extends JSAMediaPlayerMixin implements AudioManager.OnAudioFocusChangeListener
{
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Set when a call starts ringing and read when the phone returns to idle, so only audio that
	 * was playing before the call is resumed.
	 */
	private boolean mWasPlayingBeforeCall;

	/**
	 * Compared with the attachment id of a pressed track and of the bound view to decide whether
	 * they refer to the loaded audio.
	 */
	private long mCurrentlyPlayingAudio = -1;
	private MYTTourStopAudioView mAudioView;
	private MYTTourStop mTourStop;

	/**
	 * Checkpoint percentages already reported for the current track, so each is sent once; cleared
	 * on completion and before a new file is loaded.
	 */
	private ArrayList<Integer> mSentCheckPointEvents = new ArrayList<>();

	// callback listeners
	private final Set<TickListener> mTickListeners = new HashSet<>();
	private final Set<OnPlayListener> mOnPlayListeners = new HashSet<>();

	/**
	 * The phone listener is only created here and is registered later by listenForCallState; the
	 * partial wake lock keeps the CPU running while audio plays with the screen off.
	 */
	public MYTMediaMixin()
	{
		super();
		setupPhoneStateListener();
		mMediaPlayer.setWakeMode(MYTApplication.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MYTTourStop getTourStopPlaying()
	{
		return mTourStop;
	}

	@Override
	protected void playTickerTick()
	{
		// Ticks act only when the bound view shows the loaded attachment; a view showing another
		// attachment gets its seek bar disabled.
		if (mAudioView != null && mAudioView.getAudioAttachment() != null)
		{
			if (mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId())
			{
				if (mMediaPlayer.isPlaying())
				{
					if (mSeekBar != null && !mSeekBar.isPressed())
					{
						updateSeekBarProgress();
					}

					if (mSeekBar != null && mAudioView != null && !mSeekBar.isPressed()) // if user is actively seeking/dragging Slider, don't update view
					{
						mAudioView.updateView(null);
					}

					// Iterates over a copy, so a listener may add or remove listeners inside
					// onTick without breaking the loop.
					ArrayList<TickListener> tickListeners = new ArrayList<>(mTickListeners);
					for (TickListener tickListener : tickListeners)
						tickListener.onTick();

					sendGAEventCheckPoint(mMediaPlayer.getCurrentPosition());
				}
			}
			else
			{
				if (mSeekBar != null)
					mSeekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onMediaCompletion()
	{
		super.onMediaCompletion();
		// Reported in whole seconds, e.g. 125400 ms gives 125.
		int duration = getMediaPlayer().getDuration();
		long durationSeconds = convertMilliSecondsToSeconds(duration);
		// Must run before mTourStop is cleared below, because sendGAEvent dereferences the tour
		// stop.
		sendGAEvent("completed_audio", durationSeconds, mTourStop);
		mCurrentlyPlayingAudio = -1;
		mTourStop = null;
		mSentCheckPointEvents.clear();

		if (mAudioView != null)
			mAudioView.resetView();

		listenForCallState(false);
	}

	@Override
	public void stop()
	{
		super.stop();
		// A stopped player has to be loaded again, so the next press of this track plays it from
		// its file instead of starting the stopped player.
		mCurrentlyPlayingAudio = -1;
	}

	@Override
	protected void initialise()
	{
		if (mSeekBar != null)
		{
			mSeekBar.setEnabled(false);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						// show the position the user is dragging to
						int position = (int)((double)(getMediaPlayer().getDuration()*mSeekBar.getProgress())/mSeekBar.getMax());

						if (mAudioView != null)
							mAudioView.updateView(position);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					seekBarStartTrackingTouchHandler();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					seekBarStopTrackingTouchHandler();
				}
			});
		}
	}

	/**
	 * A null view is ignored and keeps the previous binding; otherwise the view's seek bar is
	 * adopted and initialise runs again to attach the seek listener before the play state is
	 * synced.
	 */
	public void setAudioView(@Nullable MYTTourStopAudioView audioView)
	{
		if (audioView != null)
		{
			mAudioView = audioView;
			mAudioView.setMediaMixin(this);
			mSeekBar = mAudioView.getSeekBar();

			initialise();

			if (mAudioView.getAudioAttachment() == null)
			{
				mAudioView.resetView();
				mAudioView.setPlaying(false);
			}
			else
			{
				// Shows the pause state only when the player is running and the view's attachment
				// is the loaded one.
				mAudioView.setPlaying(getMediaPlayer().isPlaying() && mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId());

				if (mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId())
				{
					updateSeekBarProgress();
					mAudioView.updateView(null);
					// Only the view showing the loaded track gets an enabled seek bar; initialise
					// disabled it above.
					mSeekBar.setEnabled(true);
				}
				else
				{
					mAudioView.resetView();
				}
			}
		}
	}

	/**
	 * Throws if the track has no attachment. With pauseIfPlaying false, pressing the track already
	 * playing returns early and changes nothing, not even the button.
	 */
	public void playPausePressed(@NonNull MYTTourStopAudioTrack track, boolean pauseIfPlaying)
	{
		if (track.getAudioAttachment() == null)
			throw new IllegalStateException("Should not be able to play a tour stop audio track if null");

		if (mCurrentlyPlayingAudio == track.getAudioAttachment().getAttachmentId())
		{
			// The current position, reported in seconds with the pause or resume event.
			int duration = getMediaPlayer().getCurrentPosition();
			long durationSeconds = convertMilliSecondsToSeconds(duration);

			if (mMediaPlayer.isPlaying())
			{
				if (pauseIfPlaying)
				{
					pause();
					sendGAEvent("pause_audio", durationSeconds, mTourStop);
				}
				else
				{
					return;
				}
			}
			else
			{
				play();
				sendGAEvent("start_audio", durationSeconds, mTourStop);

				ArrayList<OnPlayListener> listeners = new ArrayList<>(mOnPlayListeners);
				for (OnPlayListener listener : listeners)
					listener.onPlay();
			}

			// Keeps the call listener registered only while audio is actually running after the
			// toggle.
			listenForCallState(mMediaPlayer.isPlaying());
		}
		else
		{
			try
			{
				// Cleared before loading so the new track reports all of its checkpoints again.
				mSentCheckPointEvents.clear();
				play(track.getAudioFilePath());
				// Set only after play succeeds; on IOException the previous id and tour stop stay,
				// and the error is only printed.
				mCurrentlyPlayingAudio = track.getAudioAttachment().getAttachmentId();
				mTourStop = track.getTourStop();
				sendGAEvent("start_audio", 0, mTourStop);
				listenForCallState(true);

				ArrayList<OnPlayListener> listeners = new ArrayList<>(mOnPlayListeners);
				for (OnPlayListener listener : listeners)
					listener.onPlay();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		updateAudioViewPlayButton();
	}

	/**
	 * Touches the button only when the view shows the loaded track, so a view for another stop
	 * keeps its own state.
	 */
	private void updateAudioViewPlayButton()
	{
		if (mAudioView != null && mAudioView.getAudioAttachment() != null && mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId())
			mAudioView.setPlaying(getMediaPlayer().isPlaying());
	}

	/**
	 * Requests music-stream focus with this object as listener, so focus changes arrive at
	 * onAudioFocusChange.
	 */
	@SuppressWarnings("unused")
	private void requestAudioFocus()
	{
		// taking audio focus control of device
		AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			// focus regained: resume playback and restore volume
			case AudioManager.AUDIOFOCUS_GAIN:
				// Regaining focus restarts playback if it is not running, rebinds the view to
				// resync bar and button, and restores full volume after a duck.
				if (mMediaPlayer == null || !mMediaPlayer.isPlaying())
				{
					play();
				}

				setAudioView(mAudioView);
				mMediaPlayer.setVolume(1f, 1f);
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				if (mMediaPlayer.isPlaying())
				{
					// Permanent loss stops and releases the player and leaves mMediaPlayer null.
					mMediaPlayer.stop();
				}

				updateAudioViewPlayButton();
				mMediaPlayer.release();
				mMediaPlayer = null;

				break;

			// temporarily loss audio focus
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Transient loss only pauses, keeping the loaded track for later.
				if (mMediaPlayer.isPlaying())
				{
					mMediaPlayer.pause();
				}

				updateAudioViewPlayButton();
				break;

			// temporarily loss audio focus with choice to move audio to lower volume
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.setVolume(0.1f, 0.1f);

				break;
		}
	}

	private void setupPhoneStateListener()
	{
		mPhoneStateListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				if (state == TelephonyManager.CALL_STATE_RINGING)
				{
					if (MYTApplication.isDebugging())
					{
						JSALogUtil.i("CALL_STATE_RINGING", "MYT");
					}

					// Incoming call: Pause music
					mWasPlayingBeforeCall = mMediaPlayer.isPlaying();

					if (mMediaPlayer.isPlaying())
					{
						mMediaPlayer.pause();
					}

					updateAudioViewPlayButton();
				}
				else if (state == TelephonyManager.CALL_STATE_IDLE)
				{
					if (MYTApplication.isDebugging())
					{
						JSALogUtil.i("CALL_STATE_IDLE", "MYT");
					}

					// Not in call: Play music
					if (mWasPlayingBeforeCall)
					{
						play();
					}

					updateAudioViewPlayButton();
				}
				else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
				{
					if (MYTApplication.isDebugging())
					{
						JSALogUtil.i("CALL_STATE_OFFHOOK", "MYT");
					}

					// A call is dialing, active or on hold
				}

				super.onCallStateChanged(state, incomingNumber);
			}
		};

		// listenForCallState skips registration when this service lookup returns null.
		mTelephonyManager = (TelephonyManager) MYTApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private void listenForCallState(boolean value)
	{
		if (mTelephonyManager != null)
			// allows us to pause/resume the MediaPlayer whenever a phone call comes in or ends
			mTelephonyManager.listen(mPhoneStateListener, value ? PhoneStateListener.LISTEN_CALL_STATE : PhoneStateListener.LISTEN_NONE);
	}

	private void sendGAEvent(String action, long value, MYTTourStop tourStop)
	{
		String appId = MYTApplication.getContext().getString(R.string.app_id);
		final String event = "tour_media";
		final String action1 = action;
		// tourStop must be non-null; with app id x, tour group 12 and stop group 34 the label is
		// /app/x/tour/12/stop/34/media.
		final String label = String.format("/app/%s/tour/%s/stop/%s/media", appId, tourStop.getTourVersionGroupId(), tourStop.getVersionGroupId());
		MYTGoogleAnalyticsUtil.sendEvent(event, action1, label, value);
	}

	private void sendGAEventCheckPoint(int millis)
	{
		// Truncated to a whole percent, e.g. 45300 of 90000 ms gives 50.33 and then 50, so a
		// checkpoint fires only if some tick lands within that percent.
		double percentageD = (((double) millis / (double) mMediaPlayer.getDuration()) * 100);
		int percentage = (int) percentageD;

		boolean contains = false;

		for (int checkpoint : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS)
			if (checkpoint == percentage)
			{
				contains = true;
				break;
			}

		if (contains && !mSentCheckPointEvents.contains(Integer.valueOf(percentage)))
		{
			mSentCheckPointEvents.add(Integer.valueOf(percentage));
			String action = String.format("audio_complete_%d", Integer.valueOf(percentage));
			sendGAEvent(action, percentage, mTourStop);
		}
	}

	/**
	 * Truncates, e.g. 1999 ms gives 1 second.
	 */
	private long convertMilliSecondsToSeconds(long timeInMS)
	{
		return TimeUnit.MILLISECONDS.toSeconds(timeInMS);
	}

	/**
	 *
	 * Interfaces and event listeners
	 *
	 */
	public interface TickListener
	{
		void onTick();
	}

	/**
	 * Backed by a HashSet, so adding the same listener twice registers it once.
	 */
	public void addTickListener(@NonNull TickListener listener)
	{
		mTickListeners.add(listener);
	}

	public void removeTickListener(@NonNull TickListener listener)
	{
		mTickListeners.remove(listener);
	}

	public interface OnPlayListener
	{
		void onPlay();
	}

	/**
	 * Also a set, so duplicates are ignored; listeners run after playback starts or resumes.
	 */
	public void addOnPlayListener(@NonNull OnPlayListener listener)
	{
		mOnPlayListeners.add(listener);
	}

	public void removeOnPlayListener(@NonNull OnPlayListener listener)
	{
		mOnPlayListeners.remove(listener);
	}
}
