package nz.co.meldavia.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Field;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * this class ensures that a consistent id can be used to identify instances of classes when there have been devloper built 
 * modifications to code and there are fragments and loaders are being changed.
 * 
 * it ensures that loader instances continue to be attached to the fragment and reconnected nicely when the
 * activity is reloaded after development.
 * 
 *
 */
@Instrumented
public abstract class JSALoaderFragment extends Fragment implements TraceFieldInterface {

    private String mUniqueFragmentId;
    
    @Override
    public LoaderManager getLoaderManager() {
        
        if (mUniqueFragmentId != null) {
            
            // The fragment's internal mWho is overwritten by reflection so that the loader
            // manager, keyed on it, stays the same across recreation. It is set again before each
            // lifecycle step because the support library may assign a new value.
            setWhoValue(mUniqueFragmentId);
            
            return super.getLoaderManager();
        }
        
        final String uniqueFragmentIdInternal = getUniqueFragmentId(); 
        if (uniqueFragmentIdInternal == null) {
            
            return super.getLoaderManager();
        }
        
        // The id is remembered only if reflection worked. Otherwise it is tried again on the next
        // call and the default loader manager is used.
        final boolean isWhoUnique = setWhoValue(uniqueFragmentIdInternal);
        if (isWhoUnique) {
            mUniqueFragmentId = uniqueFragmentIdInternal;
        }
        
        return super.getLoaderManager();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        if (mUniqueFragmentId != null) {
            
            setWhoValue(mUniqueFragmentId);
        }
        
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {

        // Reports fragment start and stop to the monitor. onStop reports after super so the pair
        // brackets the visible period.
        ApplicationStateMonitor.getInstance().activityStarted();
        
        if (mUniqueFragmentId != null) {

            setWhoValue(mUniqueFragmentId);
        }
        
        super.onStart();
    }
    
    @Override
    public void onResume() {

        if (mUniqueFragmentId != null) {
            
            setWhoValue(mUniqueFragmentId);
        }

        super.onResume();
    }

    /**
     * set the value of the mWho field
     * 
     * @return true if the value was set
     */
    private boolean setWhoValue(final String newWho) {
        
        boolean callInitLoader = true;
        try {
            final Field whoField = Fragment.class.getDeclaredField("mWho");
            whoField.setAccessible(true);

            whoField.set(this, newWho);
        } catch (NoSuchFieldException ex) {
            
            callInitLoader = false;
            JSALogUtil.e("error setting Fragment.#mWho field", ex);
        } catch (IllegalArgumentException ex) {
            
            callInitLoader = false;
            JSALogUtil.e("error setting Fragment.#mWho field", ex);
        } catch (IllegalAccessException ex) {
            
            callInitLoader = false;
            JSALogUtil.e("error setting Fragment.#mWho field", ex);
        }
        
        // False when the support library has no writable mWho field. The caller then keeps the
        // library's own id.
        return callInitLoader;
    }
    
    protected abstract String getUniqueFragmentId();

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {

        super.onStop();
        
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
