/*
 * Plays one or more sounds back to back, each sequence on its own media player, and hands the
 * caller a SoundToken to control it. Every start overload funnels into a form taking a token and
 * an array, which stops any passed token, gets a token and player through getToken, and asks the
 * QueuedMediaPlayer to load and play the first source. A map from token to player is the shared
 * state; the player's completion callback returns through onPlayerCompletion, which notifies the
 * listener and advances the queue. Control calls on a token no longer in the map do nothing.
 */
package nz.co.meldavia.android.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class JSASoundBox {

	/**
	 * Shared by every box in the process and incremented for each new token, so each token gets a
	 * distinct index; SoundToken equality relies on this.
	 */
	private static int sTokenIndex;
	
	/**
	 * Holds only live sequences: an entry is added in newToken and removed when a start fails or
	 * stop is called, and a removed player has already been released.
	 */
	private Map<SoundToken, QueuedMediaPlayer> mTokenMap = new HashMap<SoundToken, QueuedMediaPlayer>();
	private OnCompletionListener mOnCompletionListener;
	
	// start functions
	public SoundToken start(Context context, int resId) throws IOException {
		// A single resource becomes a one-element array, and the null token makes getToken create
		// a fresh token and player.
		return start(null, context, new int[]{resId});
	}

	public SoundToken start(Context context, List<Integer> resIds) throws IOException {
		return start(context, JSAArrayUtil.toPrimitiveInt(resIds));
	}
	
	public SoundToken start(Context context, int[] resIds) throws IOException {
		return start(null, context, resIds);
	}

	public SoundToken start(SoundToken token, Context context, int resId) throws IOException {
		return start(token, context, new int[]{resId});
	}

	public SoundToken start(SoundToken token, Context context, List<Integer> resIds) throws IOException {
		return start(token, context, JSAArrayUtil.toPrimitiveInt(resIds));
	}
	
	public SoundToken start(SoundToken token, Context context, int[] resIds) throws IOException {
		// Stopping removes the token from the map and releases its player, so getToken below finds
		// no entry and creates a new token with a new index; the caller must keep the returned
		// token, not the one passed in.
		if (token != null) {
			token.stop();
		}
		
		JSATuple<SoundToken, QueuedMediaPlayer> values = getToken(token);
		QueuedMediaPlayer player = values.getB();
		token = values.getA();
		try {
			player.start(context, resIds);
		} catch (IOException e) {
			mTokenMap.remove(token);
			player.release();
			throw e;
		}
		
		return token;
	}
	
	public SoundToken start(String path) throws IOException {
		// The cast picks the SoundToken overload; a bare null would match both the SoundToken and
		// Context forms taking a String.
		return start((SoundToken)null, path);
	}
	
	public SoundToken start(List<String> paths) throws IOException {
		return start((SoundToken)null, JSAArrayUtil.toArray(paths, String.class));
	}
	
	public SoundToken start(String[] paths) throws IOException {
		return start((SoundToken)null, paths);
	}
	
	public SoundToken start(SoundToken token, String path) throws IOException {
		return start(token, new String[]{path});
	}
	
	public SoundToken start(SoundToken token, List<String> paths) throws IOException {
		return start(token, JSAArrayUtil.toArray(paths, String.class));
	}
	
	public SoundToken start(SoundToken token, String[] paths) throws IOException {
		if (token != null) {
			token.stop();
		}
		
		JSATuple<SoundToken, QueuedMediaPlayer> values = getToken(token);
		QueuedMediaPlayer player = values.getB();
		token = values.getA();
		
		try {
			player.start(paths);
		} catch (IOException e) {
			mTokenMap.remove(token);
			player.release();
			throw e;
		}
		
		return token;
	}
	
	public SoundToken start(File file) throws IOException {
		return start(null, new File[]{file});
	}
	
	public SoundToken start(File[] files) throws IOException {
		return start(null, files);
	}
	
	public SoundToken start(SoundToken token, File file) throws IOException {
		return start(token, new File[]{file});
	}
	
	public SoundToken start(SoundToken token, File[] files) throws IOException {
		if (token != null) {
			token.stop();
		}
		
		JSATuple<SoundToken, QueuedMediaPlayer> values = getToken(token);
		QueuedMediaPlayer player = values.getB();
		token = values.getA();
		
		try {
			player.start(files);
		} catch (IOException e) {
			mTokenMap.remove(token);
			player.release();
			throw e;
		}
		
		return token;
	}
	
	public SoundToken start(FileDescriptor file) throws IOException {
		return start(null, new FileDescriptor[]{file});
	}
	
	public SoundToken start(FileDescriptor[] files) throws IOException {
		return start(null, files);
	}
	
	public SoundToken start(SoundToken token, FileDescriptor file) throws IOException {
		return start(token, new FileDescriptor[]{file});
	}
	
	public SoundToken start(SoundToken token, FileDescriptor[] files) throws IOException {
		if (token != null) {
			token.stop();
		}
		
		JSATuple<SoundToken, QueuedMediaPlayer> values = getToken(token);
		QueuedMediaPlayer player = values.getB();
		token = values.getA();
		
		try {
			player.start(files);
		} catch (IOException e) {
			mTokenMap.remove(token);
			player.release();
			throw e;
		}
		
		return token;
	}
	
	/**
	 * With a Context, strings are opened as asset names through the AssetManager; the overloads
	 * without a Context pass them to setDataSource as plain paths.
	 */
	public SoundToken start(Context context, String assetPath) throws IOException {
		return start(null, context, new String[]{assetPath});
	}
	
	public SoundToken start(Context context, String[] assetPaths) throws IOException {
		return start(null, context, assetPaths);
	}
	
	public SoundToken start(SoundToken token, Context context, String assetPath) throws IOException {
		return start(token, context, new String[]{assetPath});
	}
	
	public SoundToken start(SoundToken token, Context context, String[] assetPaths) throws IOException {
		if (token != null) {
			token.stop();
		}
		
		JSATuple<SoundToken, QueuedMediaPlayer> values = getToken(token);
		QueuedMediaPlayer player = values.getB();
		token = values.getA();
		
		try {
			player.start(context, assetPaths);
		} catch (IOException e) {
			mTokenMap.remove(token);
			player.release();
			throw e;
		}
		
		return token;
	}
	
	public SoundToken start(Context context, Uri uri) throws IOException {
		return start(null, context, new Uri[]{uri});
	}
	
	public SoundToken start(Context context, Uri[] uris) throws IOException {
		return start(null, context, uris);
	}
	
	public SoundToken start(SoundToken token, Context context, Uri uri) throws IOException {
		return start(token, context, new Uri[]{uri});
	}
	
	public SoundToken start(SoundToken token, Context context, Uri[] uris) throws IOException {
		if (token != null) {
			token.stop();
		}
		
		JSATuple<SoundToken, QueuedMediaPlayer> values = getToken(token);
		QueuedMediaPlayer player = values.getB();
		token = values.getA();
		
		try {
			player.start(context, uris);
		} catch (IOException e) {
			mTokenMap.remove(token);
			player.release();
			throw e;
		}
		
		return token;
	}
	
	/**
	 * Returns the pair to use from here on: the existing player when the token is still mapped,
	 * otherwise a new token and player.
	 */
	protected JSATuple<SoundToken, QueuedMediaPlayer> getToken(SoundToken token) {
		JSATuple<SoundToken, QueuedMediaPlayer> result;
		if (token == null) {
			result = newToken();
		} else {
			QueuedMediaPlayer player = mTokenMap.get(token);
			if (player == null) {
				result = newToken();
			} else {
				result = new JSATuple<SoundToken, JSASoundBox.QueuedMediaPlayer>(token, player);
			}
		}
		
		return result;
	}

	protected JSATuple<SoundToken, QueuedMediaPlayer> newToken() {
		// The token is final so the anonymous completion callback can capture it and report which
		// sequence finished.
		final SoundToken token = new SoundToken(this, sTokenIndex++);
		QueuedMediaPlayer player = newMediaPlayer(token);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlayerCompletion(token);
			}
		});
		// Registered before playback starts, so onPlayerCompletion and the control methods can
		// find the player as soon as it runs.
		mTokenMap.put(token, player);
		return new JSATuple<SoundToken, JSASoundBox.QueuedMediaPlayer>(token, player);
	}

	/**
	 * Subclasses can override this to supply their own QueuedMediaPlayer; the token is passed but
	 * not used here.
	 */
	protected QueuedMediaPlayer newMediaPlayer(@SuppressWarnings("unused") SoundToken token) {
		return new QueuedMediaPlayer();
	}
	
	/**
	 * Runs after each item of a sequence finishes. The listener hears first, then startNext loads
	 * the next source; when it returns false or loading throws, stop releases the player. For a
	 * three-file sequence this runs three times and the third call ends the sequence.
	 */
	protected void onPlayerCompletion(SoundToken token) {
		try {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(token, token.mIndex);
			}
			// A null player means the token was already stopped, possibly by the listener itself,
			// so nothing is advanced.
			QueuedMediaPlayer player = mTokenMap.get(token);
			if (player != null) {
				boolean result = player.startNext();
				
				if (!result) {
					stop(token);
				}
			}
		} catch (IOException e) {
			stop(token);
		}
	}
	
	// control functions
	
	public void start(SoundToken token) {
		// Resumes a paused sequence on its current item; a null token is rejected, and a stopped
		// or unknown token is ignored.
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		if (player != null) {
			player.start(); 
		}
	}

	public void pause(SoundToken token) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		if (player != null) {
			player.pause();
		}
	}
	
	/**
	 * Removing the entry before stopping makes any later call with this token a no-op, so the
	 * player is never stopped or released twice through this box.
	 */
	public void stop(SoundToken token) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.remove(token);
		if (player != null) {
			player.stop();
			player.release();
		}
	}
	
	public int getCurrentPosition(SoundToken token) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		// Reports 0 when the token has no player, so a stopped sequence reads the same as one at
		// its start.
		int result = 0;
		if (player != null) {
			result =  player.getCurrentPosition();
		}
		return result;
	}
	
	/**
	 * Gives the duration of the item now loaded, not of the whole queue.
	 */
	public int getDuration(SoundToken token) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		int result = 0;
		if (player != null) {
			result =  player.getDuration();
		}
		return result;
	}
	
	/**
	 * Seeks within the current item only; it cannot jump to another item in the queue.
	 */
	public void seekTo(SoundToken token, int msec) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		if (player != null) {
			player.seekTo(msec);
		}
	}

	public void setOnBufferingUpdateListener(SoundToken token, MediaPlayer.OnBufferingUpdateListener listener) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		if (player != null) {
			player.setOnBufferingUpdateListener(listener);
		}
	}
	
	public void setLooping(SoundToken token, boolean looping) {
		if (token == null) {
			throw new IllegalArgumentException();
		}
		MediaPlayer player = mTokenMap.get(token);
		if (player != null) {
			player.setLooping(looping);
		}
	}
	
	// listeners
	
	public void setCompletionListener(OnCompletionListener listener) {
		// One listener serves all tokens of this box; null turns notification off.
		mOnCompletionListener = listener;
	}
	
	// inner classes

	public static class SoundToken {
		
		protected int mIndex;
		protected JSASoundBox mBox;
		
		/**
		 * Protected, so tokens come from the box's newToken rather than from callers.
		 */
		protected SoundToken(JSASoundBox box, int index) {
			mIndex = index;
			mBox = box;
		}
		
		/**
		 * Every control call goes back to the owning box, which looks the token up by index; after
		 * stop these calls do nothing.
		 */
		public void start() {
			mBox.start(this);
		}
		
		public void pause() {
			mBox.pause(this);
		}
		
		public void stop() {
			mBox.stop(this);
		}
		
		public int getCurrentPosition() {
			return mBox.getCurrentPosition(this);
		}
		
		public int getDuration() {
			return mBox.getDuration(this);
		}
		
		public void seekTo(int msec) {
			mBox.seekTo(this, msec);
		}
		
		public void setLooping(boolean looping) {
			mBox.setLooping(this, looping);
		}
		
		public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
			mBox.setOnBufferingUpdateListener(this, listener);
		}
		
		@Override
		public boolean equals(Object o) {
			// Only the index is compared, which lets the token work as the map key; two tokens
			// with the same index are equal even if their boxes differ.
			boolean result = false;
			if (o instanceof SoundToken) {
				SoundToken other = (SoundToken)o;
				result = other.mIndex == mIndex;
			}
			return result;
		}

		@Override
		public int hashCode() {
			return mIndex;
		}
		
	}
	
	

	/**
	 * Holds one queue of sources of a single kind plus a cursor into it; a start method fills the
	 * queue and plays item 0, and startNext plays each later item.
	 */
	protected static class QueuedMediaPlayer extends JSAStatefulMediaPlayer {

		private int[] mResourceIds;
		private Context mContext;
		private String[] mPaths;
		private String[] mAssetPaths;
		private Uri[] mUris;
		private File[] mFiles;
		private FileDescriptor[] mFileDescriptors;
		/**
		 * Position of the item now loaded; -1 before the first startNext, which increments before
		 * reading.
		 */
		private int mIndex;
		
		protected QueuedMediaPlayer() {
			super();
		}

		
		protected void start(File[] files) throws IOException {
			if (files == null) {
				throw new IllegalArgumentException();
			}
			
			// The other arrays are cleared because startNext reads the first non-null one in a
			// fixed order and also requires every non-null one to be long enough.
			mContext = null;
			mFiles = files;
			mFileDescriptors = null;
			mResourceIds = null;
			mPaths = null;
			mAssetPaths = null;
			mUris = null;
			// Starting at -1 makes the increment in startNext land on item 0.
			mIndex = -1;
			startNext();
		}

		
		protected void start(FileDescriptor[] files) throws IOException {
			if (files == null) {
				throw new IllegalArgumentException();
			}
			
			mContext = null;
			mFiles = null;
			mFileDescriptors = files;
			mResourceIds = null;
			mPaths = null;
			mAssetPaths = null;
			mUris = null;
			mIndex = -1;
			startNext();
		}

		
		protected void start(Context context, int[] resIds) throws IOException {
			if (context == null || resIds == null) {
				throw new IllegalArgumentException();
			}
			
			mContext = context;
			mFiles = null;
			mFileDescriptors = null;
			mResourceIds = resIds;
			mPaths = null;
			mAssetPaths = null;
			mUris = null;
			mIndex = -1;
			startNext();
		}
		

		protected void start(String[] paths) throws IOException {
			if (paths == null) {
				throw new IllegalArgumentException();
			}
			
			mContext = null;
			mFiles = null;
			mFileDescriptors = null;
			mResourceIds = null;
			mPaths = paths;
			mAssetPaths = null;
			mUris = null;
			mIndex = -1;
			startNext();
		}


		protected void start(Context context, String[] assetPaths) throws IOException {
			if (context == null || assetPaths == null) {
				throw new IllegalArgumentException();
			}
			
			mContext = context;
			mFiles = null;
			mFileDescriptors = null;
			mResourceIds = null;
			mPaths = null;
			mAssetPaths = assetPaths;
			mIndex = -1;
			startNext();
		}


		protected void start(Context context, Uri[] uris) throws IOException {
			if (context == null || uris == null) {
				throw new IllegalArgumentException();
			}
			
			mContext = context;
			mFiles = null;
			mFileDescriptors = null;
			mResourceIds = null;
			mPaths = null;
			mAssetPaths = null;
			mUris = uris;
			mIndex = -1;
			startNext();
		}
		
		// moves on to the next queued source; returns false once the queue is exhausted
		protected boolean startNext() throws IOException {
			boolean result = false;
			mIndex++;
			// An item plays only while every non-null queue has an entry at mIndex. For two items,
			// calls see indexes 0 and 1 and play, and the third sees 2 and returns false. An empty
			// array fails on the first call, so nothing plays and the token stays mapped until
			// stopped.
			if ( 	   (mFiles == null			|| mFiles.length > mIndex)
					&& (mFileDescriptors == null|| mFileDescriptors.length > mIndex)
					&& (mResourceIds == null 	|| mResourceIds.length > mIndex)
					&& (mPaths == null 			|| mPaths.length > mIndex)
					&& (mAssetPaths == null 	|| mAssetPaths.length > mIndex)
					&& (mUris == null 			|| mUris.length > mIndex) ) {

				// reset returns the player to the idle state, which setDataSource needs after the
				// previous item has played.
				reset();
				if (mFiles != null) {
					FileInputStream inputStream = new FileInputStream(mFiles[mIndex]);
					setDataSource(inputStream.getFD());
					// The player has taken the descriptor once setDataSource returns, so the
					// stream can be closed here.
					inputStream.close();
				} else if (mFileDescriptors != null) {
					setDataSource(mFileDescriptors[mIndex]);
				} else if (mResourceIds != null) {
					// Raw resources sit inside the package file, so the player gets its descriptor
					// plus the offset and length of just this entry.
					AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(mResourceIds[mIndex]);
					setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				} else if (mPaths != null) {
					setDataSource(mPaths[mIndex]);
				} else if (mAssetPaths != null) {
					// Assets are handled like raw resources, through a descriptor with the entry's
					// offset and length.
					AssetFileDescriptor afd = mContext.getAssets().openFd(mAssetPaths[mIndex]);
					setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				} else if (mUris != null) {
					setDataSource(mContext, mUris[mIndex]);
				}
				// prepare is synchronous, so a loading failure surfaces as an IOException to the
				// box's start for the first item, or to onPlayerCompletion for later ones.
				prepare();
				start();
				
				result = true;
			}
			
			return result;
		}

	}
	
	/**
	 * Called once per finished item; index equals the token's own index, not the item's position
	 * in the queue.
	 */
	public interface OnCompletionListener {
		void onCompletion(SoundToken token, int index);
	}
	
}
