/*
 * Static helpers that write values into an Android Parcel and read them back, with most types
 * encoded so that null survives the round trip. Nullable values and containers are written with a
 * leading marker, -1 for null and otherwise the element count or the value itself. Each read
 * method must be called in the same order as its matching write method on the same parcel, since a
 * Parcel keeps no field names. Maps and lists are read back into new HashMap and ArrayList
 * instances.
 */
package nz.co.meldavia.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility functions for parcelables
 */
public class JSAParcelUtil
{
    public static void writeBoolean(@NonNull Parcel p, boolean value)
    {
        // Stored as one byte, 1 for true and 0 for false; readBoolean treats any non-zero byte as
        // true.
        p.writeByte((byte) (value ? 1 : 0));
    }

    public static boolean readBoolean(@NonNull Parcel p)
    {
        return (p.readByte() != 0);
    }

    public static void writeCalendar(@NonNull Parcel p, @Nullable Calendar calendar)
    {
        // Only the instant is kept: -1 marks null, so a calendar whose time is exactly -1 ms reads
        // back as null, and the time zone is not written.
        p.writeLong(calendar != null ? calendar.getTimeInMillis() : -1);
    }

    @Nullable
    public static Calendar readCalendar(@NonNull Parcel p)
    {
        final Calendar calendar;
        final long millis = p.readLong();
        if (millis == -1)
        {
            calendar = null;
        }
        else
        {
            // The rebuilt calendar takes the reading side's default time zone and locale from
            // Calendar.getInstance, set to the stored instant.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
        }
        return calendar;
    }

    public static void writeDate(@NonNull Parcel p, @Nullable Date date)
    {
        // Same -1 marker as writeCalendar, so a date of exactly -1 ms reads back as null.
        p.writeLong(date != null ? date.getTime() : -1);
    }

    @Nullable
    public static Date readDate(@NonNull Parcel p)
    {
        Date date = null;
        final long dateTime = p.readLong();
        if (dateTime != -1)
        {
            date = new Date(dateTime);
        }
        return date;
    }

    public static void writeCharSequence(@NonNull Parcel dest,
                                         @Nullable CharSequence charSequence,
                                         int parcelableFlags)
    {
        // TextUtils writes the text together with its parcelable spans, so the reader must use
        // TextUtils.CHAR_SEQUENCE_CREATOR, as readCharSequence does, to stay in step.
        TextUtils.writeToParcel(charSequence, dest, parcelableFlags);
    }

    public static CharSequence readCharSequence(@NonNull Parcel in)
    {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);

    }

    public static void writeCharSequenceArray(@NonNull Parcel dest,
                                              @Nullable CharSequence[] val,
                                              int parcelableFlags)
    {
        if (val != null)
        {
            int N = val.length;
            // The count goes first so the reader can allocate the array before reading elements;
            // -1 marks a null array while 0 marks an empty one.
            dest.writeInt(N);
            for (CharSequence s : val)
            {
                writeCharSequence(dest, s, parcelableFlags);
            }
        }
        else
        {
            dest.writeInt(-1);
        }
    }

    public static CharSequence[] readCharSequenceArray(@NonNull Parcel in)
    {
        CharSequence[] result;

        int N = in.readInt();
        // Any negative count is read as null, not just the -1 written by writeCharSequenceArray.
        if (N < 0)
        {
            return null;
        }
        result = new CharSequence[N];
        for (int i = 0; i < N; i++)
        {
            result[i] = readCharSequence(in);
        }
        return result;
    }

    public static void writeStringStringMap(@NonNull Parcel out,
                                            @Nullable Map<String, String> val,
                                            int parcelableFlags)
    {
        // Writes the count or -1, then key and value strings in alternation, in the iteration
        // order of the given map.
        out.writeInt(val != null ? val.size() : -1);
        if (val != null)
        {
            for (Map.Entry<String, String> entry : val.entrySet())
            {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
        }
    }

    @Nullable
    public static HashMap<String, String> readStringStringMap(@NonNull Parcel in)
    {
        int size = in.readInt();
        if (size == -1) return null;
        // Entries go into a HashMap, so the writer's iteration order is not kept.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < size; i++)
        {
            String key = in.readString();
            String val = in.readString();
            map.put(key, val);
        }
        return map;
    }

    public static <T extends Parcelable> void writeStringParcelableMap(@NonNull Parcel dest,
                                                                       @Nullable Map<String, T> val,
                                                                       int parcelableFlags)
    {
        dest.writeInt(val != null ? val.size() : -1);
        if (val != null)
        {
            for (Map.Entry<String, T> entry : val.entrySet())
            {
                dest.writeString(entry.getKey());
                // writeParcelable also records the value's class name, which is why the reader
                // needs a ClassLoader to recreate each value.
                dest.writeParcelable(entry.getValue(), parcelableFlags);
            }
        }
    }

    @Nullable @SuppressWarnings("unchecked")
    public static <T>  HashMap<String, T> readStringParcelableMap(@NonNull Parcel in,
                                                                  @NonNull ClassLoader loader)
    {
        final int N = in.readInt();
        if (N == -1) return null;
        HashMap<String, T> map = new HashMap<>();
        for (int i = 0; i < N; i++)
        {
            String key = in.readString();
            // The cast is unchecked, so a value of another type is only detected when the caller
            // uses it as T.
            T val = (T) in.readParcelable(loader);
            map.put(key, val);
        }
        return map;
    }


    public static void writeList(@NonNull Parcel dest, @Nullable List<?> val)
    {
        // This count is written in addition to what Parcel.writeList itself writes; readList uses
        // it both as the null marker and as the initial capacity.
        dest.writeInt(val != null ? val.size() : -1);
        if (val != null)
        {
            dest.writeList(val);
        }
    }

    @Nullable
    public static <T> ArrayList<T> readList(@NonNull Parcel in, @NonNull ClassLoader loader)
    {
        final int N = in.readInt();
        final ArrayList<T> list;
        if (N == -1)
        {
            list = null;
        }
        else
        {
            list = new ArrayList<>(N);
            // Parcel.readList appends into the empty list, recreating each element with the given
            // loader.
            in.readList(list, loader);
        }
        return list;
    }
}
