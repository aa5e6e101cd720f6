/*
 * Builds an AlertDialog that asks for a file name under a root path, warns when that file already
 * exists and routes Save and Cancel through event listeners. Builder inflates the layout and
 * installs two ClickHandlers as the button listeners. create() then makes a Controller for the
 * dialog, registers it with both handlers and hands it to them, so every DialogEvent carries it. A
 * button press goes from its ClickHandler through the composite listener to the Controller, which
 * dismisses or cancels, and to any listener added with addSaveClickHandler or
 * addCancelClickHandler. BuilderParams holds the state shared by the Builder, the Controller and
 * the handlers.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAFileUtil;

/**
 * This is a very basic save file dialog.
 *
 */
public final class JSASaveFileDialogUtil
{
	/**
	 * Ties the filename field to the dialog, refreshing the warning and the Save button on every
	 * edit and closing the dialog when a save or cancel event arrives.
	 */
	public static class Controller implements JSAOnEventListener<DialogEvent>, TextView.OnEditorActionListener, TextWatcher
	{
		protected AlertDialog mDialog;
		protected BuilderParams mBuilderParams;

		protected TextView mOverwriteTextView;
		protected EditText mEditText;

		public Controller(AlertDialog dialog, BuilderParams builderParams)
		{
			mDialog = dialog;
			mBuilderParams = builderParams;

			mOverwriteTextView = (TextView) mBuilderParams.view.findViewById(R.id.overwrite_textview);

			mEditText = (EditText) mBuilderParams.view.findViewById(R.id.filename_edittext);
			// The watcher is attached before setText, so setting the starting name already runs
			// updateView; mOverwriteTextView must be assigned before this point.
			mEditText.addTextChangedListener(this);
			mEditText.setText(mBuilderParams.startingFileName);
			mEditText.setOnEditorActionListener(this);

			// getButton returns null until the dialog has been shown, so the Save button state is
			// applied again on show.
			mDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					updateView();
				}
			});

			updateView();
		}

        public AlertDialog getDialog()
        {
            return mDialog;
        }

		protected void updateView()
		{
			String filename = mEditText.getText().toString();
			// An empty name disables Save and hides the overwrite warning even when the root path
			// itself exists.
			boolean isEmpty = (filename == null || filename.equals(""));
			boolean fileExists = JSAFileUtil.exists(mBuilderParams.filePathRoot, filename);

			mOverwriteTextView.setVisibility(fileExists && !isEmpty ? View.VISIBLE : View.GONE);

			Button posButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(posButton != null)
				posButton.setEnabled(!isEmpty);
		}

		public void onEvent(DialogEvent event)
		{
			if(event.getType().equals(DialogEvent.EVENT_SAVE))
				onSaveClick();
			else if(event.getType().equals(DialogEvent.EVENT_CANCEL))
				onCancelClick();
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Done on the keyboard with a non-empty name fires the save handler directly,
			// notifying the same listeners as the Save button, including this controller, which
			// dismisses; returning false leaves the action to default handling.
			if(actionId == EditorInfo.IME_ACTION_DONE && !getFileName().equals(""))
			{
				mBuilderParams.saveClickHandler.onEvent();
			}
			return false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			updateView();
		}

		protected void onSaveClick()
		{
			// Save ends with dismiss and Cancel with cancel, so only Cancel reaches a cancel
			// listener set on the dialog.
			mDialog.dismiss();
		}

		protected void onCancelClick()
		{
			mDialog.cancel();
		}

		public String getFullFilePath()
		{
			// Built from the root and the text at call time, so it should be read while the save
			// event is being handled.
			return JSAFileUtil.buildPath(mBuilderParams.filePathRoot, getFileName());
		}

		public String getFileName()
		{
			return mEditText.getText().toString();
		}
	}

	public static class Builder extends AlertDialog.Builder
	{
		/**
		 * Created per builder and shared by reference with the Controller and both handlers.
		 */
		protected BuilderParams mBuilderParams = new BuilderParams();

		public Builder(Context context, String filePathRoot)
		{
			super(context);

			mBuilderParams.context = context;
			mBuilderParams.filePathRoot = filePathRoot;

			// Defaults are set in the constructor so the title, buttons and view exist before
			// callers override them.
			initialiseDefaultProperties();
		}

		protected void initialiseDefaultProperties()
		{
			setTitle(R.string.JSASaveFileDialog_title);

			mBuilderParams.saveClickHandler = new ClickHandler(DialogEvent.EVENT_SAVE);
			mBuilderParams.cancelClickHandler = new ClickHandler(DialogEvent.EVENT_CANCEL);

			setPositiveButton(R.string.JSASaveFileDialog_save, mBuilderParams.saveClickHandler);
			setNegativeButton(android.R.string.cancel, mBuilderParams.cancelClickHandler);

			mBuilderParams.view = LayoutInflater.from(mBuilderParams.context).inflate(R.layout.jsa__save_file_dialog, null);
			setView(mBuilderParams.view);
		}

		public Builder addCancelClickHandler(JSAOnEventListener<DialogEvent> onCancelClickHandler)
		{
			// Listeners added here before create() are notified along with the controller that
			// create() registers.
			if(mBuilderParams.cancelClickHandler != null)
				mBuilderParams.cancelClickHandler.registerListener(onCancelClickHandler);

			return this;
		}

		public Builder addSaveClickHandler(JSAOnEventListener<DialogEvent> onSaveClickHandler)
		{
			if(mBuilderParams.saveClickHandler != null)
				mBuilderParams.saveClickHandler.registerListener(onSaveClickHandler);

			return this;
		}

		public Builder setStartingFileName(String startingFileName)
		{
			mBuilderParams.startingFileName = startingFileName;

			return this;
		}

        @Override
        public AlertDialog create()
        {
            AlertDialog dialog = super.create();

            // The controller is made after super.create() because it needs the dialog to set the
            // show listener and to read its buttons.
            Controller controller = new Controller(dialog, mBuilderParams);
            addCancelClickHandler(controller);
            addSaveClickHandler(controller);

            // The handlers get the controller only here, so events they raise carry it as their
            // source.
            mBuilderParams.cancelClickHandler.setController(controller);
            mBuilderParams.saveClickHandler.setController(controller);

            return dialog;
        }
	}

	protected static class ClickHandler implements DialogInterface.OnClickListener, JSAICompositeEventListener<DialogEvent>
	{
		protected Controller mController;
		/**
		 * Fans each click out to every registered listener.
		 */
		protected JSACompositeEventListener<DialogEvent> mListener = new JSACompositeEventListener<DialogEvent>();
		protected String mEventType;

		protected ClickHandler(String eventType)
		{
			mEventType = eventType;
		}

		protected void setController(Controller controller)
		{
			mController = controller;
		}

		public void onEvent()
		{
			// onEvent and onClick send the same event; onEvent lets code raise a click without a
			// dialog button, as the keyboard Done action does.
			mListener.onEvent(new DialogEvent(mController, mEventType));
		}

		public void onClick(DialogInterface dialog, int which)
		{
			mListener.onEvent(new DialogEvent(mController, mEventType));
		}

		public boolean isListenerRegistered(JSAOnEventListener<DialogEvent> listener)
		{
			return mListener.isListenerRegistered(listener);
		}

		public boolean registerListener(JSAOnEventListener<DialogEvent> listener)
		{
			return mListener.registerListener(listener);
		}

		public boolean registerListener(JSAOnEventListener<DialogEvent> listener, boolean weaklyReferenceListener)
		{
			return mListener.registerListener(listener, weaklyReferenceListener);
		}

		public boolean unregisterListener(JSAOnEventListener<DialogEvent> listener)
		{
			return mListener.unregisterListener(listener);
		}
	}

	public static class DialogEvent extends JSAEvent
	{
		/**
		 * Controller.onEvent compares event types against these with equals.
		 */
		protected static final String EVENT_CANCEL = "cancel";
		protected static final String EVENT_SAVE = "save";

		protected Controller mController;
		protected String mType;

		public DialogEvent(Controller controller, String type)
		{
			mController = controller;
			mType = type;
		}

		public Controller getController()
		{
			return mController;
		}

		public String getType()
		{
			return mType;
		}
	}

	protected static class BuilderParams
	{
		protected Context context;
		protected String filePathRoot;
		protected View view;

		protected ClickHandler cancelClickHandler;
		protected ClickHandler saveClickHandler;

		protected String startingFileName;
	}
}
