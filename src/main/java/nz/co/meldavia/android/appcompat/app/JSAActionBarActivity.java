package nz.co.meldavia.android.appcompat.app;

import android.support.v7.app.ActionBarActivity;

/**
 * The library's base for activities with a support action bar, fragments and loaders.
 */
public class JSAActionBarActivity extends ActionBarActivity {
}
