package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;

/**
 * PagerAdapter for JSAPageEnabledViewPager whose data set observers can be registered from any
 * package.
 */
public abstract class JSAPagerAdapter extends PagerAdapter {

	public void registerObserver(DataSetObserver observer) {
		// Pair each call with unregisterObserver so that the adapter stops holding the observer.
		registerDataSetObserver(observer);
	}

	public void unregisterObserver(DataSetObserver observer) {
		unregisterDataSetObserver(observer);
	}
}
