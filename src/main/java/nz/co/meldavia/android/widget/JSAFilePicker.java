/*
 * A vertical LinearLayout that browses the file system below a highest directory and, depending on
 * the action mode, lets the user pick a file or the current directory. After inflation it binds
 * its child views by platform ids. Each navigation (a list click, jumpToParentDirectory or
 * setCurrentDirectory) moves mCurrentDirectory and notifies the Listener. It then reloads the
 * sorted, filtered entries through updateListAdapter and refreshes the path label, empty view and
 * action button through updateView. One filename filter, which reads the action and pattern
 * fields, drives both the list contents and the emptiness check.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class JSAFilePicker extends LinearLayout {

	/**
	 * In browse mode the action button stays hidden. Pick-file mode shows it only once a file is
	 * selected. Pick-directory mode always shows it and hides plain files from the list.
	 */
	public static final int ACTION_BROWSE = 0;
	public static final int ACTION_PICK_FILE = 1;
	public static final int ACTION_PICK_DIRECTORY = 2;

	/**
	 * Upper bound for navigation: jumpToParentDirectory stops here, and setCurrentDirectory
	 * rejects directories whose canonical path does not start with this one's canonical path.
	 */
	protected File mHighestDirectory;
	protected File mCurrentDirectory;
	/**
	 * Matched against a file's whole absolute path with matches(), and never applied to
	 * directories; null lets every file through.
	 */
	protected Pattern mFileFilterPattern;

	protected int mAction;
	/**
	 * Layout inflated for each list row; when the widget is built from XML and no row is given,
	 * the default is jsa__file_picker_row.
	 */
	protected int mRowResource;
	protected int mFileImageResource;
	protected int mDirectoryImageResource;

	protected Listener mListener;
	protected FilePickerArrayAdapter mListAdapter;

	protected TextView mPathTextView;
	protected ListView mListView;
	protected View mActionButton;
	protected View mEmptyView;

	public JSAFilePicker(Context context) {
		super(context);
		// Both constructors start one level above external storage as the highest directory and
		// inside external storage as the current one.
		mHighestDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile();
		mCurrentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		mAction = ACTION_BROWSE;
		setOrientation(LinearLayout.VERTICAL);
	}

	public JSAFilePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mHighestDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile();
		this.mCurrentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		this.mAction = ACTION_BROWSE;
		// Attributes are read here, so XML values override the defaults set just above.
		initialiseAttributes(attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	protected void initialiseAttributes(AttributeSet attrs) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSAFilePicker);
		// The integer attribute maps onto the ACTION_* constants; without it the widget browses.
		this.mAction = a.getInt(R.styleable.JSAFilePicker_jsaAction, ACTION_BROWSE);
		this.mRowResource = a.getResourceId(R.styleable.JSAFilePicker_jsaRow, R.layout.jsa__file_picker_row);
		this.mFileImageResource = a.getResourceId(R.styleable.JSAFilePicker_jsaFileImage, 0);
		this.mDirectoryImageResource = a.getResourceId(R.styleable.JSAFilePicker_jsaDirectoryImage, 0);
		String fileFilterPatternString = a.getString(R.styleable.JSAFilePicker_jsaFileFilterPattern);
		if (fileFilterPatternString != null) {
			// An invalid expression makes Pattern.compile throw PatternSyntaxException out of the
			// constructor.
			this.mFileFilterPattern = Pattern.compile(fileFilterPatternString);
		}
		// The TypedArray goes back to the framework pool and must not be read after this.
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The path label (text1) and the empty view are optional; the list and button1 are
		// required.
		this.mPathTextView = (TextView) findViewById(android.R.id.text1);
		this.mListView = (ListView) findViewById(android.R.id.list);
		this.mActionButton = findViewById(android.R.id.button1);
		this.mEmptyView = findViewById(android.R.id.empty);

		// Both are dereferenced without null checks in initialiseViews and updateView.
		if (this.mListView == null || this.mActionButton == null)
			throw new RuntimeException("android:id/list and com.example.project:id/button must be included in the layout");

		// Order matters: updateView reads mListAdapter.getSelectedIndex, so the adapter must be
		// created first.
		initialiseViews();
		updateListAdapter(false);
		updateView();
	}

	protected void initialiseViews() {
		// Single choice mode lets setItemChecked highlight the one picked file.
		this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position, id);
			}
		});

		this.mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionButtonClick();
			}
		});

	}

	/**
	 * Only the button visibility is refreshed; the listed entries keep the old action's filtering
	 * until the next updateListAdapter.
	 */
	public void setAction(int newAction) {
		this.mAction = newAction;
		updateView();
	}

	/**
	 * A forced rebuild is needed because the adapter copies the image ids when it is constructed.
	 */
	public void setFileImage(int newResourceId) {
		this.mFileImageResource = newResourceId;
		updateListAdapter(true);
	}

	public void setDirectoryImage(int newResourceId) {
		this.mDirectoryImageResource = newResourceId;
		updateListAdapter(true);
	}

	public void setRow(int newResourceId) {
		this.mRowResource = newResourceId;
		updateListAdapter(true);
	}

	/**
	 * Re-lists the directory with the same filter as the adapter, so emptiness always reflects the
	 * current action and pattern.
	 */
	protected void updateView() {
		File[] content = this.mCurrentDirectory.listFiles(new FilePickerFilenameFilter());
		boolean isEmpty = (content == null || content.length == 0);

		if (this.mPathTextView != null) {
			this.mPathTextView.setText(this.mCurrentDirectory.getAbsolutePath());
		}

		// The list is hidden only when there is both nothing to show and an empty view to show
		// instead.
		this.mListView.setVisibility((isEmpty && (this.mEmptyView != null)) ? View.GONE : View.VISIBLE);
		if (this.mEmptyView != null)
			this.mEmptyView.setVisibility((isEmpty) ? View.VISIBLE : View.GONE);

		// For example, in pick-file mode with no selection (index -1) the button is GONE; clicking
		// a file sets the index and the following updateView shows it.
		this.mActionButton.setVisibility((this.mAction == ACTION_PICK_DIRECTORY || (this.mAction == ACTION_PICK_FILE && this.mListAdapter.getSelectedIndex() != -1)) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reloads the list from mCurrentDirectory. Passing forced, or having no adapter yet, first
	 * replaces the adapter so new row or image resources take effect.
	 */
	protected void updateListAdapter(boolean forced) {
		if (this.mListAdapter == null || forced) {
			createListAdapter();
		}

		List<File> filteredfiles = JSAArrayUtil.toArrayList(this.mCurrentDirectory.listFiles(new FilePickerFilenameFilter()));
		// isEmpty covers both a null result, which listFiles gives when the directory cannot be
		// read, and a directory with no accepted entries.
		boolean isEmpty = (filteredfiles == null || filteredfiles.size() == 0);

		if (!isEmpty) {
			Collections.sort(filteredfiles, new FileComparator());
		}

		// Clears the ListView's checked highlight so it does not land on an unrelated entry of the
		// new directory.
		if (this.mListView.getCheckedItemPosition() != AdapterView.INVALID_POSITION) {
			this.mListView.setItemChecked(this.mListView.getCheckedItemPosition(), false);
		}
		this.mListAdapter.clear();
		// The selection is reset along with the items, so a selected index never points into the
		// previous directory's list.
		this.mListAdapter.clearSelectedIndices();
		if (!isEmpty)
			this.mListAdapter.addAllSupport(filteredfiles);
	}

	protected void createListAdapter() {
		// The adapter starts without items; updateListAdapter fills it right after.
		this.mListAdapter = new FilePickerArrayAdapter(getContext(), this.mRowResource, null, this.mFileImageResource, this.mDirectoryImageResource);
		this.mListView.setAdapter(this.mListAdapter);
	}

	/**
	 * A directory click navigates into it, telling the Listener before the list reloads. A file
	 * click marks it selected and checked. Either way updateView then updates the action button.
	 */
	protected void onListItemClick(int position, long id) {
		File file = this.mListAdapter.getItem(position);
		if (file.isDirectory()) {
			this.mCurrentDirectory = file;
			if (this.mListener != null)
				this.mListener.onCurrentDirectoryChange(this.mCurrentDirectory);
			updateListAdapter(false);
		} else {
			this.mListAdapter.setSelectedIndex(position);
			this.mListView.setItemChecked(position, true);
		}
		updateView();
	}

	/**
	 * Pick-file mode needs a selected file, and pick-directory mode reports mCurrentDirectory.
	 * Browse mode, or a missing Listener, does nothing.
	 */
	protected void onActionButtonClick() {
		if (this.mListener != null) {
			if (this.mAction == ACTION_PICK_FILE && this.mListAdapter != null && this.mListAdapter.getSelectedIndex() != -1) {
				this.mListener.onFilePick(this.mListAdapter.getItem(this.mListAdapter.getSelectedIndex()));
			} else if (this.mAction == ACTION_PICK_DIRECTORY) {
				this.mListener.onDirectoryPick(this.mCurrentDirectory);
			}
		}
	}

	/**
	 * Returns true only when it moved up. It returns false at the highest directory and at the
	 * file system root, where getParentFile is null. File.equals compares abstract paths, not
	 * canonical ones.
	 */
	public boolean jumpToParentDirectory() {
		boolean result = false;
		if (!this.mCurrentDirectory.equals(this.mHighestDirectory)) {
			File parent = this.mCurrentDirectory.getParentFile();
			if (parent != null) {
				this.mCurrentDirectory = parent;
				if (this.mListener != null)
					this.mListener.onCurrentDirectoryChange(this.mCurrentDirectory);
				updateListAdapter(false);
				updateView();
				result = true;
			}
		}

		return result;
	}

	/*
	 * Highest Directory
	 */

	public File getHighestDirectory() {
		return this.mHighestDirectory;
	}

	public boolean setHighestDirectory(File newHighestDirectory) throws IOException {
		boolean result = false;
		// The != test compares references, so a different File object naming the same directory is
		// still accepted.
		if (newHighestDirectory != null && newHighestDirectory.isDirectory() && newHighestDirectory != this.mHighestDirectory) {
			this.mHighestDirectory = newHighestDirectory;
			// ensure that current directory is within the bounds of new highest directory
			if (!this.mCurrentDirectory.getCanonicalPath().startsWith(this.mHighestDirectory.getCanonicalPath())) {
				setCurrentDirectory(this.mHighestDirectory); // TODO- what if there is a custom rule for setting current directory with highest directory change!
			}
			result = true;
		}
		return result;
	}

	/*
	 * Current Directory
	 */

	public File getCurrentDirectory() {
		return this.mCurrentDirectory;
	}

	public boolean setCurrentDirectory(File newCurrentDirectory) throws IOException {
		boolean result = false;
		// Rejects null, non-directories, the same File object and anything whose canonical path
		// falls outside the highest directory. It returns false without changing state;
		// getCanonicalPath may throw IOException.
		if (newCurrentDirectory != null && newCurrentDirectory.isDirectory() && newCurrentDirectory != this.mCurrentDirectory && newCurrentDirectory.getCanonicalPath().startsWith(this.mHighestDirectory.getCanonicalPath())) {
			this.mCurrentDirectory = newCurrentDirectory;
			if (this.mListener != null)
				this.mListener.onCurrentDirectoryChange(this.mCurrentDirectory);
			updateListAdapter(false);
			updateView();
			result = true;
		}
		return result;
	}

	/*
	 * File Filter Pattern
	 */

	public Pattern getFileFilterPattern() {
		return this.mFileFilterPattern;
	}

	public void setFileFilterPattern(Pattern fileFilterPattern) {
		// A null pattern is ignored and the previous one stays in place; a new pattern refilters
		// the current listing.
		if (fileFilterPattern != null && fileFilterPattern != this.mFileFilterPattern) {
			this.mFileFilterPattern = fileFilterPattern;
			updateListAdapter(false);
			updateView();
		}
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	protected class FilePickerFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File directory, String filename) {
			// For example, with the pattern .*\.txt, /x/a.txt is shown, /x/a.txt.bak is hidden,
			// and directories are always shown unless they are excluded by mode.
			File file = new File(directory, filename);
			// directory picking hides files; otherwise files are shown unless they fail the filter pattern
			return !(JSAFilePicker.this.mAction == ACTION_PICK_DIRECTORY && !file.isDirectory()) && (file.isDirectory() || JSAFilePicker.this.mFileFilterPattern == null || JSAFilePicker.this.mFileFilterPattern.matcher(file.getAbsolutePath()).matches());
		}

	}

	protected static class FileComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			// Sorts case-insensitively by name in the default locale, with directories and files
			// interleaved rather than grouped.
			return lhs.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
		}

	};

	/**
	 * Holds a row's views: the icon is optional, while text1 must exist because updateRow writes
	 * the name to it unconditionally.
	 */
	protected static class FilePickerRowWrapper extends JSACustomRowWrapper {

		protected ImageView mImageView;
		protected TextView mTextView;

		public FilePickerRowWrapper(View row) {
			super(row);
			this.mImageView = (ImageView) row.findViewById(android.R.id.icon);
			this.mTextView = (TextView) row.findViewById(android.R.id.text1);

			if (this.mTextView == null)
				throw new RuntimeException("com.example.project:id/textview must be included in the layout");
		}

	}

	/**
	 * Shows each File's name and chooses the directory or file image; both image ids are fixed for
	 * this adapter's lifetime.
	 */
	protected static class FilePickerArrayAdapter extends JSACustomArrayAdapter<File, FilePickerRowWrapper> {

		protected int mFileImageResource;
		protected int mDirectoryImageResource;

		public FilePickerArrayAdapter(Context context, int resource, List<File> objects, int newFileImageResource, int newDirectoryImageResource) {
			super(FilePickerRowWrapper.class, context, resource, objects);
			this.mFileImageResource = newFileImageResource;
			this.mDirectoryImageResource = newDirectoryImageResource;
		}

		@Override
		protected void updateRow(FilePickerRowWrapper wrapper, File file) {
			if (wrapper.mImageView != null) {
				wrapper.mImageView.setImageResource(file.isDirectory() ? this.mDirectoryImageResource : this.mFileImageResource);
			}
			wrapper.mTextView.setText(file.getName());
		}
	}

	/**
	 * Callbacks fire synchronously on navigation and when the action button is pressed.
	 */
	public interface Listener {
		void onCurrentDirectoryChange(File currentDirectory);

		void onFilePick(File file);

		void onDirectoryPick(File currentDirectory);
	}
}
