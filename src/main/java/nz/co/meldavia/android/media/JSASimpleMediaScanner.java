/*
 * Uses the platform media scanner service to scan one or more paths into the media store, passing
 * each result and then all results to an optional client. Static helpers delete audio rows by file
 * path. A scanner instance is single use: scan connects, the connected callback queues every path,
 * and each completion is counted until one per path has arrived, at which point the connection is
 * dropped. Paths and mime types are paired by index, unless a single mime type is shared by all
 * paths.
 */
package nz.co.meldavia.android.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * Scans media files into the media store, and removes them from it.
 */
public class JSASimpleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    // TYPES
    /**
     * Simple media scanner connection client interface.
     */
    public interface SimpleMediaScannerConnectionClient {

        /**
         * Called once for each scanned path.
         */
        public void onScanCompleted(String path, Uri uri);
        
        /**
         * Called once, after a result has arrived for every path.
         */
        public void onScansCompleted(String[] paths, Uri[] uris);
    }

    // PROPERTIES
    protected Context mContext;

    /**
     * Its length sets how many completions end the scan and trigger onScansCompleted.
     */
    protected String[] mPaths;

    /**
     * Either null, meaning no mime type for any path, or one entry shared by all paths; otherwise
     * entry i pairs with path i and must exist for each path.
     */
    protected String[] mMimeTypes;

    /**
     * Filled in callback order, so it can differ from the order of mPaths.
     */
    protected List<String> mCompletedPaths;
    
    protected List<Uri> mCompletedUris;

    protected SimpleMediaScannerConnectionClient mClient;

    protected MediaScannerConnection mConnection;

    /**
     * Counted whether or not a client exists, so the connection is still released when no client
     * is set.
     */
    private int mScansCompleted;

    // INITIALISATION
    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, File file, String mimeType) {
        this(client, context, new File[] { file }, new String[] { mimeType });
    }

    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, File[] files, String mimeType) {
        this(client, context, files, new String[] { mimeType });
    }

    /**
     * Maps each file to its absolute path and then delegates to the path-based constructor.
     */
    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, File[] files, String[] mimeTypes) {
        this(client, context, 
        		JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {

					@Override
					public String map(File item) {
						return item.getAbsolutePath();
					}
        		}, String.class), mimeTypes);
    }

    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, String path, String mimeType) {
        this(client, context, new String[] { path }, new String[] { mimeType });
    }

    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, String[] paths, String mimeType) {
        this(client, context, paths, new String[] { mimeType });
    }

    /**
     * The client may be null, and mimeTypes is not checked. The application context is kept, so
     * the scanner does not hold on to a shorter-lived caller context.
     */
    public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, String[] paths, String[] mimeTypes) {
        super();

        if (context == null || paths == null) {
            throw new IllegalArgumentException();
        }

        mContext = context.getApplicationContext();
        mClient = client;

        mPaths = paths;
        mMimeTypes = mimeTypes;
    }

    // METHODS
    public void scan() {
        // A second call throws, because the connection field is already set.
        if (mConnection != null) {
            throw new IllegalArgumentException("the simple media scanner can only be scanned once");
        }

        mConnection = new MediaScannerConnection(mContext, this);
        mConnection.connect();
    }
    
    // MediaScannerConnectionClient IMPLEMENTATION
    @Override
    public void onMediaScannerConnected() {
        // cycle through the paths and scan each one
        for (int i = 0; i < mPaths.length; i++) {
            // resolve mime type
            String mimeType = (mMimeTypes == null ? null : (mMimeTypes.length == 1 ? mMimeTypes[0] : mMimeTypes[i]));

            // scanFile returns before the scan finishes; results arrive later through
            // onScanCompleted.
            mConnection.scanFile(mPaths[i], mimeType);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Completed paths are only recorded when a client exists, so without a client the
        // all-scans event never fires.
        if (mClient != null) {
        	// pass on the scan to completed to the calling client for handling
            mClient.onScanCompleted(path, uri);

            // keep track of the scans completed
        	if (mCompletedPaths == null) {
        		// Both lists are created on the first result.
        		mCompletedPaths = new ArrayList<String>();
        	}
        	
        	if (mCompletedUris == null) {
        		mCompletedUris = new ArrayList<Uri>();
        	}
        	
        	mCompletedPaths.add(path);
        	mCompletedUris.add(uri);
        	
        	// if all of the scans have been completed raise an additional all scans completed event
        	if (mCompletedPaths.size() == mPaths.length) {
        		// The path and URI arrays stay aligned because each callback appends to both lists
        		// together.
        		String[] paths = JSAArrayUtil.toArray(mCompletedPaths, String.class);
        		Uri[] uris = JSAArrayUtil.toArray(mCompletedUris, Uri.class);
        		mClient.onScansCompleted(paths, uris);
        	}
        }

        // release the scanner service once every path has finished
        if (++mScansCompleted == mPaths.length) {
            // Disconnecting after the last result frees the service connection.
            mConnection.disconnect();
        }
    }

    // STATIC METHODS
    public static void addToMediaStore(Context context, File file, String mimeType) {
        // Starts the scan without a client and returns at once, without waiting for any result.
        new JSASimpleMediaScanner(null, context, file, mimeType).scan();
    }

    public static void addToMediaStore(Context context, File[] files, String[] mimeTypes) {
        new JSASimpleMediaScanner(null, context, files, mimeTypes).scan();
    }

    public static void addToMediaStore(Context context, String path, String mimeType) {
        new JSASimpleMediaScanner(null, context, path, mimeType).scan();
    }

    public static void addToMediaStore(Context context, String[] paths, String[] mimeTypes) {
        new JSASimpleMediaScanner(null, context, paths, mimeTypes).scan();
    }
    
    public static int removeFromMediaStore(Context context, Collection<? extends File> files) {
    	if (context == null || files == null) {
    		throw new IllegalArgumentException();
    	}

    	// An empty collection returns 0 without querying the content resolver.
    	return files.size() == 0 ? 0 : removePathsFromMediaStore(context, JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {

    		@Override
    		public String map(File item) {
    			return item.getAbsolutePath();
    		}
    	}, String.class));
    }     
    
    public static int removeFromMediaStore(Context context, File... files) {
    	if (context == null || files == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	// An empty array returns 0 without querying the content resolver.
    	return files.length == 0 ? 0 : removePathsFromMediaStore(context, JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {

    		@Override
    		public String map(File item) {
    			return item.getAbsolutePath();
    		}
    	}, String.class));
    }

    public static int removePathsFromMediaStore(Context context, Collection<String> paths) {
    	if (context == null || paths == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	// An empty collection returns 0 before any conversion to an array.
    	return paths.size() == 0 ? 0 : removePathsFromMediaStore(context, JSAArrayUtil.toArray(paths, String.class));
    }
    
    public static int removePathsFromMediaStore(Context context, String... paths) {
    	if (context == null || paths == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	// Builds one ? per path, joined by ", ", so each path is bound as a selection argument
    	// rather than written into the SQL. Only the external audio table is affected, and the
    	// result is the number of rows deleted.
    	return paths.length == 0 ? 0 : context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String("_data IN (" + JSAStringUtil.repeat("?", ", ", paths.length) + ")"), paths);
    }
}
