/*
 * Builds alert dialogs whose button clicks become DialogEvent objects sent to listeners registered
 * on the dialog, plus a support-library dialog fragment that passes those events on to its host
 * activity. When a JSADialog is created, onCreate hands it to a DialogConfigurator (the one given,
 * or a new DefaultDialogConfigurator), which installs the buttons. Each button dismisses the
 * dialog and then fires an event through the dialog's composite listener. DialogFragment keeps id,
 * data, title, configurator and flags in its arguments bundle and builds the dialog through a
 * subclass hook. It relays each event, including cancel, to the activity when the activity
 * implements DialogFragmentEventListener and callbacks were requested at show time.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Subclasses supply the content; this class owns only button setup and event delivery. Every
 * listener method delegates to one composite, so addButtonClickHandler and registerListener feed
 * the same set of receivers.
 */
public abstract class JSADialog extends AlertDialog implements JSAICompositeEventListener<JSADialog.DialogEvent> {

    private static final boolean DEBUG = false;

    /**
     * Shared sink for button events. The configurators below call its onEvent directly, reaching
     * this private field from their nested scope.
     */
    private JSACompositeEventListener<DialogEvent> mListener = new JSACompositeEventListener<DialogEvent>();

    /**
     * Stays null unless it is passed to the four-argument constructor or set later; onCreate then
     * falls back to a fresh DefaultDialogConfigurator.
     */
    private DialogConfigurator mDialogConfigurator;

    protected JSADialog(final Context context) {
        super(context);
    }

    protected JSADialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected JSADialog(final Context context, final boolean cancelable, final OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected JSADialog(final Context context, final boolean cancelable, final OnCancelListener cancelListener, final DialogConfigurator dialogConfigurator) {
        super(context, cancelable, cancelListener);
        this.mDialogConfigurator = dialogConfigurator;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Buttons have to be set before super.onCreate, because that is where AlertDialog builds
        // its layout from the buttons it has been given.
        if (this.mDialogConfigurator != null) {
            this.mDialogConfigurator.configure(this);
        }
        else {
            // A new default instance is made on each onCreate, so the button text is read from
            // this dialog's context.
            new DefaultDialogConfigurator().configure(this);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Same as registerListener(handler), but it returns this for chaining and drops the boolean
     * result.
     */
    public JSADialog addButtonClickHandler(final JSAOnEventListener<DialogEvent> handler) {
        this.mListener.registerListener(handler);
        return this;
    }

    @Override
    public boolean isListenerRegistered(final JSAOnEventListener<DialogEvent> listener) {
        return this.mListener.isListenerRegistered(listener);
    }

    @Override
    public boolean registerListener(final JSAOnEventListener<DialogEvent> listener) {
        return this.mListener.registerListener(listener);
    }

    @Override
    public boolean registerListener(final JSAOnEventListener<DialogEvent> listener, final boolean weaklyReferenced) {
        return this.mListener.registerListener(listener, weaklyReferenced);
    }

    @Override
    public boolean unregisterListener(final JSAOnEventListener<DialogEvent> listener) {
        return this.mListener.unregisterListener(listener);
    }

    protected JSACompositeEventListener<DialogEvent> getListener() {
        return this.mListener;
    }

    protected DialogConfigurator getDialogConfigurator() {
        return this.mDialogConfigurator;
    }

    protected void setDialogConfigurator(final DialogConfigurator configurator) {
        this.mDialogConfigurator = configurator;
    }

    /**
     * Event used by dialogs from the JSA library.
     *
     */
    public static class DialogEvent extends JSAEvent {

        /** @deprecated use {@link #EVENT_TYPE_POSITIVE} instead. */
        @Deprecated
        public static final String EVENT_OK = "ok";
        /**
         * Integer type codes run from 0 to 3. The senders below pass each code together with its
         * deprecated string.
         */
        public static final int EVENT_TYPE_POSITIVE = 0;

        /** @deprecated use {@link #EVENT_TYPE_NEGATIVE} instead. */
        @Deprecated
        public static final String EVENT_CANCEL = "cancel";
        public static final int EVENT_TYPE_NEGATIVE = 1;

        /** @deprecated use {@link #EVENT_TYPE_NEUTRAL} instead. */
        @Deprecated
        public static final String EVENT_NEUTRAL = "neutral";
        public static final int EVENT_TYPE_NEUTRAL = 2;

        /**
         * Cancel has no string of its own. The fragment's onCancel sends it with EVENT_CANCEL, so
         * getType() gives "cancel" for both a negative click and a cancel, and only getEventType()
         * tells them apart.
         */
        public static final int EVENT_TYPE_CANCEL = 3;

        /** @deprecated use {@link #EVENT_TYPE_POSITIVE}, {@link #EVENT_TYPE_NEGATIVE}, or {@link #EVENT_TYPE_NEUTRAL} instead. */
        @Deprecated
        private final String mLegacyType;

        /** @deprecated use {@link #getEventType()} instead. */
        @Deprecated
        private final JSADialog mDialog;

        private final int mEventType;

        /**
         * source is null for cancel events raised by DialogFragment.onCancel, so getDialog() can
         * return null.
         */
        protected DialogEvent(@Nullable final JSADialog source, final int eventType, @NonNull final String legacyType) {
            mDialog = source;
            mEventType = eventType;
            mLegacyType = legacyType;
        }

        /** @deprecated use {@link #getEventType()} instead. */
        @Deprecated
        @Nullable
        public JSADialog getDialog() {
            return mDialog;
        }

        /** @deprecated use {@link #getEventType()} instead. */
        @Deprecated
        @NonNull
        public String getType() {
            return mLegacyType;
        }

        public int getEventType() {
            return mEventType;
        }

        public boolean isPositive() {
            return mEventType == EVENT_TYPE_POSITIVE;
        }

        public boolean isNegative() {
            return mEventType == EVENT_TYPE_NEGATIVE;
        }

        public boolean isNeutral() {
            return mEventType == EVENT_TYPE_NEUTRAL;
        }

        public boolean isCancel() {
            return mEventType == EVENT_TYPE_CANCEL;
        }

    }

    /**
     * DialogConfigurator implementations set up the buttons of a JSADialog, whose clicks are passed on to the
     * listeners registered with it.
     *
     */
    public interface DialogConfigurator extends Serializable {

        public void configure(JSADialog dialog);

    }

    /**
     * Default DialogConfigurator, with a single button specified.
     *
     */
    public static class DefaultDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = -7719445770044434561L;

        /**
         * Null means the platform OK string is used. configure fills the field in on first use and
         * keeps that value afterwards.
         */
        private String mButtonText;

        public DefaultDialogConfigurator() {}

        public DefaultDialogConfigurator(final String buttonText) {
            this.mButtonText = buttonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            // Set the button
            if (this.mButtonText == null) {
                this.mButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            // The single button goes in the neutral slot, yet a click reports EVENT_TYPE_POSITIVE
            // through onPositiveButtonClick.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.mButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    DefaultDialogConfigurator.this.onPositiveButtonClick(dialog);
                }
            });
        }

        /**
         * Dismisses first and then notifies the dialog's listeners, so they run after the dialog
         * is already dismissed. Subclasses can override this to change either step.
         */
        protected void onPositiveButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

    }

    /**
     * DialogConfigurator for decision dialogs - those with positive and negative button options.
     *
     */
    public static class DecisionDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = 5901699836023802819L;

        private String mPositiveButtonText;
        private String mNegativeButtonText;

        public DecisionDialogConfigurator() {}

        /**
         * Resolves both ids to strings straight away, so the configurator stores plain text and
         * can be serialized without the context.
         */
        public DecisionDialogConfigurator(final Context context, final int positiveButtonTextId, final int negativeButtonTextId) {
            this(context.getString(positiveButtonTextId), context.getString(negativeButtonTextId));
        }

        public DecisionDialogConfigurator(final String positiveButtonText, final String negativeButtonText) {
            this.mPositiveButtonText = positiveButtonText;
            this.mNegativeButtonText = negativeButtonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            // Set the positive button
            if (this.mPositiveButtonText == null) {
                this.mPositiveButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.mPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    DecisionDialogConfigurator.this.onPositiveButtonClick(dialog);
                }
            });

            // Set the negative button
            if (this.mNegativeButtonText == null) {
                this.mNegativeButtonText = dialog.getContext().getString(android.R.string.cancel);
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.mNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    DecisionDialogConfigurator.this.onNegativeButtonClick(dialog);
                }
            });
        }

        /**
         * Each handler dismisses and then sends exactly one event: positive with "ok", negative
         * with "cancel", or neutral with "neutral".
         */
        protected void onPositiveButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

        protected void onNegativeButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEGATIVE, DialogEvent.EVENT_CANCEL));
        }

        /**
         * configure wires no button to this method; it is reachable by overriding or calling it
         * from a subclass.
         */
        protected void onNeutralButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEUTRAL, DialogEvent.EVENT_NEUTRAL));
        }

    }

    /**
     * Implemented by the host activity to receive each dialog event together with the id and data
     * set on the fragment (0 and null when unset).
     */
    public interface DialogFragmentEventListener {

        public void onDialogEvent(final int dialogId, final Serializable data, final DialogEvent event);

    }

    /**
     * The type parameter C only narrows which configurator setDialogConfigurator and
     * putArgumentDialogConfigurator accept. Every setting is kept in the arguments bundle, so it
     * is still there when the fragment is recreated.
     */
    @Instrumented
    public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment implements TraceFieldInterface {

        public static final String DEFAULT_FRAGMENT_TAG = "dialog";

        protected static final String DIALOG_ID = "dialog_id";
        protected static final String DIALOG_DATA = "dialog_data";
        /**
         * Written by showInternal on every show. dispatchDialogEvent treats a missing value as
         * true.
         */
        protected static final String DIALOG_PERFORM_CALLBACK = "dialog_perform_callback";

        protected static final String ARGUMENT_TITLE = "title";
        protected static final String ARGUMENT_DIALOG_CONFIGURATOR = "dialog_configurator";
        protected static final String ARGUMENT_THEME = "theme";
        protected static final String ARGUMENT_CANCELABLE = "cancelable";
        protected static final String ARGUMENT_INVERSE_BACKGROUND_FORCED = "inverse_background_forced";

        public DialogFragment() {}

        @Override
        public void _nr_setTrace(com.newrelic.agent.android.tracing.Trace trace) {}

        public DialogFragment<C> setId(final int id) {
            this.putArgumentInt(DIALOG_ID, id);
            return this;
        }

        public DialogFragment<C> setData(final Serializable data) {
            this.putArgumentSerializable(DIALOG_DATA, data);
            return this;
        }

        /**
         * The show variants differ only in the tag, whether the commit may lose state, and whether
         * events reach the activity. The generic bound makes the callback variants accept only an
         * activity that also implements DialogFragmentEventListener.
         */
        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(final F activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(final F activity, final String tag) {
            if (tag == null) throw new IllegalArgumentException();
            this.showInternal(activity, tag, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(final F activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, false, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(final F activity, final String tag) {
            if (tag == null) throw new IllegalArgumentException();
            this.showInternal(activity, tag, false, true);
        }

        public void showAllowingStateLossNoCallback(final FragmentActivity activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, true, false);
        }

        public void showAllowingStateLossNoCallback(final FragmentActivity activity, final String tag) {
            if (tag == null) throw new IllegalArgumentException();
            this.showInternal(activity, tag, true, false);
        }

        public void showNoCallback(final FragmentActivity activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, false, false);
        }

        public void showNoCallback(final FragmentActivity activity, final String tag) {
            if (tag == null) throw new IllegalArgumentException();
            this.showInternal(activity, tag, false, false);
        }

        /**
         * The tag serves as identity: any fragment already under it is removed in the same
         * transaction that adds this one, so a second show with the same tag replaces the first.
         */
        protected void showInternal(final FragmentActivity activity, final String tag, final boolean allowStateLoss, final boolean performCallback) {
            if (tag == null) throw new IllegalArgumentException();

            // Stored in the arguments rather than in a field, so the choice survives fragment
            // recreation.
            this.putArgumentBoolean(DIALOG_PERFORM_CALLBACK, performCallback);

            final FragmentManager fm = activity.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment previousFragment = fm.findFragmentByTag(tag);
            if (previousFragment != null) {
                ft.remove(previousFragment);
            }

            // DialogFragment.show(ft, tag) adds the fragment and commits the transaction normally,
            // which throws once the activity state is saved. The other branch commits allowing
            // state loss instead.
            if (!allowStateLoss) this.show(ft, tag);
            else {
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
        }

        public static boolean removeDialog(final FragmentActivity activity) {
            return removeDialog(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(final FragmentActivity activity, final String tag) {
            return removeDialog(activity.getSupportFragmentManager(), tag);
        }

        public static boolean removeDialog(final FragmentManager fm) {
            return removeDialog(fm, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(final FragmentManager fm, final String tag) {
            return removeDialogInternal(fm, tag, false);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentActivity activity) {
            return removeDialogAllowingStateLoss(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentActivity activity, final String tag) {
            return removeDialogAllowingStateLoss(activity.getSupportFragmentManager(), tag);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentManager fm) {
            return removeDialogAllowingStateLoss(fm, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentManager fm, final String tag) {
            return removeDialogInternal(fm, tag, true);
        }

        /**
         * Returns true only when the tag names a support DialogFragment. A plain fragment under
         * the tag is left in place and gives false, as does no fragment at all.
         */
        protected static boolean removeDialogInternal(final FragmentManager fm, final String tag, final boolean allowStateLoss) {
            boolean removed = false;
            final Fragment fragment = fm.findFragmentByTag(tag);
            if ((fragment != null) && (fragment instanceof android.support.v4.app.DialogFragment)) {
                removed = true;
                final android.support.v4.app.DialogFragment df = (android.support.v4.app.DialogFragment)fragment;
                if (allowStateLoss) {
                    df.dismissAllowingStateLoss();
                }
                else {
                    df.dismiss();
                }
            }
            return removed;
        }

        /**
         * Final, so subclasses build the dialog only through onCreateDialogInternal. The steps
         * after that call apply the stored arguments and the event bridge to whatever the subclass
         * returns.
         */
        @Override
        public final JSADialog onCreateDialog(final Bundle savedInstanceState) {
            final JSADialog dialog = this.onCreateDialogInternal(savedInstanceState);

            dialog.setInverseBackgroundForced(this.getArgumentInverseBackgroundForced());

            final String title = this.getArgumentTitle();
            if (title != null) {
                dialog.setTitle(title);
            }
            // The configurator from the arguments replaces any the subclass passed to the dialog's
            // constructor. This works because the dialog reads the configurator only in its own
            // onCreate, which runs when the dialog is first shown.
            final DialogConfigurator configurator = this.getArgumentDialogConfigurator();
            if (configurator != null) {
                dialog.setDialogConfigurator(configurator);
            }

            // Registered with weaklyReferenced set to false, because nothing else refers to this
            // anonymous listener.
            dialog.registerListener(new JSAOnEventListener<JSADialog.DialogEvent>() {
                @Override
                public void onEvent(final DialogEvent dialogEvent) {
                    JSADialog.DialogFragment.this.dispatchDialogEvent(dialogEvent);
                }
            }, false);

            return dialog;
        }

        /**
         * Must return a non-null dialog, since onCreateDialog calls methods on the result straight
         * away.
         */
        protected abstract JSADialog onCreateDialogInternal(final Bundle savedInstanceState);

        @Override
        public void onCancel(final DialogInterface dialog) {
            super.onCancel(dialog);
            // Button events arrive through the bridge listener. A cancel by back press or outside
            // touch has no button, so its event is built here with a null source.
            this.dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_CANCEL, DialogEvent.EVENT_CANCEL));
        }

        private void dispatchDialogEvent(final DialogEvent dialogEvent) {
            // Drops the event when the activity is gone or is not a listener, or when the fragment
            // was shown with a NoCallback variant. The arguments exist once any show variant has
            // run, because showInternal writes the callback flag.
            if ((this.getActivity() instanceof DialogFragmentEventListener) && this.getArguments().getBoolean(JSADialog.DialogFragment.DIALOG_PERFORM_CALLBACK, true)) {
                final DialogFragmentEventListener listener = (DialogFragmentEventListener)this.getActivity();
                final int dialogId = this.getArguments().getInt(JSADialog.DialogFragment.DIALOG_ID, 0);
                final Serializable dialogData = this.getArguments().getSerializable(JSADialog.DialogFragment.DIALOG_DATA);
                listener.onDialogEvent(dialogId, dialogData, dialogEvent);
            }
        }

        @Override
        public JSADialog getDialog() {
            // The cast holds because onCreateDialog returns a JSADialog.
            return (JSADialog)super.getDialog();
        }

        protected Bundle putArgumentTitle(final String title) {
            return this.putArgumentString(JSADialog.DialogFragment.ARGUMENT_TITLE, title);
        }

        protected Bundle putArgumentTitle(final Context context, final int title) {
            return this.putArgumentString(JSADialog.DialogFragment.ARGUMENT_TITLE, context.getString(title));
        }

        protected Bundle putArgumentDialogConfigurator(final C configurator) {
            return this.putArgumentSerializable(JSADialog.DialogFragment.ARGUMENT_DIALOG_CONFIGURATOR, configurator);
        }

        protected Bundle putArgumentTheme(final int theme) {
            return this.putArgumentInt(JSADialog.DialogFragment.ARGUMENT_THEME, theme);
        }

        protected Bundle putArgumentInverseBackgroundForced(final boolean inverseBackgroundForced) {
            return this.putArgumentBoolean(JSADialog.DialogFragment.ARGUMENT_INVERSE_BACKGROUND_FORCED, inverseBackgroundForced);
        }

        /**
         * Every put helper follows the same pattern: reuse the existing bundle or create one,
         * write the key, call setArguments, and return the bundle so callers can add more.
         */
        protected Bundle putArgumentString(final String key, final String value) {
            Bundle arguments;
            if (this.getArguments() != null) arguments = this.getArguments();
            else arguments = new Bundle();

            arguments.putString(key, value);

            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentInt(final String key, final int value) {
            Bundle arguments;
            if (this.getArguments() != null) arguments = this.getArguments();
            else arguments = new Bundle();

            arguments.putInt(key, value);

            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentBoolean(final String key, final boolean value) {
            Bundle arguments;
            if (this.getArguments() != null) arguments = this.getArguments();
            else arguments = new Bundle();

            arguments.putBoolean(key, value);

            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentSerializable(final String key, final Serializable value) {
            Bundle arguments;
            if (this.getArguments() != null) arguments = this.getArguments();
            else arguments = new Bundle();

            arguments.putSerializable(key, value);

            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentCharSequence(final String key, final CharSequence value) {
            Bundle arguments;
            if (this.getArguments() != null) arguments = this.getArguments();
            else arguments = new Bundle();

            arguments.putCharSequence(key, value);

            this.setArguments(arguments);
            return arguments;
        }

        protected String getArgumentTitle() {
            return this.getArgumentString(JSADialog.DialogFragment.ARGUMENT_TITLE, null);
        }

        protected DialogConfigurator getArgumentDialogConfigurator() {
            return (DialogConfigurator)this.getArgumentSerializable(JSADialog.DialogFragment.ARGUMENT_DIALOG_CONFIGURATOR);
        }

        protected int getArgumentTheme() {
            return this.getArgumentInt(JSADialog.DialogFragment.ARGUMENT_THEME, 0);
        }

        protected boolean getArgumentInverseBackgroundForced() {
            return this.getArgumentBoolean(JSADialog.DialogFragment.ARGUMENT_INVERSE_BACKGROUND_FORCED, false);
        }

        protected String getArgumentString(final String key, final String defaultValue) {
            String value;
            final Bundle arguments = this.getArguments();
            // containsKey makes the default apply only when the key is absent. A title stored as
            // null stays null, while no title at all gives defaultValue.
            if ((arguments != null) && arguments.containsKey(key)) value = arguments.getString(key);
            else value = defaultValue;
            return value;
        }

        protected int getArgumentInt(final String key, final int defaultValue) {
            int value;
            final Bundle arguments = this.getArguments();
            // A missing bundle and a missing key both give defaultValue; for example,
            // getArgumentTheme yields 0 when no theme was set.
            if (arguments != null) value = arguments.getInt(key, defaultValue);
            else value = defaultValue;
            return value;
        }

        protected boolean getArgumentBoolean(final String key, final boolean defaultValue) {
            boolean value;
            final Bundle arguments = this.getArguments();
            if (arguments != null) value = arguments.getBoolean(key, defaultValue);
            else value = defaultValue;
            return value;
        }

        protected Serializable getArgumentSerializable(final String key) {
            Serializable value;
            final Bundle arguments = this.getArguments();
            // There is no default parameter: a missing bundle or key gives null, which
            // getArgumentDialogConfigurator passes on as no configurator.
            if (arguments != null) value = arguments.getSerializable(key);
            else value = null;
            return value;
        }

        protected CharSequence getArgumentCharSequence(final String key, final CharSequence defaultValue) {
            CharSequence value;
            final Bundle arguments = this.getArguments();
            if ((arguments != null) && arguments.containsKey(key)) value = arguments.getCharSequence(key);
            else value = defaultValue;
            return value;
        }

        public DialogFragment<C> setTitle(final String title) {
            this.putArgumentTitle(title);
            return this;
        }

        public DialogFragment<C> setDialogConfigurator(final C configurator) {
            this.putArgumentDialogConfigurator(configurator);
            return this;
        }

        public DialogFragment<C> setTheme(final int theme) {
            this.putArgumentTheme(theme);
            return this;
        }

        public DialogFragment<C> setInverseBackgroundForced(final boolean inverseBackgroundForced) {
            this.putArgumentInverseBackgroundForced(inverseBackgroundForced);
            return this;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reports the fragment's start, and in onStop its stop, to the application state
            // monitor as though an activity had started or stopped.
            ApplicationStateMonitor.getInstance().activityStarted();
        }

        @Override
        public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
        }

    }

}
