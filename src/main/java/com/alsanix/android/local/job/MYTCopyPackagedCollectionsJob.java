/*
 * Deletes the collection JSON files in the app's files directory, then copies each matching file
 * from the assets root back into it. The job entry point and the static execute share the same
 * logic, and the static form needs only a Context. Deleting first means a collection file with no
 * packaged counterpart does not remain afterwards.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FilenameFilter;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Replaces the collection json files in the app's files folder with the ones packaged in the assets.
 */
public class MYTCopyPackagedCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

//--------------------------------------------------
// Job
//--------------------------------------------------

@Override public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
  return execute(context);
}

public static Boolean execute(Context context)
  {
     boolean copiedSuccessfully = true;
     try {
       final File dir = new File(context.getFilesDir().getPath());
       final File[] list = dir.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(final File file, final String name) {
           return isCollectionPage(name);
         }
       });

       int count = 0;
       // A failed delete is not treated as an error. It only lowers the count, which is used for
       // nothing but the debug log.
       for( final File file : list ) {
         boolean sucess = file.delete();
         if (sucess)
           ++count;
       }

       if (MYTApplication.isDebugging()) { Log.d("tag", "Deleted " + count + " collection files"); }

       // get all files in the assets root
       final String[] fileList = context.getAssets().list("");

       for (int i = 0; i < fileList.length; i++) {
         final String fileName = fileList[i];

         // The &= keeps the result false once any copy fails, but later files are still copied.
         // With three matching assets where the second fails, the third is still attempted and
         // false is returned.
         if (isCollectionPage(fileName))
           copiedSuccessfully &= MYTFileUtil.copyFileFromAssets(context, fileName);
       }
     } catch (Exception e) {
       // Any exception, including one from listing files or assets, is logged and reported rather
       // than rethrown. The method then returns the flag as it stood when the exception was
       // raised.
       Log.e("MYT", "Exception copying collection file", e);
       MYTRaygunUtil.sendException(e);
     }

     // return
     if (MYTApplication.isDebugging()) { Log.d("MYT", MYTCopyPackagedCollectionsJob.class.getSimpleName() + " copied assets: " + copiedSuccessfully); }
     return copiedSuccessfully;
  }

@Override public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  exception.printStackTrace();
  MYTRaygunUtil.sendException(exception);
  return false;
}




//--------------------------------------------------
// Utility methods
//--------------------------------------------------

private static boolean isCollectionPage(@NonNull final String fileName)
  {
     // The match is case-sensitive at both ends: collection_3.json matches, but Collection_3.json
     // and collection_3.json.bak do not.
     return ( fileName.startsWith("collection") && fileName.endsWith(".json"));
  }

}
