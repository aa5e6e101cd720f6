package nz.co.meldavia.android.os;

import android.os.AsyncTask;

/**
 * AsyncTask that directs its own work: subclasses name their worker thread themselves in
 * doInBackground.
 */
public abstract class JSADirectedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
