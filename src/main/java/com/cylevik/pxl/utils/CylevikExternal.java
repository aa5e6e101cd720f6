/*
 * Searches external storage for a file named with the app's package name plus an underscore, and
 * reports the text after the underscore as a token. The search runs on a new thread. It checks
 * fixed directories first, then walks recursively from the storage root, and keeps the most
 * recently modified match. The listener is called on that thread, with null when nothing matches
 * or any step throws.
 */
package com.cylevik.pxl.utils;

import android.content.Context;
import android.os.Environment;

import com.cylevik.pxl.CylevikTracker;
import com.cylevik.pxl.listeners.ExternalListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CylevikExternal {
	public static void getTokenFromAPK(final Context mContext, final ExternalListener listener) {
		CylevikTrackerUtils.log(CylevikTracker.isDebugMode,"Looking for "+mContext.getPackageName());
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					String reference = mContext.getPackageName()+"_";
					List<File> files = null;
					// Null here means none of the three fixed directories had a match, which sends
					// control to the full recursive scan below.
					File[] searchResults = searchDefaultDirectories(reference);
					if(searchResults!=null) {
						files = Arrays.asList(searchResults);
					}
					if (files==null || files.size()==0) {
						files = getFilesOfDirectory(Environment.getExternalStorageDirectory(),reference);
					}
						File file = null;
						// Pick the most recently modified matching file
						for (File f : files) {
							CylevikTrackerUtils.log(CylevikTracker.isDebugMode,"file:"+f.getPath());
							if (file==null) {
								file = f;
							} else {
								// The strict comparison keeps the earlier file in the list when
								// two share the same modification time.
								if (f.lastModified()>file.lastModified()) {
									file = f;
								}
							}
						}
						if (file!=null) {
				    		// The first group matches letters, each optionally followed by a dot,
				    		// so a name like com.example.app_abc123.apk yields abc123 from the
				    		// last group; a digit before the underscore stops the match.
				    		Pattern pat = Pattern.compile("^([A-Za-z]\\.?)+_(\\w+)");
				    		String name = file.getName();
				    		Matcher mat = pat.matcher(name);
				    		if (mat.find()) {
				    			String id = mat.group(mat.groupCount());
				    			CylevikTrackerUtils.log(CylevikTracker.isDebugMode, "file token search: Token is: "+id);
				    			listener.onTokenFound(id);
				    			// Returning here skips the closing debug log, which is reached
				    			// only when no token was found.
				    			return;
				    			
			    			} else {
			    				listener.onTokenFound(null);
			    			}
						} else {
							listener.onTokenFound(null);
						}
		
		    		CylevikTrackerUtils.log(CylevikTracker.isDebugMode, "file token search ending");
				} catch(Exception e) {
					if(e.getMessage()!=null) {
						e.printStackTrace();
					}
					listener.onTokenFound(null);
				}
			}
		}).start();
	}
	private static File[] searchDefaultDirectories(final String keyword) {
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String file) {
				return file.contains(keyword);
			}
		};
		File[] toreturn = null;
		// Each location is listed only one level deep; the first non-empty listing wins and later
		// locations are not checked.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File[] found = dir.listFiles(filter);
		if (found!=null && found.length>0) {
			toreturn = found;
		} else {
			dir = Environment.getDownloadCacheDirectory();
			found = dir.listFiles(filter);
			if (found!=null && found.length>0) {
				toreturn = found;
			} else {
				dir = Environment.getExternalStorageDirectory();
				found = dir.listFiles(filter);
				if (found!=null && found.length>0) {
					toreturn = found;
				}
			}
		}
		return toreturn;
	}
	private static ArrayList<File> getFilesOfDirectory(File dir, final String packagename) {
		ArrayList<File> toReturn = new ArrayList<File>();
		
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String file) {
				return file.contains(packagename)||dir.isDirectory();
			}
		};
		// An unlistable directory gives null and adds nothing; files directly in dir come before
		// those from subdirectories, which are searched recursively.
		File[] fs = dir.listFiles(filter);
		if (fs!=null) {
			List<File> furtherResults = new ArrayList<File>();
			for (int i=0;i<fs.length;i++) {
				if (fs[i].isDirectory()) {
					furtherResults.addAll(getFilesOfDirectory(fs[i], packagename));
				} else if (fs[i].getName().contains(packagename)){
					toReturn.add(fs[i]);
				}
			}
			toReturn.addAll(furtherResults);
		}
		return toReturn;
	}

}
