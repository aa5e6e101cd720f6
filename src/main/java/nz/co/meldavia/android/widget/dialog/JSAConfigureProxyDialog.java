/*
 * Two-field dialog pre-filled from the current proxy settings through JSANetworkUtil. A listener
 * registered in the constructor reads both fields on a positive decision and passes them to
 * applyProxy, which writes or removes the system properties. The fields are only created in
 * onCreate, so the listener relies on onCreate having run before any decision event.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * Debug dialog that sets the JVM network proxy (proxySet, proxyHost, proxyPort); an empty host
 * clears it.
 */
public class JSAConfigureProxyDialog extends JSADialog {

    /**
     * Fragment wrapper of the proxy dialog.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

        public static DialogFragment create(Activity activity) {
            DialogFragment dialogFragment = new DialogFragment();
            // The title is kept in the fragment arguments, so it survives recreation of the
            // fragment. onCreateDialogInternal builds a fresh dialog each time.
            dialogFragment.putArgumentTitle(activity, R.string.JSAActivity_configure_proxy);
            return dialogFragment;
        }

        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            return JSAConfigureProxyDialog.create(getActivity());
        }
    }

    protected EditText mHostEditText;
    protected EditText mPortEditText;

    protected JSAConfigureProxyDialog(Context context) {
        super(context, true, null, new DecisionDialogConfigurator());
        registerListener(new JSAOnEventListener<DialogEvent>() {
            @Override
            public void onEvent(DialogEvent event) {
                if (event.isPositive()) {
                    // Both values are trimmed, so a host of only spaces counts as empty and clears
                    // the proxy.
                    applyProxy(mHostEditText.getText().toString().trim(), mPortEditText.getText().toString().trim());
                }
            }
        }, false);
    }

    public static JSAConfigureProxyDialog create(Activity activity) {
        JSAConfigureProxyDialog dialog = new JSAConfigureProxyDialog(activity);
        dialog.setTitle(activity.getString(R.string.JSAActivity_configure_proxy));
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mHostEditText = new EditText(getContext());
        mHostEditText.setHint("host");
        mHostEditText.setText(JSANetworkUtil.getProxyHost(""));
        mPortEditText = new EditText(getContext());
        mPortEditText.setHint("port");
        mPortEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        int port = JSANetworkUtil.getProxyPort();
        // JSANetworkUtil.getProxyPort returns -1 when no port is set, and that shows as an empty
        // field.
        mPortEditText.setText(port != -1 ? Integer.toString(port) : "");
        layout.addView(mHostEditText);
        layout.addView(mPortEditText);
        setView(layout);

        super.onCreate(savedInstanceState);
    }

    protected static void applyProxy(String host, String port) {
        // An empty host removes all three properties. A non-empty host sets them, with the port
        // stored as typed, which may be an empty string.
        if (host.length() == 0) {
            System.getProperties().remove("proxySet");
            System.getProperties().remove("proxyHost");
            System.getProperties().remove("proxyPort");
        }
        else {
            // These are process-wide system properties, so the change applies to every later
            // reader in the process until they are cleared.
            System.getProperties().put("proxySet", "true");
            System.getProperties().put("proxyHost", host);
            System.getProperties().put("proxyPort", port);
        }
    }
}
