package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * A utility class to assist in the development of an Android database.
 *
 * <p>This class is a generic class parameterised by three values:</p>
 *
 * <ol>
 *     <li>The type of object to be manipulated in the database</li>
 *     <li>An object to be used to provide additional information on the properties to be included
 *         for a particular query (i.e. to assist in performing more than one query type and potentially
 *         assist in performing some simple joins).</li>
 *     <li>An object to be used to provide additional information on the properties to be included
 *         for an insert/update operation (i.e. for when more than one insert/update operation is required
 *         and they require different columns to be updated). This is particularly useful in preventing
 *         inserts/updates of invalid objects as the type of object may be such that not all column
 *         values should be overwritten (e.g. a simple object which represents a subset of data for
 *         a specific user would clear all other previously inserted information if an insert/update
 *         operation were to be performed)</li>
 * </ol>
 *
 * <p>The two latter parameters are both objects which extend {@link QueryParams} and
 * {@link UpdateParams} respectively (which themselves are empty classes).</p>
 *
 * @param <T>
 * The type of item stored in the table
 * @param <Q>
 * A class derived from {@link QueryParams}
 * @param <U>
 * A class derived from {@link UpdateParams}
 *
 */
public abstract class JSADbBase<T,Q extends JSADbBase.QueryParams,U extends JSADbBase.UpdateParams> {

   /* ********************************************************************************************
    * PUBLIC CLASSES
    **********************************************************************************************/
   /**
    * This class is for use by those database classes where the query parameters need not be
    * specified.<br/><br/>
    *
    * <b>REMEMBER:</b> this extends {@link JSADbBase} with the last two generic parameters being
    * assigned onto {@link QueryParams} and {@link UpdateParams} respectively.
    *
    * @param <T>
    * The type of item stored in the table
    *
    */
   public static abstract class SimpleDbBase<T> extends JSADbBase<T, QueryParams, UpdateParams>
   {
      /* ****************************************************************************************
       * INITIALISATION
       ******************************************************************************************/
      /**
       * Multi-constructor for convenience purposes which calls {@link JSADbBase#JSADbBase()}, so
       * operation timings are not logged.
       */
      public SimpleDbBase()
      {
         super();
      }
      //---------------------------------------------------------------------------------------------
      /**
       * Multi-constructor for convenience purposes which calls <code>super(logTimings)</code>.
       *
       * @param logTimings
       * A <code>boolean</code> flag to indicate whether operation timings should be logged. This can
       * be useful during development to assess performance and to understand why large database
       * operations might be running slowly/quickly
       */
      public SimpleDbBase(boolean logTimings)
      {
         super(logTimings);
      }
   }
   //=============================================================================================

   /* ********************************************************************************************
    * PARAMETER CLASSES
    **********************************************************************************************/
   /**
    * Base class for the parameters passed to insert/update operations.
    */
    public static class UpdateParams { }
    //=============================================================================================
    /**
     * Base class for the parameters passed to query operations.
     */
    public static class QueryParams { }

   /* ********************************************************************************************
    * CONSTANT VARIABLES
    **********************************************************************************************/
   protected static final String SQLITE_INTEGER                           = "INTEGER";
   protected static final String SQLITE_TEXT                              = "TEXT";
   protected static final String SQLITE_BLOB                              = "BLOB";
   protected static final String SQLITE_REAL                              = "REAL";
   protected static final String SQLITE_PRIMARY_KEY                       = "PRIMARY KEY";
   protected static final String SQLITE_AUTOINCREMENT                     = "AUTOINCREMENT";
   protected static final String SQLITE_NOT_NULL                          = "NOT NULL";
   protected static final String SQLITE_UNIQUE                            = "UNIQUE";

   /**
    * These defaults are used by the chunked overloads that take no timings. Any value passed below
    * the MIN_ constants is raised to them.
    */
   protected static final long DEFAULT_CHUNK_OPERATION_TIME               = 1000;   // in milliseconds
   protected static final long DEFAULT_CHUNK_SLEEP_TIME                   = 500;    // in milliseconds
   protected static final long MIN_CHUNK_OPERATION_TIME                   = 100;    // in milliseconds
   protected static final long MIN_CHUNK_SLEEP_TIME                       = 100;    // in milliseconds

   protected static final int MIN_CHUNK_SIZE                              = 1;

   /**
    * Selects the per-item operation inside processItems and processChunkedItems. Any other value
    * makes every item fail.
    */
   protected static final int PROCESS_INSERT                              = 0;
   protected static final int PROCESS_INSERT_OR_UPDATE                    = 1;
   protected static final int PROCESS_INSERT_OR_IGNORE                    = 2;
   protected static final int PROCESS_UPDATE                              = 3;
   
   /* ********************************************************************************************
    * PROTECTED VARIABLES
    **********************************************************************************************/
   protected final boolean mLogTimings;

   /* ********************************************************************************************
    * INITIALISATION
    **********************************************************************************************/
   public JSADbBase()
   {
      // Timing logs are off unless a subclass passes true.
      mLogTimings = false;
   }
   //---------------------------------------------------------------------------------------------
   public JSADbBase(boolean logTimings)
   {
      mLogTimings = logTimings;
   }

   /* ********************************************************************************************
    * OVERRIDE
    **********************************************************************************************/
   /**
    * Method to be implemented by the extending class which is to create the <i>SQLite</i> table
    * for the particular database. The use of this method is to set up the table ready for storage
    * purposes (for more information, see {@link #upgradeTable(SQLiteDatabase, int, int)};
    * <b>REMEMBER:</b> it is up to the implementation to ensure that it closes any cursors that
    * have been opened within the method and also should ensure that it closes their queries/statements
    * and leaves the database in a clean state.
    *
    * @param database
    * An open <i>SQLite</i> {@link SQLiteDatabase} object representing the database on which the table
    * must be created
    *
    * @throws Exception
    * In case anything goes wrong during the creation
    *
    */
   public abstract void createTable(SQLiteDatabase database) throws Exception;
   //---------------------------------------------------------------------------------------------
   /**
    * Method to be implemented by the extending class which is to return the relevant
    * {@link ContentValues} object for an insert into the database table based on the passed in
    * item. For implementation purposes, if options are required to dictate which items
    * in the passed in item are to be inserted, those option types will be specified by the template
    * type <tt>U</tt>.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @param item
    * The item to be inserted
    * @param database
    * An open <i>SQLite</i> {@link SQLiteDatabase} object representing the database into which the
    * item will ultimately be inserted.
    *
    * @return The {@link ContentValues} object
    *
    */
   protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase database,
         U updateParams);
   //---------------------------------------------------------------------------------------------
   /**
    * Method to be implemented by the extending class which is to return the relevant
    * {@link ContentValues} object for an update to the database table based on the passed in
    * item. For implementation purposes, if options are required to dictate which items
    * in the passed in item are to be inserted (in this case, updated), those option types will be
    * specified by the template type <tt>U</tt>.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p> 
    *
    * @param item
    * The item to be updated
    * @param database
    * An open <i>SQLite</i> {@link SQLiteDatabase} object representing the database which contains
    * the initial version of this item.
    *
    * @return The {@link ContentValues} object
    *
    */
   protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database,
         U updateParams);
   //---------------------------------------------------------------------------------------------
   /**
    * A method which returns the table name used by the extending class. This may be useful for
    * queries and other requirements so this method should be used throughout to avoid hard-coding
    * a table name. This method also indirectly serves to force the implementing class to use a
    * constant value for its table name which is also useful to avoid hard-coding.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @return The {@link String} name of the table
    *
    */
   public abstract String getTableName();
   //---------------------------------------------------------------------------------------------
   /**
    * A method which returns the column name which represents a database table's unique identifier and primary key.
    * This method also indirectly serves to force the implementing class to use a
    * constant value for its column name which is also useful to avoid hard-coding.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @return The {@link String} name of the id column
    *
    */
   protected abstract String getUniqueColumnName();
   //---------------------------------------------------------------------------------------------
   /**
    * A method which returns an array of column names that represents a database table's primary key.
    * Note that unless there is a composite primary key (i.e. more than one column), this method will return
    * the same value as {@link JSADbBase#getUniqueColumnName()}.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @return The {@link String} array of the id columns
    *
    */
   protected String[] getUniqueColumnNames()
   {
      // For a single-column key this returns one entry. Its order defines the order getUniqueIds
      // must follow.
      return new String[]{ getUniqueColumnName() };
   }
   //---------------------------------------------------------------------------------------------
   /**
    * A method which returns a unique identifier for the passed in item. As this is to be a primary
    * key as well, this should be an immutable value.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @param item
    * The item for which the id is to be obtained
    *
    * @return The item's unique ID (i.e. an id or UUID).
    *
    */
   protected abstract String getUniqueId(T item);
   //---------------------------------------------------------------------------------------------
   /**
    * A method which returns the values of the item's primary key columns, in the order of
    * {@link JSADbBase#getUniqueColumnNames()}. Note that unless there is a composite primary key
    * (i.e. more than one column), this method will return only the value of
    * {@link JSADbBase#getUniqueId(Object)}.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @param item
    * The item for which the ids are to be obtained
    *
    * @return The item's unique IDs.
    *
    */
   protected String[] getUniqueIds(T item)
   {
      // Must return values in the same order and count as getUniqueColumnNames, because the two
      // arrays are paired index by index when building where clauses.
      return new String[]{ getUniqueId(item) };
   }
   //---------------------------------------------------------------------------------------------
   /**
    * A method which returns an object of the passed in type which represents the parsed
    * {@link Cursor} which points at the current row. It is entirely up to the implementation of
    * this class how the cursor object can best be converted into an object of the required type
    * (preferably using other methods in the abstract class). It is also up to the extending class
    * to ensure that the cursor is left pointing at the same current row. It is <u>not</u>
    * the responsibility of the extending class to close the cursor.<br/><br/>
    *
    * <b>Note:</b> this method will generally need to be overridden. There may, however, be cases
    * when this method is not required.
    *
    * <p>This method should <u>never</u> be used outside the context of this class or an extending
    * Database utility file.</p>
    *
    * @param rs
    * The {@link Cursor} from which the object received at the passed in row should be obtained/
    * @param database
    * The open <i>SQLite</i> Database from which the query/queries can be run
    * @param recursive
    * A {@link Boolean} flag to indicate whether any objects with a dependency relationship should
    * also be returned in full or as pointer tuples
    * @param params
    * Some implementations will need a set of {@link QueryParams} to dictate particular items
    * to be returned. All implementing related applications of this method should make use of this
    * parameter appropriately to support this.
    *
    * @return The item at the current row of the passed in {@link Cursor}.
    *
    */
   public abstract T loadItemFromCursor(Cursor rs, SQLiteDatabase database, boolean recursive, Q params);
   //---------------------------------------------------------------------------------------------
   /**
    * The method used for upgrading a database's tables in the case that the <i>SQLite</i> version
    * is updated. The implementation may used {@link #getColumnNames(SQLiteDatabase)} and
    * possibly {@link #isExistingColumn(SQLiteDatabase, String)} to assist in the upgrade.<br/><br/>
    *
    * <b>REMEMBER:</b> it is up to the implementation to ensure that it closes any cursors that
    * have been opened within the method and also should ensure that it closes their queries/statements
    * and leaves the database in a clean state.
    *
    * @param database
    * An open <i>SQLite</i> {@link SQLiteDatabase} object representing the database to be upgraded
    * @param oldVersion
    * An {@link int} representing the previous version of the database
    * @param newVersion
    * An {@link int} representing the new version of the database
    *
    * @throws Exception
    * In case anything goes wrong during the upgrade
    *
    */
   public abstract void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception;

   /* ********************************************************************************************
    * PUBLIC EXTENDED METHODS
    **********************************************************************************************/
   public boolean insertItems(List<? extends T> items, SQLiteDatabase database)
   {
      return insertItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return processItems(PROCESS_INSERT,
                          items,
                          database,
                          updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase database)
   {
      return insertChunkedItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return insertChunkedItems(items, database, DEFAULT_CHUNK_OPERATION_TIME,
                                                 DEFAULT_CHUNK_SLEEP_TIME,
                                                 updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase database, long chunkOperationTime,
         long chunkSleepTime)
   {
      return insertChunkedItems(items, database, chunkOperationTime, chunkSleepTime, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * <p>Inserts the items in timed chunks, each chunk in its own transaction, sleeping between
    * chunks.</p>
    *
    * @see #processChunkedItems(int, List, SQLiteDatabase, long, long, UpdateParams)
    *
    */
   public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase database,
         long chunkOperationTime, long chunkSleepTime, U updateParams)
   {
      return processChunkedItems(PROCESS_INSERT,
                                 items,
                                 database,
                                 chunkOperationTime,
                                 chunkSleepTime,
                                 updateParams);
   }
   //=============================================================================================
   public boolean updateItems(List<? extends T> items, SQLiteDatabase database)
   {
      return updateItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return processItems(PROCESS_UPDATE,
                          items,
                          database,
                          updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase database)
   {
      return updateChunkedItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return updateChunkedItems(items, database, DEFAULT_CHUNK_OPERATION_TIME,
                                                 DEFAULT_CHUNK_SLEEP_TIME,
                                                 updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase database, long chunkOperationTime,
         long chunkSleepTime)
   {
      return updateChunkedItems(items, database, chunkOperationTime, chunkSleepTime, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase database,
         long chunkOperationTime, long chunkSleepTime, U updateParams)
   {
      return processChunkedItems(PROCESS_UPDATE,
                                 items,
                                 database,
                                 chunkOperationTime,
                                 chunkSleepTime,
                                 updateParams);
   }
   //=============================================================================================
   public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase database)
   {
      return insertOrUpdateItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return processItems(PROCESS_INSERT_OR_UPDATE,
                          items,
                          database,
                          updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase database)
   {
      return insertOrUpdateChunkedItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return insertOrUpdateChunkedItems(items, database, DEFAULT_CHUNK_OPERATION_TIME,
                                                         DEFAULT_CHUNK_SLEEP_TIME,
                                                         updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase database, long chunkOperationTime,
         long chunkSleepTime)
   {
      return insertOrUpdateChunkedItems(items, database, chunkOperationTime, chunkSleepTime, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase database,
         long chunkOperationTime, long chunkSleepTime, U updateParams)
   {
      return processChunkedItems(PROCESS_INSERT_OR_UPDATE,
                                 items,
                                 database,
                                 chunkOperationTime,
                                 chunkSleepTime,
                                 updateParams);
   }
   //=============================================================================================
   public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase database)
   {
      return insertOrIgnoreItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return processItems(PROCESS_INSERT_OR_IGNORE,
                          items,
                          database,
                          updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase database)
   {
      return insertOrIgnoreChunkedItems(items, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase database, U updateParams)
   {
      return insertOrIgnoreChunkedItems(items, database, DEFAULT_CHUNK_OPERATION_TIME,
                                                         DEFAULT_CHUNK_SLEEP_TIME,
                                                         updateParams);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase database, long chunkOperationTime,
         long chunkSleepTime)
   {
      return insertOrIgnoreChunkedItems(items, database, chunkOperationTime, chunkSleepTime, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase database,
         long chunkOperationTime, long chunkSleepTime, U updateParams)
   {
      return processChunkedItems(PROCESS_INSERT_OR_IGNORE,
                                 items,
                                 database,
                                 chunkOperationTime,
                                 chunkSleepTime,
                                 updateParams);
   }
   //=============================================================================================
   protected boolean processItems(int type, List<? extends T> items, SQLiteDatabase database,
         U updateParams)
   {
      // An invalid database or a null list is a failure. An empty list is a success and opens no
      // transaction.
      if (database == null || !database.isOpen() || items == null) return false;
      if (items.size() == 0) return true;

      if (mLogTimings) JSALogUtil.resetTime(JSADbBase.class);
      if (mLogTimings) JSALogUtil.logTime(JSADbBase.class, "processing " + items.size() + " item(s)");

      // All items share one transaction. A single failed item means setTransactionSuccessful is
      // never called, so endTransaction rolls back every item in the list.
      database.beginTransaction();
      try
      {
         for (T item : items)
         {
            boolean result = false;
            switch (type)
            {
               case PROCESS_INSERT:
                  result = insertItem(item, database, updateParams);
                  break;
               case PROCESS_INSERT_OR_UPDATE:
                  result = insertOrUpdateItem(item, database, updateParams);
                  break;
               case PROCESS_INSERT_OR_IGNORE:
                  result = insertOrIgnoreItem(item, database, updateParams);
                  break;
               case PROCESS_UPDATE:
                  result = updateItem(item, database, updateParams);
                  break;
               // An unknown process type leaves the result false, so the item is reported as a
               // failure and the batch is rolled back.
               default:
                  break;
            }
            // A false result from any per-item operation is turned into an exception so that the
            // catch block returns false and no commit happens. The message lists the item's key
            // values joined by commas.
            if (!result) throw new Exception("error processing item: (" +
                  JSAArrayUtil.join(getUniqueIds(item), ",") + ")");
         }

         if (mLogTimings) JSALogUtil.logTime(JSADbBase.class, "complete");
         // Marks the transaction for commit. The actual commit happens in endTransaction in the
         // finally block.
         database.setTransactionSuccessful();
         return true;
      }
      catch (Exception e)
      {
         JSALogUtil.e("error processing items", e, JSADbBase.class, getClass());
         return false;
      }
      finally
      {
         // Always runs, whether or not the loop succeeded. It commits only if
         // setTransactionSuccessful was reached; otherwise it rolls back.
         database.endTransaction();
      }

   }
   //---------------------------------------------------------------------------------------------
   protected boolean processChunkedItems(int process, List<? extends T> items, SQLiteDatabase database,
         long chunkOperationTime, long chunkSleepTime, U updateParams)
   {
      if (database == null || !database.isOpen()) return false;
      if (items == null) return false;

      // Values below the minimums are raised to them. A chunk time of 0 becomes 100 ms and a sleep
      // of 10 ms becomes 100 ms, so every chunk gets time to process at least one item and the
      // thread always yields between chunks.
      chunkOperationTime = Math.max(MIN_CHUNK_OPERATION_TIME, chunkOperationTime);
      chunkSleepTime = Math.max(MIN_CHUNK_SLEEP_TIME, chunkSleepTime);

      int itemCount = items.size();
      if (itemCount == 0) return true;

      int lastInsertedIndex = 0;
      // Each pass commits one chunk in its own transaction. A failure in a later chunk returns
      // false, but chunks already committed stay in the database.
      while (lastInsertedIndex < itemCount)
      {
         int newInsertedIndex = processChunkedItems(process, items, database, lastInsertedIndex,
               chunkOperationTime, updateParams);
         // -1 is the failure flag from the chunk method. Any other value is the number of items
         // committed in that chunk.
         if (newInsertedIndex == -1) return false;

         // The chunk returns a count, not an index, so the count is added to the running position.
         // For example, 250 items handled 100 per chunk run from positions 0, 100 and 200, ending
         // at 250.
         lastInsertedIndex += newInsertedIndex;

         // The sleep also runs after the final chunk, so each call takes at least one sleep
         // period. An interrupt cuts the sleep short; it is swallowed and the loop carries on.
         try { Thread.sleep(chunkSleepTime); } catch (InterruptedException e) {}
      }
      return true;
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which performs a single chunked insert operation. The method will finish insert items
    * in a single call until maxTime is exceeded from when the method was first called. The items
    * are processed within their own transaction.
    *
    * <p><b>NOTE:</b></p>
    * <ul>
    *    <li>if an exception occurs, this method returns -1. This value acts as an error or failure
    *        flag. If the return is any other value, it is assumed that the chunked insert should
    *        continue</li>
    * </ul>
    *
    * @param items
    * The {@link List} of objects to be inserted
    * @param database
    * The <i>SQLite</i> {@link SQLiteDatabase} object into which the item should be inserted. This
    * item should already be opened prior to being passed to this method and should not be closed
    * after the method has completed its insert operation
    * @param startingIndex
    * The {@link Integer} index from which the method should start inserting. The method does <u>not</u>
    * do any checks or validation of the items in list meaning it is up to the calling method to
    * determine this index
    * @param maxTime
    * A {@link Long} to represent the max amount of time (in milliseconds) for which the method
    * should be inserting items into the database before it returns.
    *
    * @return An {@link Integer} to represent a success or failure of the method. If -1, the method
    * failed and the insert should be stopped. If any other value, the returned value is a
    * value representing the number of items that <b>were</b> successfully inserted from the
    * passed in {@code startingIndex}
    *
    */
   protected int processChunkedItems(int type, List<? extends T> items, SQLiteDatabase database,
         int startingIndex, long maxTime, U updateParams)
   {
      // Unlike the list-level overload, a null list here gives -1, the failure flag, rather than
      // false.
      if (database == null || !database.isOpen() || items == null) return -1;

      int itemCount = items.size();
      // An empty list gives 0. The outer method returns before calling this for an empty list, so
      // that loop never sees a 0 that would leave it stuck.
      if (itemCount == 0) return 0;

      // return if the starting index is outside the list or if the max time is negative
      if (startingIndex < 0 || startingIndex >= items.size() || maxTime < 0) return -1;

      // attempts to process items until the max time has elapsed
      if (mLogTimings) JSALogUtil.resetTime(JSADbBase.class);
      if (mLogTimings) JSALogUtil.logTime(JSADbBase.class, "processing chunked items for " +
            JSATimeUtil.humanReadableDuration(maxTime, true));

      long startingTime = System.currentTimeMillis();

      database.beginTransaction();
      try
      {
         int index;
         // The time check runs before each item, so a chunk stops between items and never part-way
         // through one. Because maxTime is at least 100 ms when called from the chunking loop, the
         // first check passes and every chunk handles at least one item, so the outer loop always
         // makes progress.
         for (index = startingIndex;
              index < itemCount && ((System.currentTimeMillis() - startingTime) < maxTime);
              index++)
         {
            boolean result = false;
            switch (type)
            {
               case PROCESS_INSERT:
                  result = insertItem(items.get(index), database, updateParams);
                  break;
               case PROCESS_INSERT_OR_UPDATE:
                  result = insertOrUpdateItem(items.get(index), database, updateParams);
                  break;
               case PROCESS_INSERT_OR_IGNORE:
                  result = insertOrIgnoreItem(items.get(index), database, updateParams);
                  break;
               case PROCESS_UPDATE:
                  result = updateItem(items.get(index), database, updateParams);
                  break;
               default:
                  break;
            }
            if (!result) throw new Exception("error processing chunked item: (" +
                  JSAArrayUtil.join(getUniqueIds(items.get(index)), ",") + ")");
         }

         if (mLogTimings) JSALogUtil.logTime(JSADbBase.class, "complete");
         // Reached only if every item succeeded. Any exception skips this line, so endTransaction
         // rolls the chunk back.
         database.setTransactionSuccessful();
         // The number of items committed in this chunk, counted from startingIndex. It is not an
         // absolute index.
         return index - startingIndex;
      }
      catch (Exception e)
      {
         JSALogUtil.e("error processing chunked items", e, JSADbBase.class, getClass());
         return -1;
      }
      finally
      {
         // Commits only when setTransactionSuccessful was reached in the try block; otherwise the
         // chunk is rolled back.
         database.endTransaction();
      }
   }
   //=============================================================================================
   public boolean insertOrUpdateItem(T item, SQLiteDatabase database)
   {
      return insertOrUpdateItem(item, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrUpdateItem(T item, SQLiteDatabase database, U updateParams)
   {
      if (item == null) return false;

      boolean result;
      // Checking and then writing are two separate statements. They behave as a single step only
      // when the caller wraps them in a transaction, as processItems and the chunked processing
      // do.
      if (exists(item, database))
         result = updateItem(item, database, updateParams);
      else
         result = insertItem(item, database, updateParams);

      return result;
   }
   //=============================================================================================
   public boolean insertOrIgnoreItem(T item, SQLiteDatabase database)
   {
      return insertOrIgnoreItem(item, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertOrIgnoreItem(T item, SQLiteDatabase database, U updateParams)
   {
      if (item == null) return false;

      // An item that already exists is treated as a success and is left unchanged; no update is
      // made.
      if (exists(item, database))
         return true;
      else
         return insertItem(item, database, updateParams);
   }
   //=============================================================================================
   public boolean insertItem(T item, SQLiteDatabase database)
   {
      return insertItem(item, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean insertItem(T item, SQLiteDatabase database, U updateParams)
   {
      long result = insertItemReturningRowId(item, database, updateParams);
      // -1 is the insert's failure value. Any other value is the new row id.
      return (result != -1);
   }
   //=============================================================================================
   public long insertItemReturningRowId(T item, SQLiteDatabase database)
   {
      return insertItemReturningRowId(item, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public long insertItemReturningRowId(T item, SQLiteDatabase database, U updateParams)
   {
      if (database == null || !database.isOpen() || item == null) return -1;

      ContentValues values = getContentValuesForInsert(item, database, updateParams);

      // execute the item insertion
      long id = -1;
      if(database instanceof SQLiteDatabase)
         id = SQLiteInstrumentation.insert(database, getTableName(), getUniqueColumnNames()[0], values);
      else
         id = database.insert(getTableName(), getUniqueColumnNames()[0], values);

      return id;
   }
   //=============================================================================================
   public boolean updateItem(T item, SQLiteDatabase database)
   {
      return updateItem(item, database, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateItem(T item, SQLiteDatabase database, U updateParams)
   {
      if (database == null || !database.isOpen() || item == null) return false;

      ContentValues values = getContentValuesForUpdate(item, database, updateParams);

      // update the row matching the item's unique ids
      String[] ids = getUniqueIds(item);
      // Nulls are removed only from the bound arguments. The where clause is built from the
      // unfiltered ids so that null key parts become IS NULL.
      String[] formattedIds = JSAArrayUtil.toArray(JSAArrayUtil.filter(ids, new JSAFilterUtil.NonNullFilterFunction()), String.class);
      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.update(database, getTableName(), values, buildWhereClauseForEqualColumns(getUniqueColumnNames(), ids), formattedIds);
      else
         rowsAffected = database.update(getTableName(), values, buildWhereClauseForEqualColumns(getUniqueColumnNames(), ids), formattedIds);
      // Zero rows or more than one row both report failure. When several rows match, they have
      // still been updated at this point; inside processItems the false result rolls the whole
      // transaction back.
      if (rowsAffected != 1) { return false; }

      return true;
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateItem(T item, SQLiteDatabase database, String[] columnsToUpdate)
   {
      return updateItem(item, database, columnsToUpdate, null);
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateItem(T item, SQLiteDatabase database, String[] columnsToUpdate, U updateParams)
   {
      if (database == null || !database.isOpen() || item == null) return false;

      ContentValues values = getContentValuesForUpdate(item, database, columnsToUpdate, updateParams);

      // update the row matching the item's unique ids
      String[] ids = getUniqueIds(item);
      String[] formattedIds = JSAArrayUtil.toArray(JSAArrayUtil.filter(ids, new JSAFilterUtil.NonNullFilterFunction()), String.class);
      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.update(database,getTableName(), values, buildWhereClauseForEqualColumns(getUniqueColumnNames(), ids), formattedIds);
      else
         rowsAffected = database.update(getTableName(), values, buildWhereClauseForEqualColumns(getUniqueColumnNames(), ids), formattedIds);
      // Same rule as the other updateItem: anything other than exactly one changed row is a
      // failure.
      if (rowsAffected != 1) { return false; }

      return true;
   }
   //---------------------------------------------------------------------------------------------
   public boolean updateRow(String id, ContentValues values, SQLiteDatabase database)
   {
      if (database == null || !database.isOpen() || id == null || values == null) return false;

      String whereString = getUniqueColumnName() + " =? ";

      // update the row with the given id
      String[] whereValues = new String[]{ id };
      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.update(database,getTableName(), values, whereString, whereValues);
      else
         rowsAffected = database.update(getTableName(), values, whereString, whereValues);
      // Returns true only when exactly one row has the given id.
      if (rowsAffected != 1) { return false; }

      return true;
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which updates multiple rows with a provided set of {@link ContentValues}. The CVs
    * provided should be inserted into each of the rows selected by the provided {@link List} of
    * {@link String} ids. See also
    * {@link #updateItem(Object, SQLiteDatabase, UpdateParams)} which performs the same feat, except
    * using an item instead of a set of CVs.
    *
    * @param selections
    * The {@link List} of {@link String} ids to be selected
    * @param contentValues
    * The {@link ContentValues} which are to be used for the update operation
    * @param database
    * The {@link SQLiteDatabase} to be updated
    *
    * @return The {@link Integer} number of affected rows. If the parameters are invalid, 0 is
    * returned
    *
    */
   public int updateSelectedRows(List<String> selections, ContentValues contentValues, SQLiteDatabase database)
   {
      if (database == null
            || !database.isOpen()
            || selections == null
            || selections.size() == 0
            || contentValues == null) return 0;

      // One placeholder per selected id. For three ids the clause is "IN (?,?,?)". An empty list
      // returns 0 before this point.
      List<String> whereValues = JSAArrayUtil.map(selections, new JSAArrayUtil.MapFunction<String, String>()
      {
         @Override
         public String map(String item) { return "?"; }
      });

      // The arguments stay in list order, matching the placeholders one to one.
      String[] args = JSAArrayUtil.toArray(selections, String.class);
      String joined = JSAArrayUtil.join(whereValues, ",");

      int rowsAffected;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.update(database, getTableName(), contentValues,
            getUniqueColumnName() + " IN (" + joined + ")", args);
      else
         rowsAffected = database.update(getTableName(), contentValues,
            getUniqueColumnName() + " IN (" + joined + ")", args);

      return rowsAffected;
   }
   //---------------------------------------------------------------------------------------------
   public int updateSelectedRows(String column, String value, ContentValues contentValues, SQLiteDatabase database)
   {
      if (database == null || !database.isOpen() || column == null || contentValues == null)
         return 0;

      String whereClause = column + " =? ";
      String[] args = new String[]{ value };
      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.update(database,getTableName(), contentValues, whereClause, args);
      else
         rowsAffected = database.update(getTableName(), contentValues, whereClause, args);

      return rowsAffected;
   }
   //=============================================================================================
   public T getItem(String id, SQLiteDatabase database, boolean recursive)
   {
      return getItem(id, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public T getItem(String id, SQLiteDatabase database, boolean recursive, Q params)
   {
      if (id == null || database == null || !database.isOpen()) return null;

      List<T> results = getSelectedItems(getUniqueColumnName(),
                                         id,
                                         database,
                                         recursive,
                                         params);
      if (results == null || results.size() == 0) return null;

      // Only the first match is returned, even if several rows share the id.
      return results.get(0);
   }
   //=============================================================================================
   public T getItem(T item, SQLiteDatabase database, boolean recursive)
   {
      return getItem(item, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public T getItem(T item, SQLiteDatabase database, boolean recursive, Q params)
   {
      if (item == null || database == null || !database.isOpen()) return null;

      List<T> results = getSelectedItems(getUniqueColumnNames(),
                                         getUniqueIds(item),
                                         database,
                                         recursive,
                                         params);
      if (results == null || results.size() == 0) return null;

      // Only the first match is returned when the key matches more than one row.
      return results.get(0);
   }
   //=============================================================================================
   public Cursor getItemCursor(String id, SQLiteDatabase database, boolean recursive)
   {
      return getItemCursor(id, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemCursor(String id, SQLiteDatabase database, boolean recursive,
         Q params)
   {
      return getItemCursor(id, database, true, recursive, params);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemCursor(String id, SQLiteDatabase database, boolean includeRowId, boolean recursive)
   {
      return getItemCursor(id, database, includeRowId, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemCursor(String id, SQLiteDatabase database, boolean includeRowId, boolean recursive,
         Q params)
   {
      if (id == null || database == null || !database.isOpen()) return null;

      Cursor result = getSelectedItemsCursor(getUniqueColumnName(),
                                             id,
                                             database,
                                             includeRowId,
                                             recursive,
                                             params);
      // On a non-empty result the cursor is positioned on the first row, so the caller can read it
      // without moving it first. An empty cursor is returned as it is. The caller owns the cursor
      // and must close it.
      if (result.getCount() != 0)
         result.moveToFirst();

      return result;
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemCursor(T item, SQLiteDatabase database, boolean includeRowId, boolean recursive,
         Q params)
   {
      if (item == null || database == null || !database.isOpen()) return null;

      Cursor result = getSelectedItemsCursor(getUniqueColumnNames(),
                                             getUniqueIds(item),
                                             database,
                                             includeRowId,
                                             recursive,
                                             params);
      // Positions the cursor on the first row when a match exists. The caller must close it.
      if (result.getCount() != 0)
         result.moveToFirst();

      return result;
   }
   //=============================================================================================
   public List<T> getItems(String[] ids, SQLiteDatabase database, boolean recursive)
   {
      return getItems(ids, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getItems(String[] ids, SQLiteDatabase database, boolean recursive, Q params)
   {
      List<String> idsList = JSAArrayUtil.toArrayList(ids);
      return getItems(idsList, database, recursive, params);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getItems(List<String> ids, SQLiteDatabase database, boolean recursive)
   {
      return getItems(ids, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getItems(List<String> ids, SQLiteDatabase database, boolean recursive,
         Q params)
   {
      if (ids == null || database == null || !database.isOpen()) return null;

      List<T> results = null;
      Cursor rs = null;
      try
      {
         // execute the query and return the resulting cursor from the database
         rs = getItemsCursor(ids, database, false, recursive, params);

         // gets the data objects from the cursor
         results = loadItemsFromCursor(rs, database, recursive, params);
      }
      finally
      {
         // The cursor is always closed here, including when loading throws, so no open cursor
         // escapes this method.
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return results;
   }
   //=============================================================================================
   public Cursor getItemsCursor(String[] ids, SQLiteDatabase database, boolean recursive)
   {
      return getItemsCursor(ids, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemsCursor(String[] ids, SQLiteDatabase database, boolean recursive,
         Q params)
   {
      return getItemsCursor(ids, database, true, recursive, params);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemsCursor(String[] ids, SQLiteDatabase database, boolean includeRowId, boolean recursive)
   {
      return getItemsCursor(ids, database, includeRowId, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemsCursor(String[] ids, SQLiteDatabase database, boolean includeRowId, boolean recursive,
         Q params)
   {
      return getItemsCursor(JSAArrayUtil.toArrayList(ids), database, includeRowId, recursive, params);
   }
   //=============================================================================================
   public Cursor getItemsCursor(List<String> ids, SQLiteDatabase database, boolean recursive)
   {
      return getItemsCursor(ids, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemsCursor(List<String> ids, SQLiteDatabase database, boolean recursive,
         Q params)
   {
      return getItemsCursor(ids, database, true, recursive, params);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemsCursor(List<String> ids, SQLiteDatabase database, boolean includeRowId, boolean recursive)
   {
      return getItemsCursor(ids, database, includeRowId, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getItemsCursor(List<String> ids, SQLiteDatabase database, boolean includeRowId, boolean recursive,
         Q params)
   {
      if (database == null || !database.isOpen()) return null;

      List<String> placeHolders = JSAArrayUtil.map(ids, new JSAArrayUtil.MapFunction<String, String>()
         {
            @Override
            public String map(String item) { return "?"; }
         });
      String[] args = JSAArrayUtil.toArray(ids, String.class);
      String joined = JSAArrayUtil.join(placeHolders, ",");
      // Aliasing _ROWID_ as _id provides the "_id" column that cursor adapters expect. Loading
      // methods pass false, so items are parsed from the plain columns.
      String rowIdParameter = includeRowId ? "*, _ROWID_ as _id" : "*";
      // One "?" per id. For ids {"a","b","c"} the clause is "IN (?,?,?)" with arguments
      // {"a","b","c"}. The ids are bound as arguments, while the table and column names are
      // inserted into the SQL directly.
      String query = "SELECT " + rowIdParameter + " FROM " + getTableName() +
            " WHERE " + getUniqueColumnName() +
            " IN (" + joined + ")";

      Cursor result = null;
      if(database instanceof SQLiteDatabase)
         result = SQLiteInstrumentation.rawQuery(database,query, args);
      else
         result = database.rawQuery(query, args);
      return result;
   }
   //=============================================================================================
   public List<T> getAllItems(SQLiteDatabase database, boolean recursive)
   {
      return getAllItems(database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getAllItems(SQLiteDatabase database, boolean recursive, Q params)
   {
      if (database == null || !database.isOpen()) return null;

      List<T> results = null;
      Cursor rs = null;
      try
      {
         // execute the query and return the resulting cursor from the database
         rs = getAllItemsCursor(database, false, recursive, params);

         // gets the data objects from the cursor
         results = loadItemsFromCursor(rs, database, recursive, params);
      }
      finally
      {
         // Closes the cursor even if loadItemFromCursor throws.
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return results;
   }
   //---------------------------------------------------------------------------------------------
   public int getAllItemsCount(SQLiteDatabase database, boolean recursive)
   {
      return getAllItemsCount(database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public int getAllItemsCount(SQLiteDatabase database, boolean recursive,
         Q params)
   {
      // -1 signals an unusable database, which keeps it apart from a genuine count of 0.
      if (database == null || !database.isOpen()) return -1;
      // Counts every row in the table. The recursive and params arguments have no effect on the
      // count.
      return (int)DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM " + getTableName(), null);
   }
   //=============================================================================================
   public Cursor getAllItemsCursor(SQLiteDatabase database, boolean recursive)
   {
      return getAllItemsCursor(database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getAllItemsCursor(SQLiteDatabase database, boolean recursive,
         Q params)
   {
      return getAllItemsCursor(database, true, recursive, params);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getAllItemsCursor(SQLiteDatabase database, boolean includeRowId, boolean recursive)
   {
      return getAllItemsCursor(database, includeRowId, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getAllItemsCursor(SQLiteDatabase database, boolean includeRowId, boolean recursive,
         Q params)
   {
      if (database == null || !database.isOpen()) return null;

      String rowIdParameter = includeRowId ? "*, _ROWID_ as _id" : "*";
      String sql = "SELECT " + rowIdParameter + " FROM " + getTableName();

      Cursor result = null;
      if(database instanceof SQLiteDatabase)
         result = SQLiteInstrumentation.rawQuery(database,sql, null);
      else
         result = database.rawQuery(sql, null);
      return result;
   }
   //=============================================================================================

   /**
    * Method which provides an item at a specified index in the entire table. This can be a
    * useful way of providing an "ArrayAdapter".
    *
    * @param database
    * The database from which the data is to be obtained
    * @param pos
    * The {@link Integer} position of the item to be chosen from the dataset. This should be
    * between 0 and one less than the number of items in the dataset
    * @param recursive
    * A {@link Boolean} flag to be passed in to
    * {@link #loadItemFromCursor(Cursor, SQLiteDatabase, boolean, QueryParams)}
    *
    * @return An item at the specified position in the dataset
    *
    */
   public T getAllItemsItem(SQLiteDatabase database, int pos, boolean recursive)
   {
      return getAllItemsItem(database, pos, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public T getAllItemsItem(SQLiteDatabase database, int pos, boolean recursive, Q params)
   {
      if (database == null || !database.isOpen()) return null;

      T item = null;
      Cursor rs = null;
      try
      {
         rs = getAllItemsCursor(database, false, recursive, params);
         // moveToPosition returns false for a position outside 0 to count minus 1, and that case
         // returns null.
         boolean success = rs.moveToPosition(pos);
         if (success)
            return loadItemFromCursor(rs, database, recursive, params);
      }
      finally
      {
         // The cursor is closed on every path, including the early return of a loaded item.
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return item;
   }
   //=============================================================================================
   public T getSelectedItem(String column, String value, SQLiteDatabase dbHandle, boolean recursive)
   {
      return getSelectedItem(column, value, dbHandle, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public T getSelectedItem(String column, String value, SQLiteDatabase dbHandle, boolean recursive,
         Q params)
   {
      return getSelectedItem(new String[]{ column },
                             new String[]{ value },
                             dbHandle,
                             recursive,
                             params);
   }
   //---------------------------------------------------------------------------------------------
   public T getSelectedItem(String[] columns, String[] values, SQLiteDatabase dbHandle, boolean recursive)
   {
      return getSelectedItem(columns, values, dbHandle, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public T getSelectedItem(String[] columns, String[] values, SQLiteDatabase dbHandle, boolean recursive,
         Q params)
   {
      if (dbHandle == null || !dbHandle.isOpen() || columns == null || columns.length == 0
            || values == null || values.length != columns.length) return null;

      Cursor rs = null;
      T item = null;
      try
      {
         // Asks for at most one row, because only the first item is used.
         rs = getSelectedItemsCursor(columns, values, dbHandle, false, recursive, params, 1);
         List<T> itemList = loadItemsFromCursor(rs, dbHandle, recursive, params);

         // An empty result gives null rather than an exception.
         if (itemList.size() != 0) { item = itemList.get(0); }
      }
      finally
      {
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return item;
   }
   //=============================================================================================
   public List<T> getSelectedItems(String column, String value, SQLiteDatabase databaseHandle, boolean recursive)
   {
      return getSelectedItems(column, value, databaseHandle, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getSelectedItems(String column, String value, SQLiteDatabase databaseHandle, boolean recursive,
         Q params)
   {
      return getSelectedItems(column, value, databaseHandle, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which gets items from the database table where the passed in column and accompanying
    * value matches. This method can be used to assist in the filtering of items from the database.
    *
    * @param column
    * The {@link String} column to match the passed in criteria
    * @param value
    * The {@link String} value to be matched for the passed in column
    * @param databaseHandle
    * A {@link SQLiteDatabase} object representing an open handle on the database
    * @param recursive
    * A {@link Boolean} flag indicating whether any items contained within
    * the returned {@link List} of items should also be fully loaded. If false, these items will
    * contain only a very light set of data including their id and perhaps some other fields.
    * @param params
    * Some implementations will need a set of {@link QueryParams} to dictate particular items
    * to be returned. All implementing related applications of this method should make use of this
    * parameter appropriately to support this.
    *
    * @return The {@link List} of items within the database satisfying the passed in criteria
    *
    */
   public List<T> getSelectedItems(String column, String value, SQLiteDatabase databaseHandle, boolean recursive,
         Q params, int limit)
   {
      return getSelectedItems(new String[]{ column },
                              new String[]{ value },
                              databaseHandle,
                              recursive,
                              params,
                              limit);
   }
   //=============================================================================================
   public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase databaseHandle,
         boolean recursive)
   {
      return getSelectedItems(columns, values, databaseHandle, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase databaseHandle,
         boolean recursive, Q params)
   {
      return getSelectedItems(columns, values, databaseHandle, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which gets items from the database table where the passed in set of columns and
    * accompanying values match. This method can be used to assist in the filtering of items from
    * the database.
    *
    * @param columns
    * The {@link String} array of columns to match the passed in criteria
    * @param values
    * The {@link String} array of values to be matched for the passed in columns
    * @param databaseHandle
    * A {@link SQLiteDatabase} object representing an open handle on the database
    * @param recursive
    * A {@link Boolean} flag indicating whether any items contained within
    * the returned {@link List} of items should also be fully loaded. If false, these items will
    * contain only a very light set of data including their id and perhaps some other fields.
    * @param params
    * Some implementations will need a set of {@link QueryParams} to dictate particular items
    * to be returned. All implementing related applications of this method should make use of this
    * parameter appropriately to support this.
    *
    * @return The {@link List} of items within the database satisfying the passed in criteria
    *
    */
   public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase databaseHandle,
         boolean recursive, Q params, int limit)
   {
      if (databaseHandle == null || !databaseHandle.isOpen() || columns == null || columns.length == 0
            || values == null || values.length != columns.length)
         return null;

      Cursor rs = null;
      List<T> itemList = null;
      try
      {
         rs = getSelectedItemsCursor(columns, values, databaseHandle, false, recursive, params, limit);
         itemList = loadItemsFromCursor(rs, databaseHandle, recursive, params);
      }
      finally
      {
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return itemList;
   }
   //=============================================================================================
   public List<T> getSelectedItems(String whereString, String[] whereValues, SQLiteDatabase database, boolean recursive)
   {
      return getSelectedItems(whereString, whereValues, database, true, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getSelectedItems(String whereString, String[] whereValues, SQLiteDatabase database,
         boolean includeRowId, boolean recursive, Q params)
   {
      return getSelectedItems(whereString, whereValues, database, includeRowId, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which gets items from the database table where using the passed in string as a 'where'
    * clause for filtering. Preferably, this method should only be used to call more defined
    * methods. Used improperly, this could interrupt these methods.
    *
    * <p>Note:</p>
    *
    * <p>This method does make some assumptions! It assumes that any column parameters used in the
    * where clause (i.e. column = ?) are atomic columns within the table being selected. No joins!</p>
    *
    * @param whereString
    * The {@link String} which goes into the where clause to match the passed in criteria
    * @param args
    * The {@link String} values to be matched for the passed in 'where' String
    * @param database
    * A {@link SQLiteDatabase} object representing an open handle on the database
    * @param recursive
    * A {@link Boolean} flag indicating whether any items contained within
    * the returned {@link List} of items should also be fully loaded. If false, these items will
    * contain only a very light set of data including their id and perhaps some other fields.
    * @param params
    * Some implementations will need a set of {@link QueryParams} to dictate particular items
    * to be returned. All implementing related applications of this method should make use of this
    * parameter appropriately to support this.
    * @param limit
    * An integer limit of results to be returned. If -1, there is no limit to results and all will be
    * returned
    *
    * @return The {@link List} of items within the database satisfying the passed in criteria
    *
    */
   public List<T> getSelectedItems(String whereString, String[] args, SQLiteDatabase database,
         boolean includeRowId, boolean recursive, Q params, int limit)
   {
      if (database == null || !database.isOpen() || whereString == null
            || args == null)
         return null;

      Cursor rs = null;
      List<T> itemList = null;
      try
      {
         rs = getSelectedItemsCursor(whereString, args, database, false, recursive, params, limit);
         itemList = loadItemsFromCursor(rs, database, recursive, params);
      }
      finally
      {
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return itemList;
   }
   //=============================================================================================
   public List<T> getSelectedItemsIn(String column, List<String> values,
         SQLiteDatabase database, boolean recursive)
   {
      return getSelectedItemsIn(column, values, database, true, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> getSelectedItemsIn(String column, List<String> values,
         SQLiteDatabase database, boolean includeRowId, boolean recursive, Q params)
   {
      return getSelectedItemsIn(column, values, database, includeRowId, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which gets items from the database table where the passed in column and accompanying
    * set of values match. The returned items will be ones which would be selected using an
    * SQLite 'IN' clause.
    *
    * @param column
    * The {@link String} column to match the passed in criteria
    * @param values
    * The {@link List} {@link String} ids to be used for the filter
    * @param database
    * A {@link SQLiteDatabase} object representing an open handle on the database
    * @param recursive
    * A {@link Boolean} flag indicating whether any items contained within
    * the returned {@link List} of items should also be fully loaded. If false, these items will
    * contain only a very light set of data including their id and perhaps some other fields.
    * @param params
    * Some implementations will need a set of {@link QueryParams} to dictate particular items
    * to be returned. All implementing related applications of this method should make use of this
    * parameter appropriately to support this.
    *
    * @return The {@link List} of items within the database satisfying the passed in criteria
    *
    */
   public List<T> getSelectedItemsIn(String column, List<String> values,
         SQLiteDatabase database, boolean includeRowId, boolean recursive, Q params, int limit)
   {
      if (database == null || !database.isOpen() || column == null || values == null) return null;

      Cursor rs = null;
      List<T> itemList = null;
      try
      {
         rs = getSelectedItemsCursorIn(column, values, database, false, recursive, params, limit);
         itemList = loadItemsFromCursor(rs, database, recursive, params);
      }
      finally
      {
         if (rs != null && !rs.isClosed())
            rs.close();
      }

      return itemList;
   }
   //=============================================================================================
   public int getSelectedItemsCount(String column, String value, SQLiteDatabase database)
   {
      return getSelectedItemsCount(column, value, database, false);
   }
   //---------------------------------------------------------------------------------------------
   public int getSelectedItemsCount(String column, String value, SQLiteDatabase database, boolean recursive)
   {
      return getSelectedItemsCount(column, value, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public int getSelectedItemsCount(String column, String value, SQLiteDatabase database, boolean recursive,
         Q params)
   {
      if (database == null || !database.isOpen() || column == null) return -1;
      String[] values = JSAArrayUtil.toArray(JSAArrayUtil.filter(new String[] { value }, new JSAFilterUtil.NonNullFilterFunction()), String.class);
      // The value is kept, null or not, when building the clause, so that a null becomes IS NULL.
      // The filtered array holds the argument only when the value is non-null.
      String whereString = buildWhereClauseForEqualColumns(new String[] { column }, new String[] { value });
      String query = "SELECT COUNT(*) FROM " + getTableName() + " WHERE " + whereString;
      return (int)DatabaseUtils.longForQuery(database, query, values);
   }
   //=============================================================================================
   public Cursor getSelectedItemsCursor(String column, String value, SQLiteDatabase database, boolean recursive)
   {
      return getSelectedItemsCursor(column, value, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getSelectedItemsCursor(String column, String value, SQLiteDatabase database,
         boolean recursive, Q params)
   {
      return getSelectedItemsCursor(column, value, database, true, recursive, params);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getSelectedItemsCursor(String column, String value, SQLiteDatabase database,
         boolean includeRowId, boolean recursive)
   {
      return getSelectedItemsCursor(column, value, database, includeRowId, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getSelectedItemsCursor(String column, String value, SQLiteDatabase database,
         boolean includeRowId, boolean recursive, Q params)
   {
      return getSelectedItemsCursor(new String[]{ column },
                                    new String[]{ value },
                                    database,
                                    includeRowId,
                                    recursive,
                                    params);
   }
   //=============================================================================================
   public Cursor getSelectedItemsCursor(String[] columns, String[] values, SQLiteDatabase database,
         boolean includeRowId, boolean recursive, Q params)
   {
      return getSelectedItemsCursor(columns, values, database, includeRowId, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getSelectedItemsCursor(String[] columns, String[] values, SQLiteDatabase database,
         boolean includeRowId,
         boolean recursive, Q params, int limit)
   {
      if (database == null || !database.isOpen() || columns == null || columns.length == 0
            || values == null || values.length != columns.length) return null;
      // -1 means no limit and is the only negative value allowed. 0 is accepted and produces
      // "LIMIT 0", which returns no rows.
      if (limit < -1)
         throw new IllegalArgumentException("limit must either be a positive integer or -1");

      String rowIdParameter = includeRowId ? "*, _ROWID_ as _id" : "*";

      // construct the arguments and where string. The where string looks a little
      // complicated, but it ensures that even if an argument passed in is null, the
      // correct 'IS NULL' argument occurs rather than 'EQ ?' . This is particularly
      // important where this is used by a FilterQueryProvider
      String[] args = JSAArrayUtil.toArray(JSAArrayUtil.filter(values, new JSAFilterUtil.NonNullFilterFunction()), String.class);
      // The arguments are the values with nulls removed, which lines up with the placeholders,
      // because buildWhereClauseForEqualColumns emits "?" only for non-null values.
      String whereString = buildWhereClauseForEqualColumns(columns, values);
      // With -1 no LIMIT text is added, and the query simply ends with a trailing space.
      String limitParameter = (limit != -1) ? "LIMIT " + limit : "";
      String query = "SELECT " + rowIdParameter + " FROM " + getTableName() +
            " WHERE " + whereString + " " + limitParameter;

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, args);
      else
         rs = database.rawQuery(query, args);

      return rs;
   }
   //=============================================================================================
   public Cursor getSelectedItemsCursor(String whereString, String[] args, SQLiteDatabase database,
         boolean recursive)
   {
      return getSelectedItemsCursor(whereString, args, database, true, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getSelectedItemsCursor(String whereString, String[] args, SQLiteDatabase database,
         boolean includeRowId, boolean recursive, Q params)
   {
      return getSelectedItemsCursor(whereString, args, database, includeRowId, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which gets items from the database table where using the passed in string as a 'where'
    * clause for filtering. Preferably, this method should only be used to call more defined
    * methods. Used improperly, this could interrupt these methods.<br/><br/>
    *
    * For a little more info, see
    * {@link #getSelectedItems(String, String[], SQLiteDatabase, boolean, boolean, QueryParams, int)}
    *
    * @return A {@link Cursor} which is ready to iterate through.
    *
    */
   public Cursor getSelectedItemsCursor(String whereString, String[] args, SQLiteDatabase database,
         boolean includeRowId, boolean recursive, Q params, int limit)
   {
      if (database == null || !database.isOpen() || whereString == null) return null;
      // The same limit rule as the column-based query: -1 means no limit, and anything below -1
      // throws.
      if (limit < -1)
         throw new IllegalArgumentException("limit must either be a positive integer or -1");

      String rowIdParameter = includeRowId ? "*, _ROWID_ as _id" : "*";

      String limitParameter = (limit != -1) ? "LIMIT " + limit : "";
      // The where string is inserted verbatim, and args must supply exactly one value for each "?"
      // it contains.
      String query = "SELECT " + rowIdParameter + " FROM " + getTableName() +
            " WHERE " + whereString + " " + limitParameter;

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, args);
      else
         rs = database.rawQuery(query, args);

      return rs;
   }
   //=============================================================================================
   public Cursor getSelectedItemsCursorIn(String column, List<String> values,
         SQLiteDatabase database, boolean includeRowId, boolean recursive, Q params)
   {
      return getSelectedItemsCursorIn(column, values, database, includeRowId, recursive, params, -1);
   }
   //---------------------------------------------------------------------------------------------
   public Cursor getSelectedItemsCursorIn(String column, List<String> values,
         SQLiteDatabase database, boolean includeRowId, boolean recursive, Q params, int limit)
   {
      if (database == null || !database.isOpen()) return null;
      // The same limit rule: -1 means no limit, and anything below -1 throws.
      if (limit < -1)
         throw new IllegalArgumentException("limit must either be a positive integer or -1");

      List<String> placeHolders = JSAArrayUtil.map(values, new JSAArrayUtil.MapFunction<String, String>()
      {
         @Override
         public String map(String item) { return "?"; }
      });

      String[] args = JSAArrayUtil.toArray(values, String.class);
      String joined = JSAArrayUtil.join(placeHolders, ",");
      String rowIdParameter = includeRowId ? "*, _ROWID_ as _id" : "*";
      String limitParameter = (limit != -1) ? "LIMIT " + limit : "";
      // The column name is inserted into the SQL directly, and each value is bound through its own
      // "?".
      String query = "SELECT " + rowIdParameter + " FROM " + getTableName() +
            " WHERE " + column + " IN (" + joined + ") " + limitParameter;

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, args);
      else
         rs = database.rawQuery(query, args);
      return rs;
   }
   //=============================================================================================
   /**
    * Method which (by default), returns a full list of items from a supplied {@link Cursor}.
    * The cursor object can be obtained using one of the utility methods from this class (e.g.
    * {@link #getAllItemsCursor(SQLiteDatabase, boolean)}).
    *
    * <p>Note: This method does not close the cursor. To close it automatically, use
    * {@link #loadItemsFromCursor(Cursor, SQLiteDatabase, boolean, boolean)}</p>
    *
    * @param itemCursor
    * The {@link Cursor} object to be used to retrieve the items
    * @param database
    * The {@link SQLiteDatabase} which is being used to obtain the cursor object
    * @param recursive
    * Indicates the type of population for any items contained within one of the objects
    * in this dataset
    *
    * @return A list of populated items using the data in the passed in cursor
    *
    */
   public List<T> loadItemsFromCursor(Cursor itemCursor, SQLiteDatabase database, boolean recursive)
   {
      return loadItemsFromCursor(itemCursor, database, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> loadItemsFromCursor(Cursor itemCursor, SQLiteDatabase database, boolean recursive,
         Q params)
   {
      // call the batch load method passing false so that the cursor is left open
      return loadItemsFromCursor(itemCursor, database, recursive, false, params);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> loadItemsFromCursor(Cursor itemCursor, SQLiteDatabase database, boolean recursive,
         boolean closeCursor)
   {
      return loadItemsFromCursor(itemCursor, database, recursive, closeCursor, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public List<T> loadItemsFromCursor(Cursor itemCursor, SQLiteDatabase database, boolean recursive,
         boolean closeCursor, Q params)
   {
      List<T> items = new ArrayList<T>();

      try
      {
         // A null or empty cursor gives an empty list, never null.
         if (itemCursor != null && itemCursor.getCount() != 0)
         {
            if (mLogTimings) JSALogUtil.resetTime(JSADbBase.class);
            if (mLogTimings) JSALogUtil.logTime(JSADbBase.class, "load " + itemCursor.getCount() + " item(s) from cursor");

            // read each row from the cursor and add the item to the list of items.
            T item;
            // Always starts from the first row, whatever the cursor's current position, and leaves
            // the cursor after the last row.
            itemCursor.moveToFirst();
            while (!itemCursor.isAfterLast())
            {
               item = loadItemFromCursor(itemCursor, database, recursive, params);
               items.add(item);
               itemCursor.moveToNext();
            }
            if (mLogTimings) JSALogUtil.logTime(JSADbBase.class, "complete");
         }
      }
      finally
      {
         // The cursor is closed here only when asked. Otherwise the caller keeps ownership and
         // must close it.
         if (closeCursor && itemCursor != null) itemCursor.close();
      }

      return items;
   }
   //=============================================================================================
   /**
    * Method which loads an item at a particular row in a Cursor. See
    * {@link #loadItemFromCursor(Cursor, SQLiteDatabase, boolean, QueryParams)} for more details.
    *
    * @return The item which is housed in the {@link Cursor} at the relevant position
    *
    */
   public T loadItemFromCursor(Cursor itemCursor, SQLiteDatabase database, int position,
         boolean recursive)
   {
      return loadItemFromCursor(itemCursor, database, position, recursive, (Q)null);
   }
   //---------------------------------------------------------------------------------------------
   public T loadItemFromCursor(Cursor itemCursor, SQLiteDatabase database, int position,
         boolean recursive, Q params)
   {
      // Positions outside 0 to count minus 1 give null without moving the cursor.
      if (itemCursor == null || position < 0 || position >= itemCursor.getCount())
         return null;

      // read and return the item at the relevant position
      boolean success = itemCursor.moveToPosition(position);
      if (success)
         return loadItemFromCursor(itemCursor, database, recursive, params);

      return null;
   }
   //=============================================================================================
   public int deleteRow(String id, SQLiteDatabase database)
   {
      // Returns 0 for invalid input, the same value as "no row deleted".
      if (id == null || database == null || !database.isOpen()) return 0;

      int rowsAffected = deleteSelectedRows(getUniqueColumnName(), id, database);

      return rowsAffected;
   }
   //---------------------------------------------------------------------------------------------
   public int deleteRows(String[] ids, SQLiteDatabase database)
   {
      // call the ArrayList deletion
      return deleteRows(JSAArrayUtil.toArrayList(ids), database);
   }
   //---------------------------------------------------------------------------------------------
   public int deleteRows(List<String> idsList, SQLiteDatabase database)
   {
      // An empty list returns 0 before any SQL is built.
      if (idsList == null || idsList.size() == 0 || database == null
            || !database.isOpen())
         return 0;

      List<String> placeholders = JSAArrayUtil.map(idsList, new JSAArrayUtil.MapFunction<String, String>()
      {
         @Override
         public String map(String item) { return "?"; }
      });

      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.delete(database,
            getTableName(),
            getUniqueColumnName() + " IN (" + JSAArrayUtil.join(placeholders, ",") + ")",
            JSAArrayUtil.toArray(idsList, String.class));
      else
         rowsAffected = database.delete(getTableName(),
            getUniqueColumnName() + " IN (" + JSAArrayUtil.join(placeholders, ",") + ")",
            JSAArrayUtil.toArray(idsList, String.class));

      return rowsAffected;
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which deletes rows from the table using an SQL select (i.e. where column = value) to
    * select which rows to delete
    *
    * @param column
    * The {@link String} column to be used in the selection
    * @param value
    * The {@link String} value to be used in the selection
    * @param database
    * The database table to be used in the selection
    *
    * @return The number of rows affected
    *
    */
   public int deleteSelectedRows(String column, String value, SQLiteDatabase database)
   {
      // A missing column is a programming error and throws. An unusable database only returns 0.
      if (column == null) throw new IllegalArgumentException();
      if (database == null || !database.isOpen()) return 0;

      // A null value gives an empty argument array and an "IS NULL" clause, so deleting by a null
      // value removes the rows whose column is NULL.
      String[] args = JSAArrayUtil.toArray(JSAArrayUtil.filter(new String[]{ value }, new JSAFilterUtil.NonNullFilterFunction()), String.class);
      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.delete(database,
            getTableName(), buildWhereClauseForEqualColumns(new String[] {column}, new String[] {value}), args);
      else
         rowsAffected = database.delete(getTableName(), buildWhereClauseForEqualColumns(new String[] {column}, new String[] {value}), args);

      return rowsAffected;
   }
   //---------------------------------------------------------------------------------------------
   public int deleteSelectedRowsIn(String column, List<String> values, SQLiteDatabase database)
   {
      // A null column or list throws. An empty list returns 0.
      if (column == null || values == null) throw new IllegalArgumentException();
      if (values.size() == 0 || database == null || !database.isOpen()) return 0;

      List<String> placeHolders = JSAArrayUtil.map(values, new JSAArrayUtil.MapFunction<String, String>()
      {
         @Override
         public String map(String item) { return "?"; }
      });

      String[] args = JSAArrayUtil.toArray(values, String.class);
      String joined = JSAArrayUtil.join(placeHolders, ",");
      // One "?" per value. Two values give "column IN (?,?)".
      String query = column + " IN (" + joined + ")";

      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.delete(database,getTableName(), query, args);
      else
         rowsAffected = database.delete(getTableName(), query, args);

      return rowsAffected;
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which deletes ALL rows from the table using an SQL select (i.e. where 1)
    *
    * @param dbHandle
    * The database table to be used for the deleteAllRows
    *
    * @return The number of rows affected
    *
    */
   public int deleteAllRows(SQLiteDatabase dbHandle)
   {
      if (dbHandle == null || !dbHandle.isOpen()) return 0;

      int rowsAffected = 0;
      // Passing "1" as the where clause makes the delete report the number of rows removed. That
      // count is what this method returns.
      if(dbHandle instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.delete(dbHandle,
            getTableName(), "1", new String[0]);
      else
         rowsAffected = dbHandle.delete(getTableName(), "1", new String[0]);

      return rowsAffected;
   }
   //---------------------------------------------------------------------------------------------
   public int deleteItem(T item, SQLiteDatabase database)
   {
      if (item == null || database == null || !database.isOpen()) return 0;

      String[] ids = getUniqueIds(item);
      // The null-filtered ids are passed as arguments, while the unfiltered ids decide where IS
      // NULL goes. Both must come from the same getUniqueIds call so that their order matches
      // getUniqueColumnNames.
      String[] values = JSAArrayUtil.toArray(JSAArrayUtil.filter(ids, new JSAFilterUtil.NonNullFilterFunction()), String.class);
      int rowsAffected = 0;
      if(database instanceof SQLiteDatabase)
         rowsAffected = SQLiteInstrumentation.delete(database,
            getTableName(), buildWhereClauseForEqualColumns(getUniqueColumnNames(), ids), values);
      else
         rowsAffected = database.delete(getTableName(), buildWhereClauseForEqualColumns(getUniqueColumnNames(), ids), values);
      return rowsAffected;
   }
   //=============================================================================================
   /**
    * Method which checks whether a particular item exists in the database as defined
    * by its unique id.
    *
    * @param item
    * The item to be queried for
    * @param database
    * The database in which the item existence is to be checked
    *
    * @return true if the items id exists, false otherwise
    *
    */
   public boolean exists(T item, SQLiteDatabase database)
   {
      // Returns false for an invalid database or a null item, the same as "not found".
      if (database == null || !database.isOpen() || item == null) return false;

      Cursor rs = null;
      try
      {
         // construct and execute a query to select the row from the database.
         String[] args = getUniqueIds(item);
         // Uses the same where clause and argument scheme as updateItem and deleteItem, so an item
         // counts as existing exactly when those methods would match its row.
         String query = "SELECT * FROM " + getTableName() +
               " WHERE " + buildWhereClauseForEqualColumns(getUniqueColumnNames(), args);

         if(database instanceof SQLiteDatabase)
            rs = SQLiteInstrumentation.rawQuery(database, query,
               JSAArrayUtil.toArray(JSAArrayUtil.filter(args, new JSAFilterUtil.NonNullFilterFunction()), String.class));
         else
            rs = database.rawQuery(query,
               JSAArrayUtil.toArray(JSAArrayUtil.filter(args, new JSAFilterUtil.NonNullFilterFunction()), String.class));

         // if the cursor has a count of 0, there is no such row, otherwise there is.
         if (rs.getCount() != 0)
            return true;
         else
            return false;
      }
      finally
      {
         // The cursor is closed before the result is returned, whichever branch returns.
         if (rs != null && !rs.isClosed())
            rs.close();
      }
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method to check whether this item exists in the database table.
    *
    * @param id
    * The unique id of the item to be found
    * @param database
    * The {@link SQLiteDatabase} which is being used by this method
    *
    * @return a {@link Boolean} value to indicate whether the given id exists in the database
    * table specified. If this returns true, the item exists in the table and if this returns
    * false, the item either does not exist. If there is a problem with the database, none of these
    * result should be inferred!
    *
    */
   public boolean exists(String id, SQLiteDatabase database)
   {
      // A false result is also returned for an invalid database or a null id, so false alone does
      // not prove the row is absent.
      if (database == null || !database.isOpen() || id == null) return false;
      boolean exists = false;
      Cursor rs = null;
      try
      {
         // construct and execute a query to select the row from the database.
         String[] args = new String[]{ id };
         String query = "SELECT * FROM " + getTableName() +
               " WHERE " + getUniqueColumnName() + " =? ";
         if(database instanceof SQLiteDatabase)
            rs = SQLiteInstrumentation.rawQuery(database, query, args);
         else
            rs = database.rawQuery(query, args);

         // gets the count of the query result. If this is > 0, it exists.
         exists = true;
         // Existence depends only on the row count. A single matching row is enough.
         if (rs.getCount() == 0) { exists = false; }
      }
      finally
      {
         if (rs != null && !rs.isClosed())
            rs.close();
      }
      
      return exists;
   }

   //---------------------------------------------------------------------------------------------
   public static List<Map<String,String>> getCursorValues(Cursor rs)
   {
      if (rs == null){ throw new IllegalArgumentException(); }

      List<Map<String,String>> values = new ArrayList<Map<String,String>>();

      String[] columnNames = rs.getColumnNames();
      // Reads from the first row whatever the current position, and leaves the cursor after the
      // last row. The caller still owns the cursor and must close it.
      rs.moveToFirst();
      while (!rs.isAfterLast())
      {
         Map<String, String> valueMap = new HashMap<String,String>();
         for (String col : columnNames)
            valueMap.put(col, rs.getString(rs.getColumnIndex(col)));
         values.add(valueMap);
         rs.moveToNext();
      }

      return values;
   }

   /* ********************************************************************************************
    * PROTECTED METHODS
    **********************************************************************************************/
   protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, String[] columnsToUpdate)
   {
      return getContentValuesForUpdate(item, database, columnsToUpdate, (U)null);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which can be used to overrule any {@link ContentValues} returned by
    * {@link #getContentValuesForUpdate(Object, SQLiteDatabase, UpdateParams)} where additional
    * restrictions can be placed to limit which columns get updated.
    *
    * @param item
    * The item to be used for the update
    * @param database
    * The {@link SQLiteDatabase} in which this item is to be inserted/updated
    * @param columnsToUpdate
    * A {@link String} array of columns to insert
    *
    * @return The updated {@link ContentValues} objects
    *
    */
   protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, String[] columnsToUpdate, U updateParams)
   {
      // Starts from the full update values and then strips every column that is not listed in
      // columnsToUpdate.
      ContentValues propertyValues = getContentValuesForUpdate(item, database, updateParams);

      Set<Map.Entry<String, Object>> entrySet = propertyValues.valueSet();
      // The keys are copied into a separate list first, because removing entries while iterating
      // valueSet directly would modify the set being walked.
      List<String> list = JSAArrayUtil.map(entrySet, new JSAArrayUtil.MapFunction<Map.Entry<String,Object>, String>()
      {
         @Override
         public String map(Map.Entry<String, Object> item) { return item.getKey(); }
      });

      // A column named in columnsToUpdate but absent from the base values is not added. This step
      // only ever removes columns.
      for (String key : list)
         if (!JSAArrayUtil.contains(columnsToUpdate, key))
            propertyValues.remove(key);

      return propertyValues;

   }
   //=============================================================================================
   /**
    * Method which constructs and returns a String that can be used as a WHERE clause in a
    * database query containing a set of (column = value) pairs. The set is joined by AND clauses.
    *
    * @param columns
    * The {@link String} columns in the database to query
    * @param values
    * The {@link String} values of the items in the given columns to query for.
    *
    * @return The constructed String
    *
    */
   private String buildWhereClauseForEqualColumns(String[] columns, String[] values)
   {
      // Ensure that the column and value string arrays are of equal length.
      if (columns == null || values == null || columns.length != values.length)
         throw new IllegalArgumentException();

      // build one comparison per column; null values are matched with IS NULL
      List<String> eqs = new ArrayList<String>();
      for (int i = 0; i < columns.length; i++)
         eqs.add(values[i] != null ? columns[i] + " = ? " : columns[i] + " IS NULL ");

      return JSAArrayUtil.join(eqs, " AND ");
   }
   //=============================================================================================
   /**
    * Method which constructs and returns a String that can be used to create tables in a database.
    *
    * @param dataTypes
    * The {@link List} of {@link JSATuple} columns and data types
    *
    * @return The constructed String
    *
    */
   protected String buildCreateTableSQL(List<JSATuple<String,String>> dataTypes)
   {
      return buildCreateTableSQL(dataTypes, false);
   }
   //---------------------------------------------------------------------------------------------
   protected String buildCreateTableSQL(List<JSATuple<String,String>> dataTypes, boolean ifNotExists)
   {
      if (dataTypes == null) { throw new IllegalArgumentException(); }

      StringBuilder sql = new StringBuilder();
      String createText = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "");
      sql.append(createText + getTableName() + " ( ");

      for (int i = 0; i < dataTypes.size(); i++)
      {
         JSATuple<String,String> type = dataTypes.get(i);
         // Each tuple is written as "name type". The type string can carry constraints such as
         // "INTEGER PRIMARY KEY".
         sql.append(type.getA() + " " + type.getB());
         // The separator is written between columns only, never after the last one.
         if (i != (dataTypes.size() - 1))
            sql.append(" , ");
      }
      sql.append(");");

      return sql.toString();
   }
   //=============================================================================================
   protected String buildCreateTableSQL(List<JSATuple<String,String>> dataTypes, 
         String[] primaryKeys)
   {
      return buildCreateTableSQL(dataTypes, JSAArrayUtil.toArrayList(primaryKeys), false);
   }
   //---------------------------------------------------------------------------------------------
   protected String buildCreateTableSQL(List<JSATuple<String,String>> dataTypes, List<String> primaryKeys)
   {
      return buildCreateTableSQL(dataTypes, primaryKeys, false);
   }
   //---------------------------------------------------------------------------------------------
   protected String buildCreateTableSQL(List<JSATuple<String,String>> dataTypes, List<String> primaryKeys,
         boolean ifNotExists)
   {
      if (dataTypes == null) throw new IllegalArgumentException();

      StringBuilder sql = new StringBuilder();
      String createText = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "");
      sql.append(createText + getTableName() + " ( ");

      for (int i = 0; i < dataTypes.size(); i++)
      {
         JSATuple<String,String> type = dataTypes.get(i);
         sql.append(type.getA() + " " + type.getB());
         if (i != (dataTypes.size() - 1))
            sql.append(" , ");
      }

      // The primary key clause comes after the last column. For columns {(id, TEXT), (n, INTEGER)}
      // and keys {id, n} the result is "CREATE TABLE t ( id TEXT , n INTEGER, PRIMARY KEY (id,
      // n));".
      sql.append(", " + "PRIMARY KEY (" + JSAArrayUtil.join(primaryKeys, ", ") + ")");
      sql.append(");");

      return sql.toString();
   }
   //=============================================================================================
   public List<String> getColumnNames(SQLiteDatabase database)
   {
      // An unusable database throws here instead of returning an empty list.
      if (database == null || !database.isOpen())
         throw new IllegalArgumentException();

      // get a cursor to the database table and return its column names.
      Cursor rs = getAllItemsCursor(database, false, false);
      try
      {
         // Column names come from the query itself, so they are available even when the table has
         // no rows.
         return JSAArrayUtil.toArrayList(rs.getColumnNames());
      }
      finally { rs.close(); }
   }
   //---------------------------------------------------------------------------------------------
   public boolean isExistingColumn(SQLiteDatabase database, String colName)
   {
      if (database == null || !database.isOpen())
         throw new IllegalArgumentException();

      // get a cursor to the database table and return false if there is no
      // such column.
      Cursor rs = getAllItemsCursor(database, false, false);
      try
      {
         // -1 from getColumnIndex means the column is not present.
         if (rs.getColumnIndex(colName) == -1) return false;
      }
      finally { rs.close(); }

      return true;
   }
   //---------------------------------------------------------------------------------------------
   public static boolean isExistingColumn(SQLiteDatabase database, String tableName, String colName)
   {
      if (database == null || !database.isOpen())
         throw new IllegalArgumentException();

      String query = "SELECT * FROM " + tableName;

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, null);
      else
         rs = database.rawQuery(query, null);

      try
      {
         if (rs.getColumnIndex(colName) == -1) return false;
      }
      finally { rs.close(); }
      
      return true;
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Utility method to check whether a table exists in the database.
    *
    * @param database
    * The database to be used
    * @param tableName
    * The table name to be found 
    *
    * @return <code>boolean</code> to represent whether the table exists. If false, the table is
    * not found in the database. If true, the table exists. If the database is not open or the
    * table name is null, an {@link IllegalArgumentException} is thrown.
    *
    */
   public static boolean isExistingTable(SQLiteDatabase database, String tableName)
   {
      if (database == null || !database.isOpen() || tableName == null)
         throw new IllegalArgumentException();

      // The name is bound as an argument. The comparison is against the names recorded in
      // sqlite_master.
      String query = "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?";
      String[] args = new String[] { tableName };

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, args);
      else
         rs = database.rawQuery(query, args);

      try
      {
         if (rs.getCount() == 0) return false;
      }
      finally { rs.close(); }

      return true;
   }

   //---------------------------------------------------------------------------------------------
   /**
    * Utility method to check which tables currently exist in the database.
    *
    * @param database
    * The database to be used
    *
    * @return A {@link List} of table names in the database. If there is a problem with the database
    * connection an {@link IllegalArgumentException} is thrown.
    *
    */
   public static List<String> getExistingTableNames(SQLiteDatabase database)
   {
      if (database == null || !database.isOpen())
         throw new IllegalArgumentException();

      List<String> tableNames = new ArrayList<String>();

      String query = "SELECT name FROM sqlite_master WHERE type = 'table'";
      String[] args = new String[] {};

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, args);
      else
         rs = database.rawQuery(query, args);

      try
      {
         // Starts at the first row and collects the "name" column of every table entry.
         rs.moveToFirst();
         while (!rs.isAfterLast())
         {
            tableNames.add(rs.getString(rs.getColumnIndex("name")));
            rs.moveToNext();
         }
      }
      finally { rs.close(); }

      return tableNames;
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Utility method to drop a table from the database.
    *
    * @param database
    * The database to be used
    * @param tableName
    * The table name to be dropped
    *
    */
   public static void dropTable(SQLiteDatabase database, String tableName)
   {
      dropTable(database, tableName, false);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Utility method to drop a table from the database.
    *
    * @param database
    * The database to be used
    * @param tableName
    * The table name to be dropped
    * @param ifExists
    * Flag indicating whether the table should only be dropped if it exists.
    *
    */
   public static void dropTable(SQLiteDatabase database, String tableName, boolean ifExists)
   {
      // The table name is wrapped in single quotes, so a name containing a quote character
      // produces invalid SQL.
      String sql = "DROP TABLE" + (ifExists ? " IF EXISTS" : "") + " '" + tableName + "'";
      if(database instanceof SQLiteDatabase){
         SQLiteInstrumentation.execSQL(database,sql);
      }
      else{
         database.execSQL(sql);
      }
   }
   //=============================================================================================
   public void printDatabase(SQLiteDatabase dbHandle)
   {
      printTable(dbHandle, 20, 2);
   }
   //---------------------------------------------------------------------------------------------
   @Deprecated
   public void printDatabase(SQLiteDatabase dbHandle, int width, int gap)
   {
      printTable(dbHandle, System.out, width, gap);
   }
   //--------------------------------------------------------------------------------------------
   @Deprecated
   public void printDatabase(SQLiteDatabase dbHandle, PrintStream out, int width, int gap)
   {
      printTable(dbHandle, out, width, gap);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which prints this class's database table to {@link System#out} using a column width
    * of 20 and a column gap of 2.
    * @param database
    * The database to be printed
    *
    */
   public void printTable(SQLiteDatabase database)
   {
      printTable(database, 20, 2);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method which prints this class's database table to {@link System#out}.
    * @param database
    * The database to be printed
    * @param width
    * An {@link Integer} value specifying the column width for each column in the table
    * @param gap
    * An {@link Integer} value specifying the number of blank characters between columns
    *
    */
   public void printTable(SQLiteDatabase database, int width, int gap)
   {
      printTable(database, System.out, width, gap);
   }
   //---------------------------------------------------------------------------------------------
   /**
    * A more flexible print method to allow the use of a {@link PrintStream} as the source and
    * the option of a column and width.
    * @param database
    * The database to be written to the stream
    * @param out
    * The {@link PrintStream} to be written to
    * @param columnWidth
    * The {@link Integer} column width
    * @param columnGap
    * The {@link Integer} column gap (i.e. number of blank characters between columns)
    *
    */
   public void printTable(SQLiteDatabase database, PrintStream out, int columnWidth, int columnGap)
   {
      // A column width below 6 is refused, so that the "..." truncation always leaves at least
      // three characters of the original text.
      if (database == null || out == null || columnWidth < 6 || columnGap < 0)
         throw new IllegalArgumentException();

      Cursor rs = getAllItemsCursor(database, false);
      try
      {
         printTable(getTableName(), rs, out, columnWidth, columnGap);
      }
      finally
      {
         // The cursor is closed even if printing throws.
         if (rs != null) rs.close();
      }
   }
   //---------------------------------------------------------------------------------------------
   public static void printTable(SQLiteDatabase database, String tableName)
   {
      printTable(database, tableName, 20, 2);
   }
   //---------------------------------------------------------------------------------------------
   public static void printTable(SQLiteDatabase database, String tableName, int width, int gap)
   {
      String query = "SELECT * FROM " + tableName;

      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database, query, null);
      else
         rs = database.rawQuery(query, null);

      try
      {
         printTable(tableName, rs, width, gap);
      }
      finally
      {
         if (rs != null) rs.close();
      }
   }
   //---------------------------------------------------------------------------------------------
   public static void printTable(String name, Cursor rs)
   {
      printTable(name, rs, 20, 2);
   }
   //---------------------------------------------------------------------------------------------
   public static void printTable(String name, Cursor rs, int width, int gap)
   {
      printTable(name, rs, System.out, width, gap);
   }
   //---------------------------------------------------------------------------------------------
   public static void printTable(String name, Cursor rs, PrintStream out, int columnWidth, int columnGap)
   {
      if (name == null || rs == null || out == null || columnWidth < 6 || columnGap < 0)
         throw new IllegalArgumentException();

      // Each cell is left-aligned and padded to the column width, then followed by the gap. Width
      // 20 and gap 2 give "%-20s" followed by two spaces.
      String format = "%-" + columnWidth + "s" + JSAStringUtil.repeat(" ", columnGap);

      // print the table name with its column and row counts
      String columnCount = rs.getColumnCount() != 1 ? rs.getColumnCount() + " columns" : rs.getColumnCount() + " column";
      String rowCount = rs.getCount() != 1 ? rs.getCount() + " rows" : rs.getCount() + " row";
      out.println(name + "(" + columnCount + ", " + rowCount + ")");

      // print the heading array
      String[] columnNames = rs.getColumnNames();
      for (String columnName : columnNames)
      {
         // A long heading keeps its end. With width 20 a 25-character name becomes "..." plus its
         // last 17 characters, which is exactly 20.
         if (columnName.length() > columnWidth)
            columnName = "..." + columnName.substring(columnName.length() - columnWidth + 3, columnName.length());

         out.printf(format, new Object[]{ columnName });
      }
      out.println();
      // The rule spans every column and gap except the final gap. Three columns at width 20 with
      // gap 2 give 3 × 22 − 2 = 64 dashes.
      out.println(JSAStringUtil.repeat("-", Math.max(0, columnNames.length * (columnWidth + columnGap) - columnGap)));

      // print the values for each cursor position
      rs.moveToFirst();
      while (!rs.isAfterLast())
      {
         for (int i = 0; i < rs.getColumnCount(); i++)
         {
            String value = "";
            // getString can throw on a BLOB column, so the raw bytes are converted to a string
            // with the platform's default charset.
            try { value = rs.getString(i); }
            catch (SQLiteException e) { value = new String(rs.getBlob(i)); }
            // SQL NULL is shown as "[null]", so it can be told apart from an empty string.
            if (value == null) value = "[null]";

            // A long value keeps its start. With width 20 it becomes its first 17 characters
            // followed by "...".
            if (value.length() > columnWidth)
               value = value.substring(0, columnWidth - 3) + "...";

            out.printf(format, value);
         }
         out.println();
         rs.moveToNext();
      }
   }
   //=============================================================================================
   protected String buildCreateIndexSQL(String... columns)
   {
      return buildCreateIndexSQL(false, false, columns);
   }
   //---------------------------------------------------------------------------------------------
   protected String buildCreateIndexSQL(boolean unique, boolean ifNotExists, String... columns)
   {
      if (columns == null || columns.length == 0)
         throw new IllegalArgumentException();

      return buildCreateIndexSQL(getTableName(),
                                 unique,
                                 ifNotExists,
                                 columns);
   }
   //---------------------------------------------------------------------------------------------
   public static String buildCreateIndexSQL(String tableName, boolean unique, boolean ifNotExists, String... columns)
   {
      if (tableName == null || columns == null || columns.length == 0)
         throw new IllegalArgumentException();

      return buildCreateIndexSQL(tableName,
                                 getCreateIndexName(columns),
                                 unique,
                                 ifNotExists,
                                 columns);
   }
   //---------------------------------------------------------------------------------------------
   public static String buildCreateIndexSQL(String tableName, String indexName, boolean unique,
                                            boolean ifNotExists, String... columns)
   {
      if (tableName == null || indexName == null || columns == null || columns.length == 0)
         throw new IllegalArgumentException();

      // UNIQUE and IF NOT EXISTS are added only when their flags are set. The table, index and
      // column names are inserted verbatim.
      String statement = "CREATE " + (unique ? "UNIQUE " : "") +
                         "INDEX " + (ifNotExists ? "IF NOT EXISTS " : "");

      return statement + indexName + " ON " +
            tableName + " (" +
            JSAArrayUtil.join(columns, ", ") +
            ");";

   }
   //---------------------------------------------------------------------------------------------
   /**
    * Method to get a default index name from a set of column names.
    *
    * @return The {@link String} index name. This will be the columns joined by "_" with "_idx"
    * appended.
    *
    */
   public static String getCreateIndexName(String... columns)
   {
      // Columns {a, b} give "a_b_idx". buildDropIndexSQL builds the same name from the same
      // columns.
      return JSAArrayUtil.join(columns, "_") + "_idx";
   }
   //=============================================================================================
   public static String buildDropIndexSQL(String... columns)
   {
      return buildDropIndexSQL(false, columns);
   }
   //---------------------------------------------------------------------------------------------
   public static String buildDropIndexSQL(boolean ifExists, String... columns)
   {
      if (columns == null || columns.length == 0)
         throw new IllegalArgumentException();

      // Uses the same "_"-joined name with the "_idx" suffix as getCreateIndexName, so the same
      // column list drops the index it created.
      return "DROP INDEX " + (ifExists ? "IF EXISTS " : " ") +
             JSAArrayUtil.join(columns, "_") + "_idx";
   }
   //=============================================================================================
   public static void emptyTables(SQLiteDatabase database)
   {
      // sqlite_master lists every table in the database; delete all rows from each of them
      Cursor rs = null;
      if(database instanceof SQLiteDatabase)
         rs = SQLiteInstrumentation.rawQuery(database,"SELECT * FROM sqlite_master WHERE type='table'", null);
      else
         rs = database.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);

      try
      {
         rs.moveToFirst();
         // Walks every entry that sqlite_master lists as a table and deletes all of its rows. The
         // tables themselves and their schema are kept.
         while (!rs.isAfterLast())
         {
            String tableName = rs.getString(rs.getColumnIndex("name"));
            if(database instanceof SQLiteDatabase)
               SQLiteInstrumentation.delete(database,tableName, null, null);
            else
               database.delete(tableName, null, null);
            rs.moveToNext();
         }
      }
      finally
      {
         // The cursor is closed after the walk. The deletes are not wrapped in a transaction here.
         rs.close();
      }
   }

}
