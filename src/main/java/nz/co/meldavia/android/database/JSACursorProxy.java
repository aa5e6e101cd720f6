package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;

/**
 * Cursor wrapper that keeps a reference to the cursor it wraps.
 * 
 */
@SuppressLint("NewApi")
public class JSACursorProxy extends CursorWrapper {

	/**
	 * Kept here as well as in the wrapper so subclasses can return it with a narrower type.
	 */
	private final Cursor mCursor;

	/**
	 * Creates a new CursorProxy object.
	 * 
	 * @param cursor Cursor to wrap.
	 */
	public JSACursorProxy(Cursor cursor) {
		super(cursor);
		mCursor = cursor;
	}

	/**
	 * Gets the wrapped Cursor.
	 * 
	 * @return The wrapped Cursor.
	 */
	@SuppressLint("NewApi")
	@Override
	public Cursor getWrappedCursor() {
		return mCursor;
	}

	/**
	 * Cursor proxy designated for wrapping {@link SQLiteCursor} objects.
	 * 
	 */
	public static class SQLiteCursorProxy extends JSACursorProxy {

		/**
		 * Creates a new CursorProxy object.
		 * 
		 * @param cursor Cursor to wrap.
		 */
		public SQLiteCursorProxy(SQLiteCursor cursor) {
			super(cursor);
		}

		@Override
		public SQLiteCursor getWrappedCursor() {
			// The cast holds because the only constructor takes an SQLiteCursor.
			return (SQLiteCursor) super.getWrappedCursor();
		}

		/**
		 * Gets the {@link CursorWindow} of the wrapped Cursor. Will be null if there is no contained window.
		 * 
		 * @return The {@link CursorWindow} of the wrapped Cursor.
		 */
		public CursorWindow getWindow() {
			// The window belongs to the wrapped cursor and may be null, as described above.
			return getWrappedCursor().getWindow();
		}

	}

	/**
	 * Cursor proxy object that contains some additional information about its cursor, allowing it to be cloned at a later time. A cloneable
	 * cursor object, on call to {@link #clone(SQLiteDatabase)}, handles the execution of the original query and the creation of a new
	 * cursor proxy object.
	 * 
	 */
	public static class CloneableCursorProxy extends JSACursorProxy {

		protected final String mSelection;
		protected final String[] mSelectionArgs;

		/**
		 * Constructor for the object.
		 * 
		 * @param cursor Cursor to wrap.
		 * @param selection Selection to pass into a SQLite database query.
		 * @param selectionArgs Selection args to pass into a SQLite database query.
		 * @see SQLiteDatabase#rawQuery(String, String[])
		 */
		public CloneableCursorProxy(Cursor cursor, String selection, String[] selectionArgs) {
			super(cursor);

			// need to specifically copy the strings so changes to the original don't mess things up later
			mSelection = selection != null ? new String(selection) : null;
			// The arguments are copied so changes to the caller's array do not change the query
			// rerun by clone.
			mSelectionArgs = selectionArgs != null ? JSAArrayUtil.clone(selectionArgs, String.class) : null;
		}

		/**
		 * Clones the original cursor using the given SQLiteDatabase object.
		 * 
		 * @param database Database to use to retrieve a cursor.
		 * @return Cloned cursor proxy based off the same database query.
		 */
		public CloneableCursorProxy clone(SQLiteDatabase database) {

			String mSelection = this.mSelection;
			String[] mSelectionArgs = this.mSelectionArgs;

			Cursor cursor;

			if (database instanceof SQLiteDatabase)
				cursor = SQLiteInstrumentation.rawQuery(database, mSelection, mSelectionArgs);
			else
				cursor = database.rawQuery(mSelection, mSelectionArgs);

			// load cursor, just in case
			if (cursor != null)
				cursor.getCount();

			// need to specifically copy the strings so changes to the original don't mess things up later
			String selection = this.mSelection != null ? new String(this.mSelection) : null;
			String[] selectionArgs = this.mSelectionArgs != null ? JSAArrayUtil.clone(this.mSelectionArgs, String.class) : null;

			// The new proxy gets its own copies of the query and arguments, so clones do not share
			// arrays.
			return new CloneableCursorProxy(cursor, selection, selectionArgs);

		}

	}

	/**
	 * Cursor proxy object that closes its wrapped cursor on a new thread.
	 * 
	 */
	public static class BackgroundCursorProxy extends JSACursorProxy {

		/**
		 * Constructor for the object.
		 * 
		 * @param cursor Cursor to wrap.
		 */
		public BackgroundCursorProxy(Cursor cursor) {
			super(cursor);
		}

		@Override
		public void close() {
			Cursor cursor = getWrappedCursor();

			// A nested background proxy is closed through its own close, so only the innermost
			// cursor is handed to the background thread.
			if (cursor instanceof BackgroundCursorProxy)
				((BackgroundCursorProxy) cursor).close();
			else
				JSADatabaseUtil.closeCursorOnNewThread(cursor);

		}

	}

}
