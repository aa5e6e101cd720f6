/*
 * Shows a configurable AlertDialog inside a support DialogFragment and reports what the user does
 * to the hosting activity. A Parcelable Builder collects title, message, buttons, item lists,
 * theme and flags. create() stores the Builder in the fragment arguments, and onCreateDialog reads
 * it back to build the platform AlertDialog, so the spec lives in the saved arguments rather than
 * in fields. The show variants record whether callbacks are wanted and add the fragment under a
 * tag, first removing any fragment already under that tag. Button clicks, list clicks and
 * cancellation become event objects that dispatchDialogEvent sends to the activity, together with
 * the id and data set through setId and setData.
 */
package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAParcelUtil;

@Instrumented
public class JSAAlertDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * Arguments key under which create() stores the Builder and onCreateDialogInternal reads it
     * back.
     */
    private static final String BUILDER = "builder";

    /**
     * Holds the trace handed in through _nr_setTrace.
     */
    private Trace mTrace;

    /**
     * Routes AlertDialog click callbacks to one place, so onCreateDialogInternal only wires
     * widgets and onCreateDialog decides how each click is dismissed and dispatched.
     */
    private interface InternalDialogListener {

        void onPositiveButtonClick();

        void onNegativeButtonClick();

        void onNeutralButtonClick();

        void onItemClicked(int index);

        void onMultiChoiceItemClicked(int which, boolean isChecked);

        void onSingleChoiceItemClicked(int which);

    }

    // Receives the trace assigned by the New Relic agent
    @Override
    public void _nr_setTrace(Trace trace) {
        mTrace = trace;
    }

    /**
     * Factory to use instead of the constructor: the Builder goes into the arguments Bundle, so it
     * is parcelled with the fragment state and is still there when the framework recreates the
     * fragment and calls onCreateDialog again. A null builder throws IllegalArgumentException.
     */
    public static JSAAlertDialogFragment create(Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException();
        }

        JSAAlertDialogFragment fragment = new JSAAlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(BUILDER, builder);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Stores the id under "dialog_id" so the listener can tell dialogs apart; if it is never set,
     * dispatchDialogEvent reports 0. Returns this for chaining.
     */
    public JSAAlertDialogFragment setId(int id) {
        putArgumentInt("dialog_id", id);
        return this;
    }

    /**
     * Stores caller data under "dialog_data", and dispatchDialogEvent passes it back unchanged; if
     * it is never set, the listener receives null.
     */
    public JSAAlertDialogFragment setData(Serializable data) {
        putArgumentSerializable("dialog_data", data);
        return this;
    }

    /**
     * The type bound makes the compiler require an activity that implements the event listener,
     * because this variant turns callbacks on. It uses the shared default tag "dialog", so a
     * second dialog shown this way replaces the first.
     */
    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(F activity) {
        showInternal(activity, "dialog", false, true);
    }

    /**
     * Same as show(activity) but under a caller-chosen tag, so several dialogs can be shown at
     * once; a null tag throws IllegalArgumentException.
     */
    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(F activity, String fragmentTag) {
        if (fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, false, true);
    }

    /**
     * Commits with commitAllowingStateLoss, so it can be called after the activity has saved its
     * state; the cost is that the dialog may be lost if the activity is then recreated.
     */
    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void showAllowingStateLoss(F activity) {
        showInternal(activity, "dialog", true, true);
    }

    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void showAllowingStateLoss(F activity, String fragmentTag) {
        if (fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, true, true);
    }

    /**
     * Accepts any FragmentActivity because "dialog_perform_callback" is set to false, so no event
     * is sent even if the activity implements the listener.
     */
    public void showNoCallback(FragmentActivity activity) {
        showInternal(activity, "dialog", false, false);
    }

    public void showNoCallback(FragmentActivity activity, String fragmentTag) {
        if (fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, false, false);
    }

    public void showAllowingStateLossNoCallback(FragmentActivity activity) {
        showInternal(activity, "dialog", true, false);
    }

    public void showAllowingStateLossNoCallback(FragmentActivity activity, String fragmentTag) {
        if (fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, true, false);
    }

    /**
     * Shared by every show variant. The callback flag is written to the arguments before the
     * transaction, so dispatchDialogEvent can read it later. Any fragment already under
     * fragmentTag is removed in the same transaction as the add. For example, showing two dialogs
     * with the default tag leaves only the second.
     */
    protected void showInternal(FragmentActivity activity, String fragmentTag, boolean allowStateLoss, boolean performCallback) {
        if (fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        putArgumentBoolean("dialog_perform_callback", performCallback);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment previousFragment = fm.findFragmentByTag(fragmentTag);
        if (previousFragment != null) {
            ft.remove(previousFragment);
        }

        // DialogFragment.show adds the fragment and commits normally, which throws
        // IllegalStateException after the activity has saved its state; the else branch adds and
        // commits allowing state loss instead.
        if (!allowStateLoss) {
            show(ft, fragmentTag);
        } else {
            ft.add(this, fragmentTag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Supplies the behaviour for each click. Buttons, plain items and single-choice items dismiss
     * the fragment before dispatching. Multi-choice clicks dispatch without dismissing, so the
     * user can toggle several entries and close the dialog with a button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateDialogInternal(savedInstanceState, new InternalDialogListener() {

            @Override
            public void onPositiveButtonClick() {
                dismiss();
                // Button events carry type codes 0 (positive), 1 (negative) and 2 (neutral);
                // cancellation uses 3 in onCancel.
                dispatchDialogEvent(new JSADialog.DialogEvent(null, 0, "ok"));
            }

            @Override
            public void onNegativeButtonClick() {
                dismiss();
                dispatchDialogEvent(new JSADialog.DialogEvent(null, 1, "cancel"));
            }

            @Override
            public void onNeutralButtonClick() {
                dismiss();
                dispatchDialogEvent(new JSADialog.DialogEvent(null, 2, "neutral"));
            }

            @Override
            public void onItemClicked(int which) {
                dismiss();
                dispatchDialogEvent(new ItemDialogEvent(null, which));
            }

            @Override
            public void onMultiChoiceItemClicked(int which, boolean isChecked) {
                // Fires on every toggle, so the listener sees each change of state rather than one
                // final selection.
                dispatchDialogEvent(new MultiChoiceDialogEvent(null, which, isChecked));
            }

            @Override
            public void onSingleChoiceItemClicked(int which) {
                dismiss();
                dispatchDialogEvent(new SingleChoiceDialogEvent(null, which));
            }
        });
    }

    /**
     * Sends an event only when the current activity implements the listener and the callback flag,
     * which defaults to true when absent, is set. It also reads the id and data from the arguments
     * at dispatch time, so values set after showing are still picked up. Events are built with a
     * null dialog reference.
     */
    private void dispatchDialogEvent(JSADialog.DialogEvent dialogEvent) {
        if (getActivity() instanceof JSADialog.DialogFragmentEventListener &&
                getArguments().getBoolean("dialog_perform_callback", true)) {
            JSADialog.DialogFragmentEventListener listener = (JSADialog.DialogFragmentEventListener) getActivity();
            int dialogId = getArguments().getInt("dialog_id", 0);
            Serializable dialogData = getArguments().getSerializable("dialog_data");

            listener.onDialogEvent(dialogId, dialogData, dialogEvent);
        }
    }

    /**
     * Turns the parcelled Builder spec into a platform AlertDialog. Each part is applied only when
     * set: null strings or arrays and zero theme or icon ids are skipped. The lint suppression
     * covers the two-argument Builder constructor, which only runs on Honeycomb or later because
     * of the guard on the SDK version.
     */
    @SuppressLint("NewApi")
    private Dialog onCreateDialogInternal(Bundle savedInstanceState, final InternalDialogListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        final Builder spec = getArguments().getParcelable(BUILDER);

        AlertDialog.Builder builder;
        // A theme of 0 means none was chosen; on older platforms the themed constructor does not
        // exist, so the theme is ignored there.
        if (spec.mTheme != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), spec.mTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        if (spec.mTitle != null) {
            builder.setTitle(spec.mTitle);
        }
        if (spec.mMessage != null) {
            builder.setMessage(spec.mMessage);
        }
        if (spec.mIconResId != 0) {
            builder.setIcon(spec.mIconResId);
        }

        if (spec.mPositiveButtonText != null) {
            builder.setPositiveButton(spec.mPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPositiveButtonClick();
                }
            });
        }

        if (spec.mNegativeButtonText != null) {
            builder.setNegativeButton(spec.mNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeButtonClick();
                }
            });
        }

        if (spec.mNeutralButtonText != null) {
            builder.setNeutralButton(spec.mNeutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutralButtonClick();
                }
            });
        }

        if (spec.mItems != null) {
            builder.setItems(spec.mItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onItemClicked(which);
                }
            });
        }

        if (spec.mMultiChoiceItems != null) {
            // mCheckedItems gives the starting check state, one flag per item position.
            builder.setMultiChoiceItems(spec.mMultiChoiceItems, spec.mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    listener.onMultiChoiceItemClicked(which, isChecked);
                }
            });
        }

        if (spec.mSingleChoiceItems != null) {
            // mCheckedItem is the position checked when the list opens.
            builder.setSingleChoiceItems(spec.mSingleChoiceItems, spec.mCheckedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onSingleChoiceItemClicked(which);
                }
            });
        }

        // The flag is applied to both the fragment and the builder, because the fragment applies
        // its own cancelable flag to the dialog it hosts and would otherwise override the builder
        // setting.
        setCancelable(spec.mCancelable);
        builder.setCancelable(spec.mCancelable);
        builder.setInverseBackgroundForced(spec.mInverseBackgroundForced);

        // Called after every spec field has been applied and before create(), so a subclass can
        // override or add to anything on the builder.
        onDialogBuilderCreate(builder, savedInstanceState);

        return builder.create();
    }

    /**
     * Empty hook for subclasses; the default leaves the builder as configured from the spec.
     */
    protected void onDialogBuilderCreate(AlertDialog.Builder builder, Bundle savedInstanceState) {

    }

    /**
     * Called when the dialog is cancelled rather than closed by a click, for example by back or an
     * outside touch when cancelable; it reports type code 3.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dispatchDialogEvent(new JSADialog.DialogEvent(null, 3, "cancel"));
    }

    /**
     * Narrows the return type. The cast holds because onCreateDialogInternal always returns an
     * AlertDialog; a subclass that returns another Dialog type from onCreateDialog would get a
     * ClassCastException here.
     */
    @Override
    public AlertDialog getDialog() {
        return (AlertDialog) super.getDialog();
    }

    /**
     * Each putArgument helper reuses the existing arguments Bundle, or creates one if none exists,
     * so keys already stored, such as the Builder, are kept. The Bundle is also returned for
     * chaining.
     */
    protected Bundle putArgumentString(String key, String value) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putString(key, value);
        setArguments(arguments);
        return arguments;
    }

    protected Bundle putArgumentInt(String key, int value) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putInt(key, value);
        setArguments(arguments);
        return arguments;
    }

    protected Bundle putArgumentBoolean(String key, boolean value) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putBoolean(key, value);
        setArguments(arguments);
        return arguments;
    }

    protected Bundle putArgumentSerializable(String key, Serializable value) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putSerializable(key, value);
        setArguments(arguments);
        return arguments;
    }

    protected Bundle putArgumentCharSequence(String key, CharSequence value) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putCharSequence(key, value);
        setArguments(arguments);
        return arguments;
    }

    /**
     * Reports start and stop of this fragment to the application state monitor, in the same way as
     * an activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }


    /**
     * Collects the dialog spec. It is Parcelable so it can sit in the fragment arguments. Only
     * resolved strings, arrays, ints and flags are written to the parcel; the Context is not,
     * which is why every resource-id setter resolves its text at once.
     */
    public static class Builder implements Parcelable {

        /**
         * Rebuilds a Builder from a parcel. Fields are read in exactly the order writeToParcel
         * writes them: five strings, three CharSequence arrays, three ints, two flags stored as
         * ints, then the checked-state array. Changing one side without the other shifts every
         * later field. The restored Builder has no Context.
         */
        protected Builder(Parcel in) {
            mCancelable = true;

            mTitle = in.readString();
            mMessage = in.readString();
            mPositiveButtonText = in.readString();
            mNegativeButtonText = in.readString();
            mNeutralButtonText = in.readString();
            mItems = JSAParcelUtil.readCharSequenceArray(in);
            mMultiChoiceItems = JSAParcelUtil.readCharSequenceArray(in);
            mSingleChoiceItems = JSAParcelUtil.readCharSequenceArray(in);
            mCheckedItem = in.readInt();
            mTheme = in.readInt();
            mIconResId = in.readInt();
            // Flags travel as ints, so the 0 written for false reads back as false because 0 == 1
            // fails.
            mCancelable = in.readInt() == 1;
            mInverseBackgroundForced = in.readInt() == 1;
            mCheckedItems = in.createBooleanArray();
        }


        /**
         * Cancelable defaults to true; every other field starts as null or 0, which
         * onCreateDialogInternal treats as not set.
         */
        public Builder(Context context) {
            mCancelable = true;
            mContext = context;
        }

        /**
         * Used only to resolve string and array resource ids in the setters.
         */
        private Context mContext;

        private String mTitle;
        private String mMessage;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private String mNeutralButtonText;
        private CharSequence[] mItems;
        private CharSequence[] mMultiChoiceItems;
        private CharSequence[] mSingleChoiceItems;
        /**
         * Position preselected in the single-choice list; used only when mSingleChoiceItems is
         * set, and every single-choice setter assigns it.
         */
        private int mCheckedItem;
        private boolean[] mCheckedItems;
        /**
         * Theme resource id; 0 means the default theme.
         */
        private int mTheme;
        /**
         * Icon resource id; 0 means no icon is set.
         */
        private int mIconResId;
        private boolean mCancelable;
        private boolean mInverseBackgroundForced;


        /**
         * Resolves the string now, so the parcel carries text rather than an id.
         */
        public Builder setTitle(int textId) {
            mTitle = mContext.getString(textId);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int textId) {
            mMessage = mContext.getString(textId);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setIcon(int iconResId) {
            mIconResId = iconResId;
            return this;
        }

        public Builder setPositiveButton(int textId) {
            mPositiveButtonText = mContext.getString(textId);
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveButtonText = text;
            return this;
        }

        public Builder setNegativeButton(int textId) {
            mNegativeButtonText = mContext.getString(textId);
            return this;
        }

        public Builder setNegativeButton(String text) {
            mNegativeButtonText = text;
            return this;
        }

        public Builder setNeutralButton(int textId) {
            mNeutralButtonText = mContext.getString(textId);
            return this;
        }

        public Builder setNeutralButton(String text) {
            mNeutralButtonText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setInverseBackgroundForced(boolean inverseBackgroundForced) {
            mInverseBackgroundForced = inverseBackgroundForced;
            return this;
        }

        /**
         * Checks checkedItems here, then delegates to the CharSequence[] overload with the
         * resolved text array, which checks both arguments again.
         */
        public Builder setMultiChoiceItems(int itemsId, @NonNull boolean[] checkedItems) {
            if (checkedItems == null) {
                throw new IllegalArgumentException();
            }

            return setMultiChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItems);
        }

        /**
         * Maps each string id to its text through the Context, giving one entry per id in order.
         * For example, ids {a, b} become ["text of a", "text of b"]. It then passes through the
         * List overload, which converts to a CharSequence array.
         */
        public Builder setMultiChoiceItems(@NonNull int[] itemIds, @NonNull boolean[] checkedItems) {
            List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), new JSAArrayUtil.MapFunction<Integer, String>() {
                @Override
                public String map(Integer itemId) {
                    return mContext.getString(itemId);
                }
            });

            return setMultiChoiceItems(items, checkedItems);
        }

        /**
         * Stores the arrays as given, with no copy and no length check between items and checked
         * flags.
         */
        public Builder setMultiChoiceItems(@NonNull String[] items, @NonNull boolean[] checkedItems) {
            if (items == null ||
                    checkedItems == null) {
                throw new IllegalArgumentException();
            }

            mMultiChoiceItems = items;
            mCheckedItems = checkedItems;
            return this;
        }

        /**
         * Converts the list to a CharSequence array in list order and delegates; the array
         * overload rejects nulls.
         */
        public Builder setMultiChoiceItems(@NonNull List<? extends CharSequence> items, @NonNull boolean[] checkedItems) {
            return setMultiChoiceItems(JSAArrayUtil.toArray(items, CharSequence.class), checkedItems);
        }

        public Builder setMultiChoiceItems(@NonNull CharSequence[] items, @NonNull boolean[] checkedItems) {
            if (items == null ||
                    checkedItems == null) {
                throw new IllegalArgumentException();
            }

            mMultiChoiceItems = items;
            mCheckedItems = checkedItems;
            return this;
        }

        /**
         * Loads a string-array resource and delegates; only the overloads that take arrays or
         * lists check for null.
         */
        public Builder setSingleChoiceItems(int itemsId, int checkedItem) {
            return setSingleChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItem);
        }

        /**
         * Resolves each id to text in order, as in the multi-choice overload, and then goes
         * through the List overload.
         */
        public Builder setSingleChoiceItems(@NonNull int[] itemIds, int checkedItem) {
            List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), new JSAArrayUtil.MapFunction<Integer, String>() {
                @Override
                public String map(Integer itemId) {
                    return mContext.getString(itemId);
                }
            });

            return setSingleChoiceItems(items, checkedItem);
        }

        public Builder setSingleChoiceItems(@NonNull String[] items, int checkedItem) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            mSingleChoiceItems = items;
            mCheckedItem = checkedItem;
            return this;
        }

        public Builder setSingleChoiceItems(@NonNull List<? extends CharSequence> items, int checkedItem) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            return setSingleChoiceItems(JSAArrayUtil.toArray(items, CharSequence.class), checkedItem);
        }

        /**
         * Stores the items and the preselected position as given; the position is not checked
         * against the array length.
         */
        public Builder setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem) {
            if (items == null) {
                throw new IllegalArgumentException();
            }


            mSingleChoiceItems = items;
            mCheckedItem = checkedItem;
            return this;
        }

        /**
         * Loads the text array for the resource id and stores it as plain items, which fire
         * onItemClicked and close the dialog.
         */
        public Builder setItems(int itemsId) {
            return setItems(mContext.getResources().getTextArray(itemsId));
        }

        /**
         * Resolves each id to text in order and stores the result through the List overload.
         */
        public Builder setItems(@NonNull int[] itemIds) {
            List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), new JSAArrayUtil.MapFunction<Integer, String>() {
                @Override
                public String map(Integer itemId) {
                    return mContext.getString(itemId);
                }
            });

            return setItems(items);
        }

        public Builder setItems(@NonNull String[] items) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            mItems = items;
            return this;
        }

        public Builder setItems(@NonNull List<? extends CharSequence> items) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            return setItems(JSAArrayUtil.toArray(items, CharSequence.class));
        }

        public Builder setItems(@NonNull CharSequence[] items) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            mItems = items;
            return this;
        }

        /**
         * Writes fields in the exact order the Parcel constructor reads them; the Context is
         * deliberately not written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mTitle);
            dest.writeString(mMessage);
            dest.writeString(mPositiveButtonText);
            dest.writeString(mNegativeButtonText);
            dest.writeString(mNeutralButtonText);
            JSAParcelUtil.writeCharSequenceArray(dest, mItems, flags);
            JSAParcelUtil.writeCharSequenceArray(dest, mMultiChoiceItems, flags);
            JSAParcelUtil.writeCharSequenceArray(dest, mSingleChoiceItems, flags);
            dest.writeInt(mCheckedItem);
            dest.writeInt(mTheme);
            dest.writeInt(mIconResId);
            dest.writeInt(mCancelable ? 1 : 0);
            dest.writeInt(mInverseBackgroundForced ? 1 : 0);
            // A null mCheckedItems is written as a null array, which createBooleanArray reads back
            // as null.
            dest.writeBooleanArray(mCheckedItems);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        /**
         * Required for Parcelable; Bundle.getParcelable uses it to rebuild the Builder through the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<Builder> CREATOR = new Creator<Builder>() {
            public Builder[] newArray(int size) {
                return new Builder[size];
            }

            public Builder createFromParcel(Parcel source) {
                return new Builder(source);
            }
        };

    }


    /**
     * Event for a tap on a plain list item. mWhich is the position of the item tapped.
     */
    public static final class ItemDialogEvent extends JSADialog.DialogEvent {

        /**
         * Numeric type code that identifies this event; the String name beside it is kept only for
         * older callers.
         */
        public static final int EVENT_TYPE_ITEM = 203;

        @Deprecated
        public static final String EVENT_ITEM = "item";

        private final int mWhich;

        protected ItemDialogEvent(JSADialog dialog, int which) {
            super(dialog, EVENT_TYPE_ITEM, EVENT_ITEM);
            mWhich = which;
        }

        public int getWhich() {
            return mWhich;
        }

    }

    /**
     * Event for choosing an entry in a single-choice list; the dialog is dismissed before it is
     * sent.
     */
    public static final class SingleChoiceDialogEvent extends JSADialog.DialogEvent {

        public static final int EVENT_TYPE_SINGLE_CHOICE = 202;

        @Deprecated
        public static final String EVENT_SINGLE_CHOICE = "singlechoice";

        private final int mWhich;

        protected SingleChoiceDialogEvent(JSADialog dialog, int which) {
            super(dialog, EVENT_TYPE_SINGLE_CHOICE, EVENT_SINGLE_CHOICE);
            mWhich = which;
        }

        public int getWhich() {
            return mWhich;
        }

    }

    /**
     * Event for one toggle in a multi-choice list. mWhich is the position of the item and
     * mIsChecked is its state after the toggle.
     */
    public static final class MultiChoiceDialogEvent extends JSADialog.DialogEvent {

        public static final int EVENT_TYPE_MULTI_CHOICE = 201;

        @Deprecated
        public static final String EVENT_MULTI_CHOICE = "multichoice";

        private final int mWhich;
        private final boolean mIsChecked;

        protected MultiChoiceDialogEvent(JSADialog dialog, int which, boolean isChecked) {
            super(dialog, EVENT_TYPE_MULTI_CHOICE, EVENT_MULTI_CHOICE);
            mWhich = which;
            mIsChecked = isChecked;
        }

        public int getWhich() {
            return mWhich;
        }

        public boolean getIsChecked() {
            return mIsChecked;
        }

    }

}
