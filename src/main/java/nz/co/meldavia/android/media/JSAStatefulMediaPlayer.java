/*
 * Wraps the platform MediaPlayer so that each operation first checks a tracked State and is
 * quietly skipped, or returns 0 or false, when that state does not allow it, instead of reaching
 * the native player. Public calls take the instance monitor, consult a can* predicate, then call a
 * performAction* helper that invokes the superclass, logs and rethrows any IllegalStateException,
 * and moves mState forward through setState. The platform's completion, error, prepared,
 * buffering-update and info callbacks go to private inner listeners. These update the same state
 * and buffering fields before forwarding to user listeners stored by the overridden setters.
 * State-change and buffering-reset notifications are delivered through a Handler bound to the
 * constructing thread's looper, or to the main looper when that thread has none.
 */
package nz.co.meldavia.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAStatefulMediaPlayer extends MediaPlayer
{
    private static final boolean DEBUG = false;

    /**
     * Starts at IDLE, like a freshly constructed platform player; only setState writes it, and
     * only while holding the instance monitor.
     */
    private State mState = State.IDLE;

    public enum State
    {
        // idle and not avaliable for actions that require a data source to be set
        IDLE,
        // initialized - data source is set but prepare has not been called
        INITIALIZED,
        // preparing - prepareAsync has been called but prepared has not been called
        PREPARING,
        // prepared - data source is set and prepared has been called but start has not been called
        PREPARED,
        // started - media is playing
        STARTED,
        // paused - this means that the media was playing, and is paused, this is different from stopped
        PAUSED,
        // stopped - this means that the media has been stopped
        STOPPED,
        // playback complete, this means that the media playback is complete
        PLAYBACK_COMPLETED,
        // end - means that release has been called
        END,
        // in an error state
        ERROR;

        /**
         * Identity comparison is enough here because each enum constant is a single instance.
         */
        public boolean isIdle()
        {
            return this == IDLE;
        }

        public boolean isInitialized()
        {
            return this == INITIALIZED;
        }

        public boolean isPreparing()
        {
            return this == PREPARING;
        }

        public boolean isPrepared()
        {
            return this == PREPARED;
        }

        public boolean isStarted()
        {
            return this == STARTED;
        }

        public boolean isPaused()
        {
            return this == PAUSED;
        }

        public boolean isStopped()
        {
            return this == STOPPED;
        }

        public boolean isPlaybackCompleted()
        {
            return this == PLAYBACK_COMPLETED;
        }

        public boolean isEnd()
        {
            return this == END;
        }

        public boolean isError()
        {
            return this == ERROR;
        }
    }

    public enum DataSourceOrigin
    {
        // data source set through setDataSource(Context context, Uri uri)
        // or
        // data source set through setDataSource(Context context, Uri uri, Map<String, String> headers)
        URI,
        // data source set through setDataSource(FileDescriptor fd)
        // or
        // data source set through setDataSource(FileDescriptor fd, long offset, long length)
        FILE_DESCRIPTOR,
        // data source set through setDataSource(String path)
        STRING
    }

    /**
     * User listeners are kept in fields rather than registered on the superclass, whose slots hold
     * the internal listeners installed by the constructor; every use copies the field into a local
     * first, so a listener cleared between the null check and the call is not invoked as null.
     */
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnStateChangeListener mOnStateChangeListener;
    /**
     * Null until a setDataSource overload succeeds, and set back to null by reset and release.
     */
    private DataSourceOrigin mDataSourceOrigin;
    /**
     * Recorded only after super.setNextMediaPlayer returns without throwing, so it reflects the
     * last player the platform accepted.
     */
    private MediaPlayer mNextMediaPlayer;
    /**
     * Holds the state the player was in when the platform reported an error; cleared after a user
     * error listener returns, and left set when no such listener exists.
     */
    private State mPriorToErrorState;

    // default notify percentage is every percentage
    private static final int DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT = 1;
    /**
     * Used as a divisor for buffer percentages, so it must be at least 1; with the default of 1
     * every change in percent is forwarded.
     */
    private int mOnBufferingUpdateNotifyPercent = DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT;

    /**
     * Last percent reported by the platform, whether or not it was forwarded; stop, reset and
     * release set it back to 0.
     */
    private int mBufferPercent;
    private OnBufferingChangeListener mOnBufferingChangeListener;
    /**
     * True between a buffering-start and buffering-end info event; start, pause, stop, reset and
     * release also clear it and announce false.
     */
    private boolean mBuffering;
    /**
     * Opaque value supplied to prepareAsync(Object) and handed back by getOnPreparedData; nothing
     * in this class reads or clears it otherwise.
     */
    private Object mOnPreparedData;
    /**
     * Fixed at construction, so every posted notification runs on the looper chosen then, whatever
     * thread later drives the player.
     */
    private final Handler mCallbackHandler;

    /**
     * Receives the previous and new state of one transition; each call is posted to the callback
     * handler, so it runs after the thread that changed the state has left the monitor.
     */
    public interface OnStateChangeListener
    {
        void onStateChange(final JSAStatefulMediaPlayer mediaPlayer, final State oldState, final State newState);
    }

    /**
     * Told true when buffering starts and false when it ends or is cleared by a playback control
     * call.
     */
    public interface OnBufferingChangeListener
    {
        void onBufferingChange(final MediaPlayer mp, final boolean buffering);
    }

    /**
     * State changes are not logged unless the other constructor is given true.
     */
    public JSAStatefulMediaPlayer()
    {
        this(false);
    }

    public JSAStatefulMediaPlayer(final boolean logStateChange)
    {
        // The listeners go to the superclass directly because the overridden setters below only
        // store user listeners and never reach the platform.
        super.setOnErrorListener(new InternalOnErrorListener());
        super.setOnCompletionListener(new InternalOnCompletionListener());
        super.setOnPreparedListener(new InternalOnPreparedListener());
        super.setOnBufferingUpdateListener(new InternalOnBufferingUpdateListener());
        super.setOnInfoListener(new InternalOnInfoListener());

        // Assigned before logState runs so the initial IDLE state is logged when logging was
        // requested.
        mLogStateChange = logStateChange;
        if (mLogStateChange) {
            logState();
        }

        // A thread without a looper, such as a plain worker thread, cannot host a Handler, so the
        // main looper takes its place.
        if (Looper.myLooper() != null) {
            mCallbackHandler = new Handler(Looper.myLooper());
        } else {
            mCallbackHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Creates and initializes an instance of this object in the handler's thread
     * blocks until it completes
     *
     * Note: the callback handler of the instance uses the looper of the thread
     * it is created on, falling back to the main looper.
     *
     * @param handler         handler to use to run this in.
     * @param logStateChanges true to log state changes.
     * @return the instance
     */
    public static JSAStatefulMediaPlayer create(
        @NonNull final Handler handler, final boolean logStateChanges)
    {
        // A one-element array lets the anonymous runnable hand the new instance back to this
        // method's final local.
        final JSAStatefulMediaPlayer[] result = new JSAStatefulMediaPlayer[1];
        final JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();
        lock.lock();

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                result[0] = new JSAStatefulMediaPlayer(logStateChanges);
                lock.unlock();
            }
        };

        // On the handler's own thread the runnable runs inline; posting it and then waiting would
        // block the very looper that has to run the post.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
        // The runnable calls unlock only after assigning result[0], so the read that follows sees
        // the constructed instance.
        lock.waitOnLock();

        return result[0];
    }

    public State getState()
    {
        return mState;
    }

    private void setState(@NonNull final State state)
    {

        // Kept as a runtime check because @NonNull is only an annotation and does not stop a null
        // argument.
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }

        // if there is no state change, just return.
        synchronized (this) {
            // Setting the current state again is ignored, so for example pausing while already
            // PAUSED produces no listener call.
            if (state == mState) {
                return;
            }

            final State oldState = mState;
            mState = state;
            // Runs after mState is updated, so the log line shows the new state.
            logState();

            // always run through the callback thread
            runOnCallbackHandler(new Runnable()
            {
                @Override
                public void run()
                {
                    // Read when the post runs, not when the state changed, so a listener installed
                    // in between still receives the transition.
                    final OnStateChangeListener listener = mOnStateChangeListener;
                    if (listener != null) {
                        listener.onStateChange(
                            JSAStatefulMediaPlayer.this, oldState, state);
                    }
                }
            });
        }
    }

    public DataSourceOrigin getDataSourceOrigin()
    {
        return mDataSourceOrigin;
    }

    /**
     * Protected, so subclasses can set it; assigning the current value returns early without any
     * effect.
     */
    protected void setDataSourceOrigin(final DataSourceOrigin dataSourceOrigin)
    {
        // if there is no data source origin change, just return.
        synchronized (this) {
            if (dataSourceOrigin == mDataSourceOrigin) {
                return;
            }
            mDataSourceOrigin = dataSourceOrigin;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void attachAuxEffect(int effectId)
    {
        // Skipped without error in IDLE, PREPARING, ERROR and END; in any other state the effect
        // id goes to the platform.
        synchronized (this) {
            // this does not cause a state change
            if (canAttachAuxEffect()) {
                try {
                    super.attachAuxEffect(effectId);
                } catch (IllegalStateException e) {
                    JSALogUtil.e("error calling attachAuxEffect in state: " + mState);
                    throw e;
                }
            }
        }
    }

    @Override
    public int getCurrentPosition()
    {
        synchronized (this) {
            // Returns 0 in IDLE, PREPARING, ERROR and END instead of asking the platform, so a 0
            // can mean either position zero or a disallowed state.
            return canGetCurrentPosition()
                   ? performActionGetCurrentPosition() : 0;
        }
    }

    /**
        This must be called after checking for canGetCurrentPosition()
     */
    private int performActionGetCurrentPosition()
    {
        // The platform rejected the call despite the state check; the state is logged for
        // diagnosis and the exception is rethrown, leaving mState unchanged.
        try {
            return super.getCurrentPosition();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling getCurrentPosition in state: " + mState);
            throw e;
        }
    }

    @Override
    public int getDuration()
    {
        synchronized (this) {
            // Returns 0 outside PREPARED, STARTED, STOPPED, PAUSED and PLAYBACK_COMPLETED, which
            // includes INITIALIZED, where the current position is still queried.
            return canGetDuration() ? performActionGetDuration() : 0;
        }
    }

    /**
        This must be called after checking for canGetDuration()
     */
    private int performActionGetDuration()
    {
        try {
            return super.getDuration();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling getDuration in state: " + mState);
            throw e;
        }
    }

    @Override
    public int getVideoHeight()
    {
        synchronized (this) {
            // Width and height share the same predicate, so both read 0 together in IDLE,
            // INITIALIZED, PREPARING, ERROR and END.
            return canGetVideoSize() ? performActionGetVideoHeight() : 0;
        }
    }

    /**
        This must be called after checking for canGetVideoSize()
     */
    private int performActionGetVideoHeight()
    {
        try {
            return super.getVideoHeight();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling getVideoHeight in state: " + mState);
            throw e;
        }
    }

    @Override
    public int getVideoWidth()
    {
        synchronized (this) {
            return canGetVideoSize() ? performActionGetVideoWidth() : 0;
        }
    }

    /**
        this must be called after checking for canGetVideoSize()
     */
    private int performActionGetVideoWidth()
    {
        try {
            return super.getVideoWidth();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling getVideoWidth in state: " + mState);
            throw e;
        }
    }

    @Override
    public boolean isPlaying()
    {
        synchronized (this) {
            // Only IDLE, ERROR and END short-circuit to false; every other state, including
            // INITIALIZED and PREPARING, asks the platform.
            return mState == State.IDLE || mState == State.ERROR || mState == State.END
                   ? false : performActionIsPlaying();
        }
    }

    /**
        this must be called after checking for illegal states
     */
    private boolean performActionIsPlaying()
    {
        try {
            return super.isPlaying();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling isPlaying in state: " + mState);
            throw e;
        }
    }

    @Override
    public void pause()
    throws IllegalStateException
    {
        synchronized (this) {
            // Allowed only from STARTED or PAUSED; pausing while PAUSED calls the platform again,
            // but setState sees no change and notifies nothing.
            if (!canPause()) {
                return;
            }
            performActionPause();
        }

        // Runs after the monitor is released, so when the caller is on the callback looper and
        // holds no outer lock, the buffering listener is told false inline.
        internalResetBuffering();
    }

    /**
        this must be called after checking for canPause()
     */
    private void performActionPause()
    {
        try {
            super.pause();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling pause in state: " + mState);
            throw e;
        }
        // The state changes only after the platform call succeeds; when it throws, mState stays as
        // it was.
        setState(State.PAUSED);
    }

    @Override
    public void prepare()
    throws IOException, IllegalStateException
    {
        synchronized (this) {
            // Synchronous prepare from INITIALIZED or STOPPED; the monitor is held throughout, so
            // every other synchronized call on this player waits until it returns.
            if (canPrepare()) {
                performActionPrepare();
            }
        }
    }

    /**
        this must be called after checking for canPrepare()
     */
    private void performActionPrepare()
    throws IOException, IllegalStateException
    {
        try {
            // An IOException is neither logged nor caught here; it propagates with the state left
            // unchanged.
            super.prepare();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling prepare in state: " + mState);
            throw e;
        }
        // Jumps straight to PREPARED without PREPARING, so InternalOnPreparedListener ignores any
        // prepared callback and the user prepared listener is not called on this path.
        setState(State.PREPARED);
    }

    public void prepareAsync(final Object onPreparedData)
    {
        // Stored before the state check, so it replaces earlier data even when prepareAsync is
        // then skipped.
        mOnPreparedData = onPreparedData;
        prepareAsync();
    }

    @Override
    public void prepareAsync()
    throws IllegalStateException
    {
        synchronized (this) {
            // Asynchronous prepare starts only from INITIALIZED or STOPPED; in any other state the
            // call returns with nothing started.
            if (canPrepare()) {
                performActionPrepareAsync();
            }
        }
    }

    /**
        this must be called after checking for canPrepare()
     */
    private void performActionPrepareAsync()
    {
        try {
            super.prepareAsync();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling prepareAsync in state: " + mState);
            throw e;
        }
        // The player stays PREPARING until the platform's prepared callback reaches
        // InternalOnPreparedListener, which moves it to PREPARED.
        setState(State.PREPARING);
    }

    @Override
    public void release()
    {
        synchronized (this) {
            // Release is accepted from every state except END, including ERROR; a second release
            // returns here without touching the platform.
            if (mState == State.END) {
                return;
            }
            performActionRelease();
        }

        // Both resets run after the monitor is released; listeners hear buffering false and a
        // percent of 0 only if those values were not already cleared.
        internalResetBuffering();
        internalResetBufferPercent();
    }

    /**
        this must be called after checking that we are not in the END state
     */
    private void performActionRelease()
    {
        try {
            super.release();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling release in state: " + mState);
            throw e;
        }
        // END is terminal: every can* predicate is false for it, and isPlaying returns false
        // without asking the platform.
        setState(State.END);
        setDataSourceOrigin(null);
    }

    @Override
    public void reset()
    {
        synchronized (this) {
            // After release the player cannot be reset, so END is left as it is.
            if (mState == State.END) {
                return;
            }
            performActionReset();
        }

        internalResetBuffering();
        internalResetBufferPercent();
    }

    private void performActionReset()
    {
        try {
            super.reset();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling reset in state: " + mState);
            throw e;
        }
        // Back to IDLE with no origin, which is the only state in which the setDataSource
        // overloads are accepted again.
        setState(State.IDLE);
        setDataSourceOrigin(null);
    }

    @Override
    public void seekTo(final int msec)
    throws IllegalStateException
    {

        synchronized (this) {
            // this does not cause a state change
            if (canSeekTo()) {
                performActionSeekTo(msec);
            }
        }
    }

    /**
        this must be called after checking for canSeekTo()
     */
    private void performActionSeekTo(final int msec)
    {
        try {
            super.seekTo(msec);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling seekTo in state: " + mState);
            throw e;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void setAudioSessionId(final int sessionId)
    throws IllegalArgumentException, IllegalStateException
    {
        synchronized (this) {
            // The session id can be set only in IDLE, before any data source; later calls are
            // dropped.
            if (canSetAudioSessionId()) {
                performActionSetAudioSessionId(sessionId);
            }
        }
    }

    /**
        this must be called after checking for canSetAudioSessionId()
     */
    private void performActionSetAudioSessionId(final int sessionId)
    {
        try {
            super.setAudioSessionId(sessionId);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setAudioSessionId in state: " + mState);
            throw e;
        }
    }

    @Override
    public void setAudioStreamType(int streamType)
    {
        synchronized (this) {
            // Accepted in every state except ERROR and END.
            if (canSetAudioStreamType()) {
                performActionSetAudioStreamType(streamType);
            }
        }
    }

    /**
        this must be called after checking for canSetAudioStreamType()
     */
    private void performActionSetAudioStreamType(final int streamType)
    {
        try {
            super.setAudioStreamType(streamType);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setAudioStreamType in state: " + mState);
            throw e;
        }
    }


    @Override
    public void setDataSource(final Context context, final Uri uri)
    throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
    {
        synchronized (this) {
            // Accepted only in IDLE; in any other state the call is dropped, leaving state and
            // origin unchanged, so switching sources needs reset first.
            if (mState == State.IDLE) {
                performActionSetDataSourceContextUri(context, uri);
            }
        }
    }

    /**
        if we are in the IDLE state
     */
    private void performActionSetDataSourceContextUri(final Context context, final Uri uri)
    throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
    {
        // Only IllegalStateException is logged; IOException, IllegalArgumentException and
        // SecurityException propagate unlogged with the player still IDLE.
        try {
            super.setDataSource(context, uri);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: " + uri);
            throw e;
        }
        // Both Uri overloads record URI as the origin; it is set after the state change, under the
        // monitor the caller already holds.
        setState(State.INITIALIZED);
        setDataSourceOrigin(DataSourceOrigin.URI);
    }


    @Override
    @SuppressLint("NewApi")
    public void setDataSource(
        final Context context, final Uri uri, final Map<String, String> headers)
    throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
    {

        synchronized (this) {
            if (mState == State.IDLE) {
                // Headers are passed through unchanged; the same IDLE-only rule as the
                // two-argument overload applies.
                performActionSetDataSourceContextUriMap(context, uri, headers);
            }
        }
    }

    /**
        if we are in the IDLE state
     */
    private void performActionSetDataSourceContextUriMap(
        final Context context, final Uri uri, final Map<String, String> headers)
    throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
    {
        try {
            super.setDataSource(context, uri, headers);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: " + uri);
            throw e;
        }
        setState(State.INITIALIZED);
        setDataSourceOrigin(DataSourceOrigin.URI);
    }

    @Override
    public void setDataSource(final FileDescriptor fd)
    throws IOException, IllegalArgumentException, IllegalStateException
    {
        synchronized (this) {
            if (mState == State.IDLE) {
                // Same IDLE-only rule; the origin becomes FILE_DESCRIPTOR only once the platform
                // accepts the descriptor.
                performActionSetDataSourceFd(fd);
            }
        }
    }

    /**
        if we are in the IDLE state
     */
    private void performActionSetDataSourceFd(final FileDescriptor fd)
    throws IOException, IllegalArgumentException, IllegalStateException
    {
        try {
            super.setDataSource(fd);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setDataSource in state: "
                         + mState + " with file descriptor: " + fd);
            throw e;
        }
        setState(State.INITIALIZED);
        setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
    }

    @Override
    public void setDataSource(final FileDescriptor fd, final long offset, final long length)
    throws IOException, IllegalArgumentException, IllegalStateException
    {

        synchronized (this) {
            // Offset and length go to the platform unchecked; any rejection surfaces as an
            // exception from the superclass.
            if (mState == State.IDLE) {
                performActionSetDataSourceFdOffsetLength(fd, offset, length);
            }
        }
    }

    /**
        this must be called after checking for we are in the IDLE state
     */
    private void performActionSetDataSourceFdOffsetLength(
        final FileDescriptor fd, final long offset, final long length)
    throws IOException, IllegalArgumentException, IllegalStateException
    {
        try {
            super.setDataSource(fd, offset, length);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setDataSource in state: "
                         + mState + " with file descriptor: " + fd);
            throw e;
        }
        setState(State.INITIALIZED);
        setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);

    }

    @Override
    public void setDataSource(final String path)
    throws IOException, IllegalArgumentException, IllegalStateException
    {
        synchronized (this) {
            if (mState == State.IDLE) {
                // Same IDLE-only rule, recording STRING as the origin after success.
                performActionSetDataSourcePath(path);
            }
        }
    }

    private void performActionSetDataSourcePath(final String path)
    throws IOException, IllegalArgumentException, IllegalStateException
    {
        try {
            super.setDataSource(path);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setDataSource in state: " + mState + " with path: " + path);
            throw e;
        }
        setState(State.INITIALIZED);
        setDataSourceOrigin(DataSourceOrigin.STRING);
    }

    @Override
    public void setLooping(final boolean looping)
    {
        synchronized (this) {
            // Looping can be set in any state except ERROR and END, including IDLE before a data
            // source exists.
            if (canSetLooping()) {
                performActionSetLooping(looping);
            }
        }
    }

    /**
        this must be called after checking for canSetLooping()
     */
    private void performActionSetLooping(final boolean looping)
    {
        try {
            super.setLooping(looping);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setLooping in state: " + mState);
            throw e;
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener)
    {
        // Only stores the listener; the platform slot keeps the internal listener, so passing null
        // stops forwarding but not state tracking.
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener)
    {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }

    @Override
    public void setVolume(final float leftVolume, final float rightVolume)
    {
        synchronized (this) {
            // Volume follows the same ERROR/END exclusion as looping and stream type.
            if (canSetVolume()) {
                performActionSetVolume(leftVolume, rightVolume);
            }
        }
    }

    /**
        this must be called after checking for canSetVolume()
     */
    private void performActionSetVolume(final float leftVolume, final float rightVolume)
    {
        try {
            super.setVolume(leftVolume, rightVolume);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setVolume in state: " + mState);
            throw e;
        }
    }

    public void startOnUiThread()
    {
        // Hands start to the UI thread and returns at once, so the state may still be unchanged
        // when this method returns.
        JSAThreadUtil.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                start();
            }
        });
    }

    @Override
    public void start()
    throws IllegalStateException
    {
        synchronized (this) {
            // Start is accepted from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED; from
            // STOPPED it is dropped until prepare succeeds again.
            final boolean canStart = canStart();
            if (!canStart) {
                return;
            }
            performActionStart();
        }

        // Starting clears any buffering flag, so a buffering-start that never received its
        // matching end does not linger.
        internalResetBuffering();
    }

    /**
        this must be called after checking for canStart()
     */
    private void performActionStart()
    {
        try {
            super.start();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling start in state: " + mState);
            throw e;
        }
        setState(State.STARTED);
    }


    @Override
    public void stop()
    throws IllegalStateException
    {
        synchronized (this) {
            // Stop is accepted from STOPPED as well; in IDLE, INITIALIZED, PREPARING, ERROR and
            // END it returns before any buffering reset.
            if (canStop()) {
                performActionStop();
            } else {
                return;
            }
        }

        internalResetBuffering();
        // Unlike pause, stop also clears the buffer percent, and the buffering-update listener is
        // told 0.
        internalResetBufferPercent();
    }

    /**
        this must called after checking for canStop()
     */
    private void performActionStop()
    {
        try {
            super.stop();
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling stop in state: " + mState);
            throw e;
        }
        // From STOPPED the player needs prepare or prepareAsync before start is accepted again.
        setState(State.STOPPED);
    }

    protected MediaPlayer getNextMediaPlayer()
    {
        return mNextMediaPlayer;
    }

    @Override
    @SuppressLint("NewApi")
    public void setNextMediaPlayer(final MediaPlayer mediaPlayer)
    {
        synchronized (this) {
            // Accepted in every state except IDLE and END, ERROR included.
            if (canSetNextMediaPlayer()) {
                performActionSetNextMediaPlayer(mediaPlayer);
                mNextMediaPlayer = mediaPlayer;
            }
        }
    }

    /**
        this must be called after checking for canSetNextMediaPlayer()
     */
    private void performActionSetNextMediaPlayer(final MediaPlayer mediaPlayer)
    {
        try {
            super.setNextMediaPlayer(mediaPlayer);
        } catch (IllegalStateException e) {
            JSALogUtil.e("error calling setNextMediaPlayer in state: " + mState);
            throw e;
        }
    }

    public State getPriorToErrorState()
    {
        // Readable from within a user onError callback; after that listener returns it is null.
        return mPriorToErrorState;
    }

    private void setPriorToErrorState(final State state)
    {
        mPriorToErrorState = state;
    }

    public int getOnBufferingUpdateNotifyPercent()
    {
        return mOnBufferingUpdateNotifyPercent;
    }

    /**
     * Sets the percentage to notify for update to the buffer
     * @param percent   the percent of update required noticed as a number from 1 to 100
     */
    public void setOnBufferingUpdateNotifyPercent(final int percent)
    {
        // Becomes the divisor for both the old and the new percent, so values below 1 do not fit;
        // a value of 10 forwards updates only when the tens digit of the percent changes.
        mOnBufferingUpdateNotifyPercent = percent;
    }

    public boolean isBuffering()
    {
        // Read without taking the monitor, unlike the is* state checks.
        return mBuffering;
    }

    public int getBufferPercent()
    {
        return mBufferPercent;
    }

    /**
     * Convenience method to determine if the mediaplayer is in a particular state.
     */

    public synchronized boolean isIdle()
    {
        // These checks take the monitor, so they wait while another thread is inside a
        // synchronized call such as a synchronous prepare.
        return mState == State.IDLE;
    }

    public synchronized boolean isInitialized()
    {
        return mState == State.INITIALIZED;
    }

    public synchronized boolean isPreparing()
    {
        return mState == State.PREPARING;
    }

    public synchronized boolean isPrepared()
    {
        return mState == State.PREPARED;
    }

    public synchronized boolean isStarted()
    {
        return mState == State.STARTED;
    }

    public synchronized boolean isPaused()
    {
        return mState == State.PAUSED;
    }

    public synchronized boolean isStopped()
    {
        return mState == State.STOPPED;
    }

    public synchronized boolean isPlaybackCompleted()
    {
        return mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean isEnd()
    {
        return mState == State.END;
    }

    public synchronized boolean isError()
    {
        return mState == State.ERROR;
    }

    /**
     * Convenience methods to determine if the mediaplayer can perform particular actions.
     */

    public synchronized boolean canAttachAuxEffect()
    {
        // Aux effects and current position share this rule: allowed in INITIALIZED, PREPARED,
        // STARTED, PAUSED, STOPPED and PLAYBACK_COMPLETED.
        return !(mState == State.IDLE
                 || mState == State.PREPARING
                 || mState == State.ERROR
                 || mState == State.END);
    }

    public synchronized boolean canGetCurrentPosition()
    {
        return !(mState == State.IDLE
                 || mState == State.PREPARING
                 || mState == State.ERROR
                 || mState == State.END);
    }

    public synchronized boolean canGetDuration()
    {
        // Narrower than canGetCurrentPosition: INITIALIZED is excluded here.
        return mState == State.PREPARED
               || mState == State.STARTED
               || mState == State.STOPPED
               || mState == State.PAUSED
               || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canGetVideoSize()
    {
        return mState == State.PREPARED
               || mState == State.STARTED
               || mState == State.STOPPED
               || mState == State.PAUSED
               || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canSetLooping()
    {
        return !(mState == State.ERROR || mState == State.END);
    }

    public synchronized boolean canPause()
    {
        // Includes PAUSED, so pausing twice is passed to the platform rather than skipped.
        return mState == State.STARTED || mState == State.PAUSED;
    }

    public synchronized boolean canPrepare()
    {
        // STOPPED is included because a stopped player has to be prepared again before it can
        // start.
        return mState == State.INITIALIZED || mState == State.STOPPED;
    }

    public synchronized boolean canSeekTo()
    {
        return mState == State.PREPARED
               || mState == State.STARTED
               || mState == State.PAUSED
               || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canSetAudioSessionId()
    {
        return mState == State.IDLE;
    }

    public synchronized boolean canSetAudioStreamType()
    {
        return !(mState == State.ERROR || mState == State.END);
    }

    public synchronized boolean canSetVolume()
    {
        return !(mState == State.ERROR || mState == State.END);
    }

    public synchronized boolean canStart()
    {
        // Includes STARTED, so calling start while already playing is passed through; setState
        // then reports no change.
        return mState == State.PREPARED
               || mState == State.STARTED
               || mState == State.PAUSED
               || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canStop()
    {
        // The widest playback rule: every state in which the player has been prepared at least
        // once and is not in ERROR or END.
        return mState == State.PREPARED
               || mState == State.STARTED
               || mState == State.STOPPED
               || mState == State.PAUSED
               || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canSetNextMediaPlayer()
    {
        // Allows INITIALIZED, PREPARING and ERROR, unlike most other predicates.
        return !(mState == State.IDLE || mState == State.END);
    }

    // logging

    private boolean mLogStateChange;

    public boolean getLogStateChange()
    {
        // Also gates logError and logInfo, not only state logging.
        return mLogStateChange;
    }

    public void setLogStateChange(final boolean logStateChange)
    {
        mLogStateChange = logStateChange;
    }

    protected void logState()
    {
        if (mLogStateChange) {
            // The identity hash tells instances apart even if toString is overridden.
            JSALogUtil.v(this + " "
                         + mState.toString() + " - "
                         + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
        }
    }

    protected void logError(final int what, final int extra)
    {
        if (mLogStateChange) {
            // Called only after a user error listener has handled the error, so errors with no
            // listener are not logged here.
            JSALogUtil.v(this + " error " + what + " " + extra + " - "
                         + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
        }
    }

    protected void logInfo(final String info)
    {
        if (mLogStateChange) {
            JSALogUtil.v(this + " " + info + " - "
                         + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
        }
    }

    public void setOnStateChangeListener(final OnStateChangeListener listener)
    {
        // Takes effect for transitions whose posted notification has not yet run, since the field
        // is read when the post executes.
        mOnStateChangeListener = listener;
    }

    public void setOnBufferingChangeListener(final OnBufferingChangeListener listener)
    {
        mOnBufferingChangeListener = listener;
    }

    private class InternalOnInfoListener implements OnInfoListener
    {
        @Override
        public boolean onInfo(final MediaPlayer mp, final int what, final int extra)
        {
            // check for the buffering condition:
            final boolean callBufferListener;
            final boolean newBufferState;
            synchronized (JSAStatefulMediaPlayer.this) {
                // A repeated buffering-start keeps mBuffering true and does not notify again,
                // because the listener is called only on a real change.
                if (what == MEDIA_INFO_BUFFERING_START) {
                    callBufferListener = !mBuffering;
                    mBuffering = true;
                    newBufferState = true;
                } else if (what == MEDIA_INFO_BUFFERING_END) {
                    callBufferListener = mBuffering;
                    mBuffering = false;
                    newBufferState = false;
                } else {
                    // Any other info code leaves mBuffering untouched and reports no buffering
                    // change.
                    callBufferListener = false;
                    newBufferState = false;
                }
            }

            // call any buffer listener
            final OnBufferingChangeListener listener = mOnBufferingChangeListener;
            // Called directly on the platform's callback thread, not through the callback handler,
            // after the monitor is released.
            if (callBufferListener && listener != null) {
                listener.onBufferingChange(JSAStatefulMediaPlayer.this, newBufferState);
            }

            // call any info listener
            final OnInfoListener infoListener = mOnInfoListener;
            if (infoListener == null) {
                // With no user info listener the event is reported as not handled.
                return false;
            } else {
                return infoListener.onInfo(mp, what, extra);
            }
        }
    }

    private class InternalOnBufferingUpdateListener implements OnBufferingUpdateListener
    {
        @Override
        public void onBufferingUpdate(final MediaPlayer mp, final int percent)
        {
            // implement percentage sending
            final boolean callListener;
            synchronized (JSAStatefulMediaPlayer.this) {
                // With notify percent 10, going from 23 to 27 gives buckets 2 and 2, so nothing is
                // sent; going from 27 to 31 gives 2 and 3, so 31 is forwarded.
                final int oldUpdatePer = mBufferPercent / mOnBufferingUpdateNotifyPercent;
                final int newUpdatePer = percent / mOnBufferingUpdateNotifyPercent;
                callListener = oldUpdatePer != newUpdatePer;
                // Stored even when no notification is sent, so the next comparison starts from the
                // latest platform value.
                mBufferPercent = percent;
            }

            final OnBufferingUpdateListener listener = mOnBufferingUpdateListener;
            if (callListener && listener != null) {
                listener.onBufferingUpdate(mp, percent);
            }
        }
    }

    private class InternalOnPreparedListener implements OnPreparedListener
    {
        @Override
        public void onPrepared(final MediaPlayer mp)
        {
            synchronized (JSAStatefulMediaPlayer.this) {
                // Only a pending prepareAsync may finish; if the player was reset, released or
                // failed meanwhile, the callback is dropped and the user listener is not called.
                if (!mState.equals(State.PREPARING)) {
                    return;
                }
                setState(State.PREPARED);
            }

            final OnPreparedListener listener = mOnPreparedListener;
            if (listener != null) {
                listener.onPrepared(mp);
            }
        }
    }

    private class InternalOnCompletionListener implements OnCompletionListener
    {
        @Override
        public void onCompletion(final MediaPlayer mp)
        {
            synchronized (JSAStatefulMediaPlayer.this) {
                // After release a completion is ignored entirely, and no user listener is called.
                if (mState == State.END) {
                    return;
                }
                // ERROR is kept because completion can follow an unhandled error; the user
                // listener is still called in that case.
                if (mState != State.ERROR) {
                    setState(State.PLAYBACK_COMPLETED);
                }
            }

            final OnCompletionListener listener = mOnCompletionListener;
            if (listener != null) {
                listener.onCompletion(mp);
            }
        }
    }

    private class InternalOnErrorListener implements OnErrorListener
    {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra)
        {
            synchronized (JSAStatefulMediaPlayer.this) {
                if (mState == State.END) {
                    // Returning true marks the error as handled, so the platform takes no further
                    // action for a released player.
                    return true;
                }
                // Recorded before the switch to ERROR so the user error listener can see where
                // playback failed.
                setPriorToErrorState(mState);
                setState(State.ERROR);
            }

            final OnErrorListener listener = mOnErrorListener;
            if (listener == null) {
                // Returning false leaves the error unhandled, so the platform's usual
                // unhandled-error path follows, which includes a completion callback. That
                // callback leaves the state at ERROR. The prior state is
                // left set on this path.
                return false;
            } else {

                // The user listener's result goes back to the platform, so returning false keeps
                // the platform's unhandled-error handling, including its completion callback.
                final boolean result = listener.onError(mp, what, extra);

                // reset the prior to error state once the error listener has handled it
                setPriorToErrorState(null);

                logError(what, extra);
                return result;
            }
        }
    }

    private void internalResetBuffering()
    {
        // if there is no change in state, just return
        synchronized (this) {
            // Already clear means no change, so no duplicate false notification is sent.
            if (!mBuffering) {
                return;
            }
            mBuffering = false;
        }

        // Called only after callers release the monitor, so this may run inline when on the
        // callback looper.
        runOnCallbackHandler(new Runnable()
        {
            @Override
            public void run()
            {
                // call any buffer listener
                final OnBufferingChangeListener listener = mOnBufferingChangeListener;
                if (listener != null) {
                    listener.onBufferingChange(JSAStatefulMediaPlayer.this, false);
                }
            }
        });
    }

    private void internalResetBufferPercent()
    {
        // if there is no change in state, just return
        synchronized (this) {
            // A percent of 0 is treated as already clear, so no redundant 0 update is sent.
            if (mBufferPercent == 0) {
                return;
            }
            mBufferPercent = 0;
        }

        runOnCallbackHandler(new Runnable()
        {
            @Override
            public void run()
            {
                final OnBufferingUpdateListener listener = mOnBufferingUpdateListener;
                if (listener != null) {
                    // This 0 goes straight to the listener, bypassing the notify-percent bucketing
                    // in InternalOnBufferingUpdateListener.
                    listener.onBufferingUpdate(JSAStatefulMediaPlayer.this, 0);
                }
            }
        });
    }

    public Object getOnPreparedData()
    {
        return mOnPreparedData;
    }

    /**
     * Runs the runnable on the callback thread/handler.
     *
     * If we are in the callback handler thread and we are not in a synchronized block,
     * then this runs the runnable directly.
     *
     * @param runnable  the runnable to run/post.
     */
    private void runOnCallbackHandler(final Runnable runnable)
    {
        // A runnable runs inline only on the callback looper with the monitor not held; otherwise
        // it is posted, so a listener is never invoked inside a synchronized block on this
        // instance by its own thread.
        final boolean heldLock = Thread.holdsLock(this);
        if ((mCallbackHandler.getLooper() == Looper.myLooper())
            && !heldLock) {
            runnable.run();
        } else {
            mCallbackHandler.post(runnable);
        }
    }

    /**
     * Returns an object that can be used for explicit external synchronisation.
     *
     * @return  an object to lock on.
     */
    public Object getLock()
    {
        // The same monitor guards every synchronized method and block here, so holding it from
        // outside blocks state changes and state-tracking callbacks until it is released.
        return this;
    }
}
