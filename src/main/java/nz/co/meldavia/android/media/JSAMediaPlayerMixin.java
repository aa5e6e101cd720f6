/*
 * Wraps an Android MediaPlayer with load, play, pause and stop controls, optionally drives a
 * SeekBar, and sends "isPlaying" property-change events to registered listeners. While playing, a
 * ticker fires every 100 ticker units and moves the seek bar to the playback position on a 0 to
 * 1000 scale. A user drag becomes a seek, in milliseconds, only when the touch ends. The seek bar
 * stays disabled until load and is disabled and reset to zero on stop. Whether playback was
 * running when the touch began decides whether it restarts after the seek.
 */
package nz.co.meldavia.android.media;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import java.io.IOException;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;

public class JSAMediaPlayerMixin implements JSAICompositeEventListener<JSAPropertyChangeEvent> 
{
    // PROPERTIES
	private static final String PROPERTY_CHANGE_IS_PLAYING = "isPlaying";
	
	/**
	 * Fixed seek bar range, giving per-mille resolution; for example, 30000 ms into a 120000 ms
	 * track shows as 250.
	 */
	private static final int SEEK_BAR_MAX = 1000;
	/**
	 * Passed to JSATickerRunnable as its tick interval.
	 */
	private static final int SEEK_BAR_PROGRESS_UPDATE_INTERVAL = 100;
	
	/**
	 * Every isPlaying change goes through this composite, and the four registration methods
	 * delegate to it.
	 */
	protected JSACompositeEventListener<JSAPropertyChangeEvent> mListener = new JSACompositeEventListener<JSAPropertyChangeEvent>();
	
    /**
     * Built lazily by createPlayTickerIfRequired and shared by play, pause, stop and completion,
     * so all of them start or stop the same ticker.
     */
    protected JSATickerRunnable mPlayTicker;

	protected MediaPlayer mMediaPlayer;

    protected SeekBar mSeekBar;

    /**
     * When true, pressing the seek bar pauses playback until release.
     */
    protected boolean mPauseOnSeek;
    /**
     * Captured at touch start because pause-on-seek would otherwise make the player look stopped
     * by release time.
     */
    protected boolean mPlayingOnSeekBarInteractionStart;
    
    // CONSTRUCTION
    public JSAMediaPlayerMixin() {
    	super();
    	
    	mMediaPlayer = new MediaPlayer();
    	initialise();
    }
    
    public JSAMediaPlayerMixin(MediaPlayer mediaPlayer) {
    	super();
    	
    	if (mediaPlayer == null) {
    		throw new IllegalArgumentException("media player cannot be null");
    	}
    	
    	mMediaPlayer = mediaPlayer;
    	initialise();
    }
    
    public JSAMediaPlayerMixin(MediaPlayer mediaPlayer, SeekBar seekBar) {
    	super();
    	
    	if (mediaPlayer == null) {
    		throw new IllegalArgumentException("media player cannot be null");
    	}
    	
    	mMediaPlayer = mediaPlayer;
    	mSeekBar = seekBar;
    	initialise();
    }
    
    public JSAMediaPlayerMixin(SeekBar seekBar) {
    	super();
    	
    	mMediaPlayer = new MediaPlayer();
    	mSeekBar = seekBar;
    	initialise();
    }
    
    /**
     * Runs at the end of every constructor, after the fields are set. Progress changes are
     * ignored, so dragging only seeks when the touch is released.
     */
    protected void initialise() {
    	if (mSeekBar != null) {
    		mSeekBar.setEnabled(false);
    		
    		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				// DO NOTHING
    			}
    			
    			@Override
    			public void onStartTrackingTouch(SeekBar seekBar) {
    				seekBarStartTrackingTouchHandler();
    			}
    			
    			@Override
    			public void onStopTrackingTouch(SeekBar seekBar) {
    				seekBarStopTrackingTouchHandler();
    			}
    		});
    	}
    }

    // SEEK EVENT HANDLING
    protected void seekBarStartTrackingTouchHandler() {
    	// The playing state is captured before pausing, so with pause on seek set the stop handler
    	// still restarts playback that was running.
		mPlayingOnSeekBarInteractionStart = mMediaPlayer.isPlaying();
		
    	if (mPauseOnSeek) {
			pause();
		}
    }
    
    protected void seekBarStopTrackingTouchHandler() {
    	// The conversion is done in double to avoid int overflow of progress times duration; for
    	// example, progress 250 of max 1000 with duration 120000 gives seekTo(30000). With zero
    	// duration nothing is sought and playback is not resumed.
    	int duration = mMediaPlayer.getDuration();
		if (duration != 0) {
			// calculate the seek position from the seek bar percentage
			int position = (int) ((double) mSeekBar.getProgress() * duration / mSeekBar.getMax());

			// seek to position
			mMediaPlayer.seekTo(position);
			
			// re-commence playing after a seek if it was playing before
            if (!mMediaPlayer.isPlaying() && mPlayingOnSeekBarInteractionStart) {
                // Restarts only if playback was running at touch start and is not running now,
                // which covers the pause-on-seek case.
                play();
            }
		}
    }
    
    // MEDIA PLAYER
    // TODO: this method should be expandable to allow additional properties of the media player to be configured
    protected MediaPlayer createMediaPlayerIfRequired() {
    	// A new player is built only when the field is null; otherwise the existing one is reused.
    	if (mMediaPlayer != null) {
    		return mMediaPlayer;
    	}
    	
    	mMediaPlayer = new MediaPlayer();
    	return mMediaPlayer;
    }
    
    /**
     * The seek bar is enabled before loading, so it stays enabled even if the data source or
     * prepare throws.
     */
    public void load(String url) throws IllegalArgumentException, IllegalStateException, IOException {
    	if (mSeekBar != null) {
    		mSeekBar.setEnabled(true);
    	}
    	
		// reset returns the player to the idle state, so setDataSource is legal even after earlier
		// playback. prepare is synchronous and blocks until the media is ready.
		createMediaPlayerIfRequired().reset();
		mMediaPlayer.setDataSource(url);
		mMediaPlayer.prepare();
    }
    
    public void play(String url) throws IllegalArgumentException, IllegalStateException, IOException {
    	load(url);
    	play();
    }
    
    public void play() {
    	createMediaPlayerIfRequired().start();
    	// The completion listener is set again on every play call, replacing the previous one.
    	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onMediaCompletion();

			}
		});
    	createPlayTickerIfRequired().start();
    	mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, true));
    }
    
    public void pause() {
    	// Pausing when nothing plays, for example twice in a row, stops no ticker and fires no
    	// event.
    	if(createMediaPlayerIfRequired().isPlaying()) {
    		mMediaPlayer.pause();
    		createPlayTickerIfRequired().stop();
        	mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false));
    	}
    }
    
    public void stop() {
    	// Unlike pause, stop always stops the ticker and fires a false event, even if nothing was
    	// playing.
    	createMediaPlayerIfRequired().stop();
    	createPlayTickerIfRequired().stop();
    	mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false));
    	
    	if (mSeekBar != null) {
    		mSeekBar.setEnabled(false);
    		mSeekBar.setProgress(0);
    	}
    }
    
    public boolean isLooping() {
    	return createMediaPlayerIfRequired().isLooping();
    }
    
    public boolean isPlaying() {
    	return createMediaPlayerIfRequired().isPlaying();
    }
    
    public boolean getPauseOnSeek() {
    	return mPauseOnSeek;
    }
    
    public void setPauseOnSeek(boolean pause) {
    	mPauseOnSeek = pause;
    }
    
    // MEDIA EVENTS
    protected void onMediaCompletion() {
		createPlayTickerIfRequired().stop();
		mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false));

		// While the user is pressing the seek bar, completion leaves its position alone. Otherwise
		// the max is first reset to 1000, then progress returns to zero.
		if (mSeekBar != null && !mSeekBar.isPressed()) {
        	updateSeekBarProgress();
        	mSeekBar.setProgress(0);
        }
	}
    
    // PROGRESS UPDATER (PLAY TICKER)
    protected JSATickerRunnable createPlayTickerIfRequired() {
    	if (mPlayTicker != null) {
    		return mPlayTicker;
    	}
    	
    	mPlayTicker = new JSATickerRunnable(SEEK_BAR_PROGRESS_UPDATE_INTERVAL) {
			@Override
			public void tick() {
				playTickerTick();
			}
		};
		
		return mPlayTicker;
    }
    
    protected void playTickerTick() {
    	// Ticks that arrive while the player is not playing do nothing.
    	if (mMediaPlayer.isPlaying()) {
    		if (mSeekBar != null && !mSeekBar.isPressed()) {
        		updateSeekBarProgress();
        	}
    	}
    }
    
    protected void updateSeekBarProgress() {
    	if (mSeekBar != null) {
        	// update the progress bar
        	mSeekBar.setMax(SEEK_BAR_MAX);
        	
        	// Position over duration, scaled to the fixed max; for example, 45000 of 90000 ms
        	// rounds to 500.
        	int progress = (int) Math.round(((double) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration()) * SEEK_BAR_MAX);
        	mSeekBar.setProgress(progress);
        }
    }
    
    // GETTERS
    public MediaPlayer getMediaPlayer() {
    	return mMediaPlayer;
    }
    
    public SeekBar getSeekBar() {
    	return mSeekBar;
    }

	@Override
	public boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		// Each registration call returns false instead of failing if the composite is null.
		return mListener == null ? false : mListener.isListenerRegistered(listener);
	}

	@Override
	public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mListener == null ? false : mListener.registerListener(listener);
	}

	@Override
	public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weaklyReferenceListener) {
		return mListener == null ? false : mListener.registerListener(listener, weaklyReferenceListener);
	}

	@Override
	public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mListener == null ? false : mListener.unregisterListener(listener);
	}

}
