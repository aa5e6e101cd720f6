/*
 * Maps annotated Java objects onto one SQLite table per subclass through reflection. The
 * constructor sorts the item class's fields into column, lookup, many-to-many and derived-value
 * groups for the current schema version, and those lists drive table creation, column-adding
 * upgrades, encoding to ContentValues and decoding from cursors. Values are stored as strings:
 * dates and calendars in a fixed timestamp pattern, enums by name, other values by per-column
 * methods, subclass hooks or toString. A field whose type has its own registered table holds that
 * row's unique id instead. Writes cascade to referenced objects and reads load them back through
 * the helper's other tables, with a TypedUpdateParams or TypedQueryParams passed down each level
 * that carries a shared map of handled ids and a step budget that each level lowers by one.
 */
package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABooleanUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * Base for one typed table: T is the stored item class, and the query and update parameter types
 * are this class's own nested TypedQueryParams and TypedUpdateParams.
 */
public abstract class JSATypedDbBase<T> extends JSADbBase<T, JSATypedDbBase.TypedQueryParams, JSATypedDbBase.TypedUpdateParams> {

    private static final boolean DEBUG = false;
    /**
     * Year, month, day, hours, minutes, seconds, milliseconds and a numeric zone offset, with no
     * separators, so it is also the first decoding format tried.
     */
    protected static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";
    /**
     * Tried in order when decoding; the second pattern lacks milliseconds, so text written without
     * them still parses.
     */
    protected static final String[] DATE_DECODING_FORMATS = new String[]{DATE_ENCODING_FORMAT,
            "yyyyMMddHHmmssZ",
    };

    protected final JSATypedDbHelper mHelper;

    protected final Class<T> mCls;
    protected final int mCurrentVersion;

    /**
     * The field annotated as primary key (plain or autoincrement) among the in-version column
     * fields, or null when the table has none.
     */
    protected final Field mPrimaryKeyField;
    protected final List<Field> mColumnFields;

    /**
     * True when the primary key column is INTEGER, which SQLite treats as an alias of the row id,
     * so the id from an insert is copied back into the item.
     */
    protected final boolean mPrimaryKeyIsRowId;

    protected final List<Field> mLookupFields;
    protected final List<Field> mLookupManyToManyFields;
    protected final List<Field> mDerivedValueFields;

    public JSATypedDbBase(JSATypedDbHelper helper, final Class<T> cls, final int currentVersion) {
        super();
        if (helper == null || cls == null) {
            throw new IllegalArgumentException();
        }
        // Fields are filtered by currentVersion here, so a column outside its
        // fromVersion..toVersion range is never created, written or read.
        ColumnFieldsWrapper fields = getDatabaseColumnFields(cls, currentVersion);
        // mCurrentVersion and mPrimaryKeyField must be assigned before the getDatabaseColumnType
        // call on the next lines, since that method reads both.
        mCurrentVersion = currentVersion;
        mPrimaryKeyField = fields.getPrimaryKeyField();
        mPrimaryKeyIsRowId = mPrimaryKeyField == null ? false : getDatabaseColumnType(mPrimaryKeyField).equals(COLUMN_TYPE_INTEGER);
        mColumnFields = fields.getColumnFields();
        mLookupFields = fields.getLookupFields();
        mLookupManyToManyFields = fields.getLookupManyToManyFields();
        mDerivedValueFields = fields.getDerivedValueFields();
        mHelper = helper;
        mCls = cls;
    }

    @Override
    public String getTableName() {
        // The table name is the subclass's simple name, so each table needs its own subclass, and
        // renaming the subclass points it at a different table.
        return getClass().getSimpleName();
    }

    @Override
    protected String getUniqueColumnName() {
        // Without a primary key, rows are addressed by SQLite's implicit _ROWID_ column.
        return mPrimaryKeyField == null ? "_ROWID_" : getDatabaseColumnName(mPrimaryKeyField);
    }

    @Override
    protected String getUniqueId(T item) {
        String id = null;
        try {
            if (mPrimaryKeyField != null) {
                id = encodeColumnField(mPrimaryKeyField, item);
            }
        } catch (Exception e) {
            JSALogUtil.e("error retrieving unique id for item on table " + getTableName() + ": " + item, e, getClass(), JSATypedDbBase.class);
        }
        return id;
    }

    @Override
    protected ContentValues getContentValuesForInsert(T item, SQLiteDatabase db, TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, db, params);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, db, params);
    }

    /**
     * Builds one string value per column field, cascading writes to referenced objects through the
     * shared update map; any exception from a field yields null instead of a partial
     * ContentValues.
     */
    protected <F> ContentValues getContentValuesForInsertOrUpdate(T item, SQLiteDatabase db, TypedUpdateParams params) {
        ContentValues cv = new ContentValues();
        if (params == null) {
            params = new TypedUpdateParams();
        }
        // The item is recorded as updated before its fields are walked, so a foreign object that
        // points back to it does not write it again and a cycle ends here.
        if (mPrimaryKeyField != null) { // update map does not check recursive step level
            params.mUpdateMap.add(this, getUniqueId(item));
        }
        try {
            for (Field field : mColumnFields) {
                JSATuple<String, String> tuple = getContentValueForInsertOrUpdate(item, field, db, params);
                if (tuple != null) {
                    cv.put(tuple.getA(), tuple.getB());
                }
            }
        } catch (Exception e) {
            JSALogUtil.e("error get content items for insert or update: " + getTableName(), e, getClass(), JSATypedDbBase.class);
            cv = null;
        }
        return cv;
    }

    @Nullable
    protected <F> JSATuple<String, String> getContentValueForInsertOrUpdate(T item, Field field, SQLiteDatabase db, TypedUpdateParams params) throws Exception {

        F object = (F) field.get(item);

        // Looks up whether the field's type has its own table in the helper; if not, the field is
        // encoded as a plain value.
        JSATuple<JSATypedDbHelper, ?> foreignHelperTableTuple = mHelper.getHelperTableTuple(field.getType());
        JSATypedDbHelper foreignHelper = foreignHelperTableTuple != null ? foreignHelperTableTuple.getA() : null;
        JSATypedDbBase<F> foreignTable = foreignHelperTableTuple != null ? (JSATypedDbBase<F>) foreignHelperTableTuple.getB() : null;

        JSATuple<String, String> tuple;

        if (foreignTable != null && object != null) {

            final String foreignUniqueId = foreignTable.getUniqueId(object);
            // Referenced objects already written during this call, at any depth, are skipped,
            // which keeps shared or cyclic references to one write each.
            boolean foreignObjectUpdated = params.mUpdateMap.contains(foreignTable, foreignUniqueId);

            // A step budget of 0 stops the cascade; TypedUpdateParams(1) writes direct references
            // with budget 0, and those write none of their own.
            if (!foreignObjectUpdated && params.mMaxRecursiveSteps != 0) {
                // The foreign object is written through its own helper's writable database, not
                // the db passed in here.
                foreignTable.insertOrUpdateItem(object, foreignHelper.getWritableDatabase(), TypedUpdateParams.recurse(params));
            }

            // The foreign id is read after the write, so an integer key that the insert filled in
            // from the row id is what gets stored.
            tuple = new JSATuple<String, String>(getDatabaseColumnName(field), foreignTable.getUniqueId(object));

        } else if (object != null) {

            tuple = new JSATuple<String, String>(getDatabaseColumnName(field), encodeColumnField(field, item));

        } else {

            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
            // For a null value, a column with no declared default is written as explicit NULL,
            // while a column with a default is left out so the database applies its default on
            // insert.
            tuple = column.defaultValue().equals("") ? new JSATuple<String, String>(getDatabaseColumnName(field), null) : null;

        }

        return tuple;

    }

    @SuppressLint("SimpleDateFormat")
    protected final String encodeColumnField(Field field, T item) throws Exception {

        String encodedColumnField = null;

        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        String encodingMethodName = column.encodingMethodName();

        if (encodingMethodName != null && !encodingMethodName.equals("")) {

            encodedColumnField = encodeColumnFieldWithMethod(field, item);

        } else {

            Object value = field.get(item);
            if (value == null) {
                encodedColumnField = null;
            } else if (value instanceof Date) {
                encodedColumnField = new SimpleDateFormat(DATE_ENCODING_FORMAT).format((Date) value);
            } else if (value instanceof Calendar) {
                encodedColumnField = new SimpleDateFormat(DATE_ENCODING_FORMAT).format(((Calendar) value).getTime());
            } else if (value instanceof Enum<?>) {
                @SuppressWarnings("rawtypes")
                Enum enumValue = (Enum<?>) value;
                encodedColumnField = enumValue.name();
            } else {

                encodedColumnField = encodeColumnFieldCustom(field, item);
                // The custom hook returns null to fall through, so an Integer 42 becomes "42" and
                // a Boolean true becomes "true".
                encodedColumnField = encodedColumnField == null ? value.toString() : encodedColumnField;

            }

        }
        return encodedColumnField;

    }

    /**
     * Hook for subclasses; a non-null return replaces the toString fallback for values that are
     * not dates, calendars or enums.
     */
    protected String encodeColumnFieldCustom(Field field, T item) throws Exception {
        return null;
    }

    /**
     * Calls the instance method named by encodingMethodName on this table, passing the field
     * value; a null value is returned as null without calling it.
     */
    protected String encodeColumnFieldWithMethod(Field field, T item) throws Exception {

        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);

        String encodedColumnField = null;

        Object value = field.get(item);
        if (value == null) {

            encodedColumnField = null;

        } else {

            Class<?> cls = column.encodingMethodArgumentType();
            // The annotation's default of Object.class means "use the value's runtime class" as
            // the parameter type in the method lookup.
            cls = cls.equals(Object.class) ? value.getClass() : cls;

            Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), column.encodingMethodName(), cls);
            method.setAccessible(true);
            // The method must return a String, or the cast fails and the exception reaches the
            // caller.
            encodedColumnField = (String) method.invoke(this, value);

        }
        return encodedColumnField;

    }

    /**
     * Reads every row from the first one, returning an empty list for a null or empty cursor; rows
     * that fail to load appear as null entries, and the cursor is closed in finally even on an
     * exception when asked to.
     */
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, @Nullable String columnPrefix, boolean recursive, boolean closeCursorAfterOperation, TypedQueryParams queryParams) {
        List<T> list;
        try {
            if (cursor == null || cursor.getCount() == 0) {
                list = new ArrayList<T>();
            } else {
                list = new ArrayList<T>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(loadItemFromCursor(cursor, db, columnPrefix, recursive, queryParams));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (closeCursorAfterOperation && cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean recursive, TypedQueryParams params) {
        // A fresh TypedQueryParams replaces null before the base class runs, so the recursion code
        // below never sees null params.
        return super.loadItemsFromCursor(cursor, db, recursive, params == null ? new TypedQueryParams() : params);
    }

    @Override
    public T loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean recursive, TypedQueryParams params) {
        return loadItemFromCursor(c, db, null, recursive, params);
    }

    /**
     * The prefix is prepended to each column name, so prefix "a_" with column "name" reads
     * "a_name"; returns null for a null cursor, a cursor without columns or any exception during
     * loading.
     */
    public T loadItemFromCursor(Cursor c, SQLiteDatabase db, @Nullable String columnPrefix, boolean recursive, TypedQueryParams params) {
        T item = null;
        if (c == null || c.getColumnCount() == 0) {
            item = null;
        } else {
            if (params == null) {
                params = new TypedQueryParams();
            }
            try {
                Object primaryKey = null;
                if (mPrimaryKeyField != null) {
                    // The primary key is read before anything is built, so an instance already
                    // loaded in this query can be returned from the query map instead of a
                    // duplicate.
                    primaryKey = getItemColumnFieldValueFromCursor(mPrimaryKeyField, c, db, columnPrefix, false, params);// not recursive
                    item = params.mQueryMap.get(this, primaryKey == null ? null : primaryKey.toString());
                    if (item != null) {
                        return item;
                    }
                }
                // Needs a no-argument constructor in the item class; it may be private because
                // access is forced.
                final Constructor<T> constructor = mCls.getDeclaredConstructor();
                constructor.setAccessible(true);
                item = constructor.newInstance();
                if (mPrimaryKeyField != null) {
                    setItemColumnFieldValue(item, mPrimaryKeyField, primaryKey);
                    // The new item is registered before its other fields load, so a foreign row
                    // pointing back to it resolves to this same instance and the recursion stops.
                    params.mQueryMap.add(this, item);
                }
                for (Field field : mColumnFields) {
                    setItemColumnFieldFromCursor(item, field, c, db, columnPrefix, recursive, params);
                }
                // Lookups, many-to-many lists and derived values are filled only when loading
                // recursively with budget left; otherwise those fields keep their constructor
                // values.
                if (recursive && params.mMaxRecursiveSteps != 0) {
                    for (final Field field : mLookupFields) {
                        setItemLookupField(item, field, db, recursive, params);
                    }
                }
                if (recursive && params.mMaxRecursiveSteps != 0) {
                    for (final Field field : mLookupManyToManyFields) {
                        setItemLookupManyToManyField(item, field, db, recursive, params);
                    }
                }
                if (recursive && params.mMaxRecursiveSteps != 0) {
                    for (final Field field : mDerivedValueFields) {
                        setItemDerivedValueField(item, field, db, recursive, params);
                    }
                }

            } catch (Exception e) {
                // The item may already have been added to the query map above, so within the same
                // params a later request for this id returns that partly filled instance.
                JSALogUtil.e("error loading item from cursor: " + getTableName(), e, getClass(), JSATypedDbBase.class);
                item = null;
            }
        }
        return item;
    }

    /**
     * Protected entry without a column prefix, for subclasses that set single fields themselves.
     */
    protected void setItemColumnFieldFromCursor(T item, Field field, Cursor c, SQLiteDatabase db, boolean recursive, TypedQueryParams params) throws Exception {
        setItemColumnFieldFromCursor(item, field, c, db, null, recursive, params);
    }

    private void setItemColumnFieldFromCursor(T item, Field field, Cursor c, SQLiteDatabase db, @Nullable String columnPrefix, boolean recursive, TypedQueryParams params) throws Exception {
        Object value = getItemColumnFieldValueFromCursor(field, c, db, columnPrefix, recursive, params);
        setItemColumnFieldValue(item, field, value);
    }

    /**
     * An IllegalArgumentException from Field.set is ignored: for example, SQL NULL read into an
     * int field leaves the constructor's value in place.
     */
    protected void setItemColumnFieldValue(T item, Field field, Object value) throws Exception {
        try {
            field.set(item, value);
        } catch (IllegalArgumentException e) {
        }
    }

    protected <F> Object getItemColumnFieldValueFromCursor(Field field, Cursor c, SQLiteDatabase db, boolean recursive, TypedQueryParams params) throws Exception {
        return getItemColumnFieldValueFromCursor(field, c, db, null, recursive, params);
    }

    /**
     * Returns null when the column is absent from the cursor or holds SQL NULL; plain fields are
     * decoded, while a field whose type has its own table is loaded by id only when recursive with
     * budget left, otherwise it stays null.
     */
    private <F> Object getItemColumnFieldValueFromCursor(Field field, Cursor c, SQLiteDatabase db, @Nullable String columnPrefix, boolean recursive, TypedQueryParams params) throws Exception {
        Object foreignObject = null;
        String databaseColumnName = getDatabaseColumnName(field);
        if (columnPrefix != null) {
            databaseColumnName = columnPrefix + databaseColumnName;
        }
        // getColumnIndex returns -1 for a name not in the result set, such as a column outside
        // this query's projection.
        int columnIndex = c.getColumnIndex(databaseColumnName);
        if (columnIndex != -1) {
            String encodedValue = c.getString(columnIndex);
            if (encodedValue != null) {
                JSATuple<JSATypedDbHelper, ?> foreignHelperTableTuple = mHelper.getHelperTableTuple(field.getType());
                JSATypedDbHelper foreignHelper = foreignHelperTableTuple != null ? foreignHelperTableTuple.getA() : null;
                JSATypedDbBase<F> foreignTable = foreignHelperTableTuple != null ? (JSATypedDbBase<F>) foreignHelperTableTuple.getB() : null;
                if (foreignTable == null) {
                    foreignObject = decodeColumnField(field, encodedValue);
                } else {
                    if (recursive && params.mMaxRecursiveSteps != 0) {
                        // The stored text is the foreign unique id, so an object already loaded in
                        // this query is reused before asking the foreign table.
                        foreignObject = params.mQueryMap.get(foreignTable, encodedValue);
                        if (foreignObject == null) {
                            // The foreign row is read through its own helper's readable database
                            // with a budget one lower.
                            foreignObject = foreignTable.getItem(encodedValue, foreignHelper.getReadableDatabase(), recursive, TypedQueryParams.recurse(params));
                        }
                    }
                }
            }
        }
        return foreignObject;
    }

    /**
     * Fills a one-to-many list: the foreign table for lookup.cls() is asked for items whose
     * lookup.column matches this item's unique id, and the field is left untouched if that class
     * has no registered table.
     */
    protected <F> void setItemLookupField(T item, Field field, SQLiteDatabase db, boolean recursive, TypedQueryParams params) throws Exception {
        if (recursive && params.mMaxRecursiveSteps != 0) {

            DatabaseLookup lookup = field.getAnnotation(DatabaseLookup.class);
            JSATuple<JSATypedDbHelper, ?> foreignHelperTableTuple = mHelper.getHelperTableTuple(lookup.cls());
            JSATypedDbHelper foreignHelper = foreignHelperTableTuple != null ? foreignHelperTableTuple.getA() : null;
            @SuppressWarnings("unchecked")
            JSATypedDbBase<F> foreignTable = foreignHelperTableTuple != null ? (JSATypedDbBase<F>) foreignHelperTableTuple.getB() : null;

            if (foreignHelper != null && foreignTable != null) {

                // Passes true for recursive, so the children load their own references while the
                // lowered budget lasts.
                List<?> list = (List<?>) foreignTable.getSelectedItems(lookup.column(), getUniqueId(item), foreignHelper.getReadableDatabase(), true, TypedQueryParams.recurse(params));

                field.setAccessible(true);
                field.set(item, list);

            }

        }
    }

    /**
     * Fills a list through a join table: the ids in joinTableItemColumn are read from rows whose
     * joinTableMatchColumn equals this item's id, then those ids are loaded from the item table;
     * nothing happens unless both classes have registered tables.
     */
    protected <F> void setItemLookupManyToManyField(T item, final Field field, SQLiteDatabase db, boolean recursive, TypedQueryParams params) throws Exception {
        if (recursive && params.mMaxRecursiveSteps != 0) {

            DatabaseLookupManyToMany lookup = field.getAnnotation(DatabaseLookupManyToMany.class);
            JSATuple<JSATypedDbHelper, ?> joinHelperTableTuple = mHelper.getHelperTableTuple(lookup.joinTableItemClass());
            JSATypedDbHelper joinHelper = joinHelperTableTuple != null ? joinHelperTableTuple.getA() : null;
            JSATypedDbBase<F> joinTable = joinHelperTableTuple != null ? (JSATypedDbBase<F>) joinHelperTableTuple.getB() : null;

            if (joinHelper != null && joinTable != null) {

                JSATuple<JSATypedDbHelper, ?> foreignHelperTableTuple = mHelper.getHelperTableTuple(lookup.itemClass());
                JSATypedDbHelper foreignHelper = foreignHelperTableTuple != null ? foreignHelperTableTuple.getA() : null;
                JSATypedDbBase<F> foreignTable = foreignHelperTableTuple != null ? (JSATypedDbBase<F>) foreignHelperTableTuple.getB() : null;

                if (foreignHelper != null && foreignTable != null) {

                    // The item id is bound as a parameter, while the column and table names come
                    // from the annotation and table class and are placed into the SQL text
                    // directly.
                    String sql = "SELECT " + lookup.joinTableItemColumn() + " AS id FROM " + joinTable.getTableName() + " WHERE " + lookup.joinTableMatchColumn() + " = ?";
                    String[] selectionArgs = new String[]{getUniqueId(item)};

                    SQLiteDatabase readableDatabase = joinHelper.getReadableDatabase();
                    // The query goes through the instrumentation wrapper when the database is an
                    // SQLiteDatabase.
                    Cursor cursor = !(readableDatabase instanceof SQLiteDatabase)
                            ? readableDatabase.rawQuery(sql, selectionArgs)
                            : SQLiteInstrumentation.rawQuery(readableDatabase, sql, selectionArgs);

                    List<Map<String, String>> values;
                    try {
                        values = getCursorValues(cursor);
                    } finally {
                        // The cursor is closed here whether getCursorValues succeeds or throws,
                        // before the ids are used.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // Each row map is reduced to the value under the "id" alias given in the
                    // SELECT above.
                    List<String> ids = JSAArrayUtil.map(values, new JSAArrayUtil.MapFunction<Map<String, String>, String>() {
                        @Override
                        public String map(Map<String, String> item) {
                            return item.get("id");
                        }
                    });

                    @SuppressWarnings("unchecked")
                    List<?> list = (List<?>) foreignTable.getItems(ids, foreignHelper.getReadableDatabase(), true, TypedQueryParams.recurse(params));

                    field.setAccessible(true);
                    field.set(item, list);

                }
            }
        }
    }

    /**
     * Calls a static method named by the annotation, looked up on this table class with parameters
     * (the item's runtime class, SQLiteDatabase), and stores its result in the field.
     */
    protected <F> void setItemDerivedValueField(T item, final Field field, SQLiteDatabase db, boolean recursive, TypedQueryParams params) throws Exception {
        if (recursive && params.mMaxRecursiveSteps != 0) {
            DatabaseDerivedValue annotation = field.getAnnotation(DatabaseDerivedValue.class);
            Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), annotation.methodName(), item.getClass(), SQLiteDatabase.class);
            method.setAccessible(true);
            Object value = method.invoke(null, item, db);
            field.setAccessible(true);
            field.set(item, value);
        }
    }

    /**
     * Mirror of encodeColumnField: a named decoding method wins; otherwise Date, Calendar or
     * GregorianCalendar fields are parsed with the date formats, enums by name, and other types go
     * to decodeColumnFieldCustom and then JSAStringUtil.decodeString.
     */
    protected final Object decodeColumnField(Field field, String encodedValue) throws Exception {

        Object decodedColumnField;

        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        String decodingMethodName = column.decodingMethodName();

        if (decodingMethodName != null && !decodingMethodName.equals("")) {
            decodedColumnField = decodeColumnFieldWithMethod(field, encodedValue);
        } else {

            if (field.getType().equals(Date.class)) {

                decodedColumnField = decodeColumnFieldDate(field, encodedValue);

            } else if (field.getType().equals(Calendar.class) || field.getType().equals(GregorianCalendar.class)) {

                decodedColumnField = decodeColumnFieldCalendar(field, encodedValue);

            } else if (field.getType().isEnum()) {

                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // constant, so a row with an unknown name makes loadItemFromCursor return null.
                decodedColumnField = Enum.valueOf((Class<Enum>) field.getType(), encodedValue);

            } else {

                decodedColumnField = decodeColumnFieldCustom(field, encodedValue);
                decodedColumnField = decodedColumnField == null ? JSAStringUtil.decodeString(encodedValue, field.getType()) : decodedColumnField;

            }

        }

        return decodedColumnField;

    }

    @SuppressLint("SimpleDateFormat")
    protected Object decodeColumnFieldDate(Field field, String encodedValue) throws Exception {
        Date date = null;
        for (String format : DATE_DECODING_FORMATS) {
            try {
                date = new SimpleDateFormat(format).parse(encodedValue);
                break;
            } catch (ParseException e) {
                continue;
            }
        }
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    protected Object decodeColumnFieldCalendar(Field field, String encodedValue) throws Exception {
        Calendar calendar = null;
        for (String format : DATE_DECODING_FORMATS) {
            try {
                Date date = new SimpleDateFormat(format).parse(encodedValue);
                calendar = new GregorianCalendar();
                calendar.setTime(date);
                break;
            } catch (ParseException e) {
                continue;
            }
        }
        return calendar;
    }

    /**
     * Hook for subclasses; returning null falls back to JSAStringUtil.decodeString for the field's
     * type.
     */
    protected Object decodeColumnFieldCustom(Field field, String encodedValue) throws Exception {
        return null;
    }

    /**
     * The decoding method is called with a null receiver, so it must be static, take one String
     * and return a value assignable to the field.
     */
    protected Object decodeColumnFieldWithMethod(Field field, String encodedValue) throws Exception {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), column.decodingMethodName(), String.class);
        method.setAccessible(true);
        return method.invoke(null, encodedValue);
    }

    /**
     * Matches against DatabaseColumn.name() as declared and returns null when no in-version column
     * field has that name.
     */
    protected Field getColumnField(String name) {
        Field field = null;
        for (Field f : mColumnFields) {
            DatabaseColumn column = f.getAnnotation(DatabaseColumn.class);
            if (column.name().equals(name)) {
                field = f;
                break;
            }
        }
        return field;
    }

    @Override
    public void createTable(SQLiteDatabase db) throws SQLException {
        if (db == null || !db.isOpen()) {
            throw new RuntimeException("unable to create table: " + getTableName());
        }
        String sql = buildCreateTableSQL(getCreateTableColumns(mCurrentVersion));
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, sql);
        } else {
            db.execSQL(sql);
        }
    }

    /**
     * Returns one (column name, type and constraints) pair per in-version column field, such as
     * ("id", "INTEGER PRIMARY KEY AUTOINCREMENT") for an autoincrement long key, or ("name", "TEXT
     * NOT NULL DEFAULT 'x'") for a non-null String with default "x".
     */
    protected List<JSATuple<String, String>> getCreateTableColumns(int version) {

        List<JSATuple<String, String>> columns = new ArrayList<JSATuple<String, String>>();

        for (Field field : mColumnFields) {

            String databaseColumnName = getDatabaseColumnName(field);
            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);

            List<String> modifiers = new ArrayList<String>();

            modifiers.add(getDatabaseColumnType(field));

            // An autoincrement flag alone also makes the column the primary key.
            boolean pk = column.isPrimaryKey() || column.isPrimaryKeyAutoIncremented();
            if (pk && column.isPrimaryKeyAutoIncremented()) {
                modifiers.add("PRIMARY KEY AUTOINCREMENT");
            } else if (pk) {
                modifiers.add("PRIMARY KEY");
            }

            // UNIQUE and NOT NULL are added only for columns that are not the primary key.
            if (!pk && column.isUnique()) {
                modifiers.add("UNIQUE");
            }

            if (!pk && column.isNonNull()) {
                modifiers.add("NOT NULL");
            }

            if (!column.defaultValue().equals("")) {
                // The default is wrapped in single quotes, except the CURRENT_DATE, CURRENT_TIME
                // and CURRENT_TIMESTAMP constants, which are written as they are. A quote inside
                // the value is not escaped.
                String defaultValue = column.defaultValue();
                boolean isTimeDefault = defaultValue.equals(DEFAULT_CURRENT_DATE) || defaultValue.equals(DEFAULT_CURRENT_TIME) || defaultValue.equals(DEFAULT_CURRENT_TIMESTAMP);
                modifiers.add("DEFAULT " + (isTimeDefault ? defaultValue : "'" + defaultValue + "'"));
            }

            boolean hasForeignKeyTable = !column.foreignKeyTableName().equals("");
            boolean hasForeignKeyColumn = !column.foreignKeyTableColumnName().equals("");
            // A referenced column makes sense only with a referenced table, so that combination
            // throws instead of writing a broken REFERENCES clause.
            if (hasForeignKeyColumn && !hasForeignKeyTable) {
                throw new IllegalStateException("column: " + databaseColumnName + " declares foreign key column: " + column.foreignKeyTableColumnName() + " but not foreign key table");
            }
            if (hasForeignKeyColumn) {
                modifiers.add("REFERENCES " + column.foreignKeyTableName() + "(" + column.foreignKeyTableColumnName() + ")");
            } else if (hasForeignKeyTable) {
                modifiers.add("REFERENCES " + column.foreignKeyTableName());
            }

            columns.add(new JSATuple<String, String>(databaseColumnName, JSAArrayUtil.join(modifiers, " ")));

        }

        return columns;

    }

    /**
     * Column type by field class: String, booleans and enums are TEXT, integer types INTEGER,
     * floating types REAL; a type with its own annotated primary key takes that key's type, since
     * such a field stores the referenced id.
     */
    protected final String getDatabaseColumnType(Field field) {

        String databaseColumnType = null;
        Class<?> cls = field.getType();

        if (cls.equals(String.class)) {
            databaseColumnType = COLUMN_TYPE_TEXT;
        } else if (JSAIntegerUtil.isInteger(cls)) {
            databaseColumnType = COLUMN_TYPE_INTEGER;
        } else if (JSAIntegerUtil.isFloatingPoint(cls)) {
            databaseColumnType = COLUMN_TYPE_REAL;
        } else if (JSABooleanUtil.isBoolean(cls)) {
            databaseColumnType = COLUMN_TYPE_TEXT;
        } else if (cls.isEnum()) {
            databaseColumnType = COLUMN_TYPE_TEXT;
        } else {

            // A field whose type is this table class itself takes the primary key's type, which
            // requires a key that is not that same field.
            if (cls.equals(this.getClass()) && mPrimaryKeyField == null) {
                throw new IllegalArgumentException("foreign key has no unique id to reference");
            } else if (cls.equals(this.getClass()) && field.equals(mPrimaryKeyField)) {
                throw new IllegalArgumentException("unique id cannot reference itself as a foreign key");
            } else if (cls.equals(this.getClass())) {
                databaseColumnType = getDatabaseColumnType(mPrimaryKeyField);
            } else {

                // The field's class is scanned for its own column annotations at this table's
                // version; a class such as Date has none, so pkField is null and the checks below
                // apply.
                ColumnFieldsWrapper fields = getDatabaseColumnFields(cls, mCurrentVersion);
                Field pkField = fields.getPrimaryKeyField();

                if (pkField != null) {

                    databaseColumnType = getDatabaseColumnType(pkField);

                } else {

                    DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);

                    // Types with both an encoding and a decoding method are stored as TEXT, as
                    // whatever string the encoding method returns.
                    if (column != null && !column.encodingMethodName().equals("") && !column.decodingMethodName().equals("")) {

                        databaseColumnType = COLUMN_TYPE_TEXT;

                    } else if (cls.equals(Date.class)) {

                        databaseColumnType = COLUMN_TYPE_TEXT;

                    } else if (cls.equals(Calendar.class) || cls.equals(GregorianCalendar.class)) {

                        databaseColumnType = COLUMN_TYPE_TEXT;

                    } else {

                        // Last resort is the subclass hook; a null answer throws, which also
                        // aborts table creation or the constructor that asked.
                        databaseColumnType = getDatabaseColumnTypeCustom(field);
                        if (databaseColumnType == null) {
                            throw new IllegalArgumentException("field column type cannot be resolved: " + field.getName() + ", use simple type or provide encodingMethodName and decodingMethodName");
                        }

                    }

                }

            }

        }

        return databaseColumnType;

    }

    /**
     * Hook for subclasses to name a column type for field classes the built-in rules do not cover;
     * null means unresolved.
     */
    protected String getDatabaseColumnTypeCustom(Field field) {
        return null;
    }

    /**
     * The annotation name if set, else the Java field name; only call it with fields that carry
     * DatabaseColumn, since the annotation is read without a null check.
     */
    protected String getDatabaseColumnName(Field field) {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        return column.name() != null && !column.name().equals("") ? column.name() : field.getName();
    }

    /**
     * Walks declared and inherited fields once, putting each in at most one group; when several
     * fields are marked primary key, the last one walked is kept.
     */
    protected static ColumnFieldsWrapper getDatabaseColumnFields(Class<?> cls, int version) {

        List<Field> columnFields = new ArrayList<Field>();

        List<Field> lookupFields = new ArrayList<Field>();
        List<Field> lookupManyToManyFields = new ArrayList<Field>();
        List<Field> derivedValueFields = new ArrayList<Field>();

        Field unique = null;

        for (Field field : JSAObjectUtil.getDeclaredAndInheritedFields(cls)) {

            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
            DatabaseLookup lookup = field.getAnnotation(DatabaseLookup.class);
            DatabaseLookupManyToMany lookupManyToMany = field.getAnnotation(DatabaseLookupManyToMany.class);
            DatabaseDerivedValue derivedValue = field.getAnnotation(DatabaseDerivedValue.class);

            // fromVersion and toVersion are inclusive, so a column with fromVersion 2 is skipped
            // at version 1 and included from version 2 on.
            if (column != null && version >= column.fromVersion() && version <= column.toVersion()) {
                if (column.isPrimaryKey() || column.isPrimaryKeyAutoIncremented()) {
                    unique = field;
                }
                // Only column fields are made accessible here; the lookup and derived-value
                // setters make their fields accessible when they assign them.
                field.setAccessible(true);
                columnFields.add(field);
            } else if (lookup != null) {
                lookupFields.add(field);
            } else if (lookupManyToMany != null) {
                lookupManyToManyFields.add(field);
            } else if (derivedValue != null) {
                derivedValueFields.add(field);
            }
        }

        final ColumnFieldsWrapper wrapper = new ColumnFieldsWrapper();

        wrapper.mPrimaryKeyField = unique;
        wrapper.mColumnFields = columnFields;
        wrapper.mLookupFields = lookupFields;
        wrapper.mLookupManyToManyFields = lookupManyToManyFields;
        wrapper.mDerivedValueFields = derivedValueFields;

        return wrapper;

    }

    /**
     * Carries the five results of getDatabaseColumnFields back to the constructor and
     * getDatabaseColumnType.
     */
    private static final class ColumnFieldsWrapper {

        private Field mPrimaryKeyField;
        private List<Field> mColumnFields;

        private List<Field> mLookupFields;
        private List<Field> mLookupManyToManyFields;
        private List<Field> mDerivedValueFields;

        private Field getPrimaryKeyField() {
            return mPrimaryKeyField;
        }

        private List<Field> getColumnFields() {
            return mColumnFields;
        }

        private List<Field> getLookupFields() {
            return mLookupFields;
        }

        private List<Field> getLookupManyToManyFields() {
            return mLookupManyToManyFields;
        }

        private List<Field> getDerivedValueFields() {
            return mDerivedValueFields;
        }

    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
        if (!isExistingTable(db, getTableName())) { // create table (and columns)
            String sql = buildCreateTableSQL(getCreateTableColumns(mCurrentVersion));
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, sql);
            } else {
                db.execSQL(sql);
            }
        } else { // add missing columns

            List<String> commands = getUpgradeTableCommands(db, oldVersion, newVersion);

            for (String command : commands) {
                if (db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL(db, command);
                } else {
                    db.execSQL(command);
                }
            }

        }

    }

    /**
     * Adds every in-version column that isExistingColumn reports absent, judging by the database
     * rather than by the two version numbers.
     */
    protected List<String> getUpgradeTableCommands(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> commands = new ArrayList<String>();
        for (Field field : mColumnFields) {
            if (!isExistingColumn(db, getDatabaseColumnName(field))) {
                commands.add(getAddColumnCommand(field));
            }
        }
        return commands;
    }

    /**
     * Builds one ALTER TABLE statement, for example "ALTER TABLE Notes ADD COLUMN note TEXT NOT
     * NULL DEFAULT 'none';" for a non-null String field "note" with default "none" on a subclass
     * named Notes.
     */
    protected String getAddColumnCommand(Field field) {

        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);

        String databaseColumnName;
        List<String> modifiers = new ArrayList<String>();

        modifiers.add(databaseColumnName = getDatabaseColumnName(field));
        modifiers.add(getDatabaseColumnType(field));

        // SQLite cannot add a PRIMARY KEY or UNIQUE column, a column defaulting to CURRENT_TIME,
        // CURRENT_DATE or CURRENT_TIMESTAMP, or a NOT NULL column without a non-null default, so
        // such annotations throw before any SQL runs.
        if (column.isPrimaryKey() || column.isPrimaryKeyAutoIncremented() || column.isUnique()) {
            throw new IllegalStateException("upgrade column cannot be primary or unique");
        } else if (column.defaultValue().equals(DEFAULT_CURRENT_DATE)) {
            throw new IllegalStateException("upgrade column cannot have CURRENT_DATE default");
        } else if (column.defaultValue().equals(DEFAULT_CURRENT_TIME)) {
            throw new IllegalStateException("upgrade column cannot have CURRENT_TIME default");
        } else if (column.defaultValue().equals(DEFAULT_CURRENT_TIMESTAMP)) {
            throw new IllegalStateException("upgrade column cannot have CURRENT_TIMESTAMP default");
        } else if (column.isNonNull() && column.defaultValue().equals("")) {
            throw new IllegalStateException("non-null upgrade column must have default");
        }

        if (column.isNonNull()) {
            modifiers.add("NOT NULL");
        }

        if (!column.defaultValue().equals("")) {
            // Unlike table creation, the default is always quoted here, since the time keywords
            // were rejected above.
            modifiers.add("DEFAULT '" + column.defaultValue() + "'");
        }

        boolean hasForeignKeyTable = !column.foreignKeyTableName().equals("");
        boolean hasForeignKeyColumn = !column.foreignKeyTableColumnName().equals("");
        if (hasForeignKeyColumn && !hasForeignKeyTable) {
            throw new IllegalStateException("column: " + databaseColumnName + " declares foreign key column: " + column.foreignKeyTableColumnName() + " but not foreign key table");
        }
        if (hasForeignKeyColumn) {
            modifiers.add("REFERENCES " + column.foreignKeyTableName() + "(" + column.foreignKeyTableColumnName() + ")");
        } else if (hasForeignKeyTable) {
            modifiers.add("REFERENCES " + column.foreignKeyTableName());
        }

        return "ALTER TABLE " + getTableName() + " ADD COLUMN " + JSAArrayUtil.join(modifiers, " ") + ";";

    }

    @Override
    public long insertItemReturningRowId(T item, SQLiteDatabase db, TypedUpdateParams params) {
        long newId;
        if (item == null) {
            newId = -1L;
        } else {
            // The id is captured before insert, so with a null Long key oldId is null, the insert
            // returning 7 differs from it, and the field becomes the decoded value of "7".
            String oldId = getUniqueId(item);
            setDefaultValuesOnInsert(item);
            newId = super.insertItemReturningRowId(item, db, params);
            if (mPrimaryKeyField != null && mPrimaryKeyIsRowId && !Long.toString(newId).equals(oldId)) {
                try {
                    // A failure here is only logged; the row stays inserted and the item keeps its
                    // old key value.
                    mPrimaryKeyField.set(item, decodeColumnField(mPrimaryKeyField, Long.toString(newId)));
                } catch (Exception e) {
                    JSALogUtil.e("error setting new id on item insert: " + getTableName() + ": " + newId, e, getClass(), JSATypedDbBase.class);
                }
            }
        }
        return newId;
    }

    /**
     * Each column is handled on its own, so a failing default method is logged and the remaining
     * columns still get theirs.
     */
    protected void setDefaultValuesOnInsert(T item) {
        for (Field field : mColumnFields) {
            try {
                setDefaultValueWithMethod(field, item);
            } catch (Exception e) {
                JSALogUtil.e("error setting default value on item on insert: " + getTableName(), e, getClass(), JSATypedDbBase.class);
            }
        }
    }

    /**
     * Calls the instance method named by defaultValueMethodName with the item and stores its
     * result, but only while the field is null.
     */
    protected void setDefaultValueWithMethod(Field field, T item) throws Exception {

        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        String defaultValueMethodName = column.defaultValueMethodName();

        if (defaultValueMethodName != null && !defaultValueMethodName.equals("")) {
            // A primitive field reads back as a boxed value, never null, so default methods never
            // run for primitives.
            if (field.get(item) == null) { // do not call method if value has already been set
                Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), defaultValueMethodName, item.getClass());
                if (method != null) {
                    method.setAccessible(true);
                    field.set(item, method.invoke(this, item));
                }
            }
        }

    }

    @Override
    public int deleteItem(T item, SQLiteDatabase db) {
        if (mPrimaryKeyField == null) {
            throw new IllegalArgumentException();
        }
        return super.deleteItem(item, db);
    }

    /**
     * Array form of deleteItems, converted to a list first.
     */
    public int deleteItems(T[] items, SQLiteDatabase db) {
        return deleteItems(JSAArrayUtil.toArrayList(items), db);
    }

    /**
     * Returns 0 for a null list or a null or closed database; otherwise deletes by each item's
     * encoded unique id and returns what deleteRows reports.
     */
    public int deleteItems(List<? extends T> items, SQLiteDatabase db) {
        if (mPrimaryKeyField == null) {
            throw new IllegalArgumentException();
        }
        int deleteRows = 0;
        if (items != null && db != null && db.isOpen()) {

            List<String> ids = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<T, String>() {
                @Override
                public String map(T item) {
                    return getUniqueId(item);
                }
            });

            deleteRows = deleteRows(ids, db);

        }
        return deleteRows;
    }

    /**
     * Query options for one load call, holding the shared map of items already built and the
     * remaining recursion budget.
     */
    public static class TypedQueryParams extends QueryParams {

        /**
         * Shared by reference with every nested load made through recurse, so one query sees each
         * row as one instance.
         */
        private final QueryMap mQueryMap;
        /**
         * -1 given to a constructor means unlimited and is stored as Integer.MAX_VALUE; at 0 no
         * foreign objects, lookups or derived values are loaded.
         */
        private final int mMaxRecursiveSteps;

        public TypedQueryParams() {
            super();
            mQueryMap = new QueryMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        /**
         * Values below -1 are rejected; 0 loads only the item's own columns, and 1 also loads
         * direct references as column-only objects.
         */
        public TypedQueryParams(int maxRecursiveSteps) {
            super();
            if (maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mQueryMap = new QueryMap();
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        /**
         * Shares the given params' query map but sets a new budget, so items loaded earlier are
         * reused.
         */
        public TypedQueryParams(TypedQueryParams params, int maxRecursiveSteps) {
            super();
            if (params == null || maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mQueryMap = params.mQueryMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedQueryParams(QueryMap queryMap, int maxRecursiveSteps) {
            super();
            mQueryMap = queryMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * Each nested level shares the map and has one step fewer, so a budget of 2 gives 1 and
         * then 0.
         */
        private static TypedQueryParams recurse(TypedQueryParams params) {
            return new TypedQueryParams(params.mQueryMap, params.mMaxRecursiveSteps - 1);
        }

    }

    /**
     * Write options mirroring TypedQueryParams: a shared record of ids already written and the
     * remaining cascade budget.
     */
    public static class TypedUpdateParams extends UpdateParams {

        /**
         * Shared with every nested write made through recurse, so it spans the whole cascade from
         * one top-level call.
         */
        private final UpdateMap mUpdateMap;
        private final int mMaxRecursiveSteps;

        public TypedUpdateParams() {
            super();
            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        /**
         * Values below -1 are rejected; -1 means unlimited, and 0 writes the item without writing
         * any referenced objects.
         */
        public TypedUpdateParams(int maxRecursiveSteps) {
            super();
            if (maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        public TypedUpdateParams(TypedUpdateParams params, int maxRecursiveSteps) {
            super();
            if (params == null || maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mUpdateMap = params.mUpdateMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedUpdateParams(UpdateMap updateMap, int maxRecursiveSteps) {
            super();
            mUpdateMap = updateMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * Nested writes share the update map and have one step fewer.
         */
        private static TypedUpdateParams recurse(TypedUpdateParams params) {
            return new TypedUpdateParams(params.mUpdateMap, params.mMaxRecursiveSteps - 1);
        }

    }

    /**
     * Per-query cache of built items that lets loading reuse instances and stop on cyclic
     * references.
     */
    protected static class QueryMap {

        /*
         * Nested hash map. 
         * First map:
         * key - [DATABASE TABLE] (class object)
         * value - second map
         * 
         * Second map:
         * key - [DATABASE ID COLUMN] (string)
         * value - [DATABASE OBJECT]
         */

        protected Map<Class<?>, Map<String, Object>> mMap;

        protected QueryMap() {
            super();
            mMap = new HashMap<Class<?>, Map<String, Object>>();
        }

        /**
         * Keys by the table's item class and the item's encoded unique id; a second item with the
         * same id replaces the first.
         */
        protected <T> void add(JSATypedDbBase<T> table, T item) {
            if (!mMap.containsKey(table.mCls)) {
                mMap.put(table.mCls, new HashMap<String, Object>());
            }
            Map<String, Object> map = mMap.get(table.mCls);
            map.put(table.getUniqueId(item), item);
        }

        @SuppressWarnings("unchecked")
        protected <T> T get(JSATypedDbBase<T> table, String id) {
            if (!mMap.containsKey(table.mCls)) {
                return null;
            } else {
                Map<String, Object> map = mMap.get(table.mCls);
                return (T) map.get(id);
            }
        }

    }

    /**
     * Per-write record of which ids have already been written for each item class, used to stop
     * cascades from writing an object twice.
     */
    protected static class UpdateMap {

        /*
         * Hash map.
         * key - [DATABASE TABLE] (class object)
         * value - list of [DATABASE ID COLUMN] (string) values already updated
         */

        protected Map<Class<?>, List<String>> mMap;

        protected UpdateMap() {
            super();
            mMap = new HashMap<Class<?>, List<String>>();
        }

        /**
         * Duplicates are ignored; a null id is recorded like any other, so after that contains
         * reports true for every null id of that class.
         */
        protected void add(JSATypedDbBase<?> table, String id) {
            if (!mMap.containsKey(table.mCls)) {
                mMap.put(table.mCls, new ArrayList<String>());
            }
            List<String> map = mMap.get(table.mCls);
            if (!map.contains(id)) {
                map.add(id);
            }
        }

        /**
         * Linear search of the id list for the table's class; false when the class has no entry
         * yet.
         */
        protected boolean contains(JSATypedDbBase<?> table, String id) {
            if (!mMap.containsKey(table.mCls)) {
                return false;
            } else {
                List<String> map = mMap.get(table.mCls);
                return map.contains(id);
            }
        }

    }

    /**
     * Marks a field as a stored column; only fields carrying it inside their version range are
     * created, written and read.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface DatabaseColumn {

        // First schema version that has this column, inclusive.
        int fromVersion() default 1;

        // Last schema version that has this column, inclusive; the default keeps the column in
        // every later version.
        int toVersion() default Integer.MAX_VALUE;

        // Empty means the Java field name is used as the column name.
        String name() default "";

        boolean isPrimaryKey() default false;

        boolean isPrimaryKeyAutoIncremented() default false;

        boolean isNonNull() default false;

        boolean isUnique() default false;

        // Empty means no default; CURRENT_DATE, CURRENT_TIME and CURRENT_TIMESTAMP are written
        // unquoted at creation and refused when adding a column later.
        String defaultValue() default "";

        String foreignKeyTableName() default "";

        String foreignKeyTableColumnName() default "";

        String encodingMethodName() default "";

        // Parameter type used to find the encoding method; Object.class stands for the value's
        // runtime class.
        Class<?> encodingMethodArgumentType() default Object.class;

        String decodingMethodName() default "";

        // Instance method taking the item, called on insert to fill the field while it is null.
        String defaultValueMethodName() default "";

    }

    /**
     * Marks a List field filled with rows of another table that refer to this item.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface DatabaseLookup {

        // Column in the other table whose value is compared with this item's unique id.
        String column();

        // Item class of the other table, used to find that table in the helper.
        Class<?> cls();

    }

    /**
     * Marks a List field filled through a join table that pairs this item's ids with another
     * table's ids.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface DatabaseLookupManyToMany {

        Class<?> joinTableItemClass();

        Class<?> itemClass();

        // Join table column compared with this item's unique id.
        String joinTableMatchColumn();

        // Join table column holding the ids of the items to load.
        String joinTableItemColumn();

    }

    /**
     * Marks a field computed after loading, rather than read from a column.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface DatabaseDerivedValue {

        // Name of a static method on the table class taking (item, SQLiteDatabase) and returning
        // the field's value.
        String methodName();

    }

    /**
     * SQLite type names used in CREATE TABLE and ALTER TABLE column definitions.
     */
    public static final String COLUMN_TYPE_TEXT = "TEXT";
    public static final String COLUMN_TYPE_INTEGER = "INTEGER";
    public static final String COLUMN_TYPE_REAL = "REAL";

    /**
     * SQLite time keywords that may be given as a column default.
     */
    public static final String DEFAULT_CURRENT_DATE = "CURRENT_DATE";
    public static final String DEFAULT_CURRENT_TIME = "CURRENT_TIME";
    public static final String DEFAULT_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

}
