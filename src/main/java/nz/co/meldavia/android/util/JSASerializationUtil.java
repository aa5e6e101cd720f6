/*
 * Persists Serializable objects with Java object serialization, either to a private app file or to
 * a Base64 string. Each save and load pair must run with compatible class definitions; readObject
 * throws ClassNotFoundException when a stored class cannot be found.
 */
package nz.co.meldavia.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JSASerializationUtil {

	public static void saveSerializableToFile(Serializable serializable, Context context, String fileName) throws IOException {
		saveSerializableToFile(serializable, context, fileName, false);
	}

	public static void saveSerializableToFile(Serializable serializable, Context context, String fileName, boolean deleteExistingFile) throws IOException {
		if (serializable == null || context == null || fileName == null)
			throw new IllegalArgumentException();

		if (deleteExistingFile)
			context.deleteFile(fileName);

		FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
		objectOutputStream.writeObject(serializable);
		// Closing the ObjectOutputStream also closes the file stream beneath it, so the close that
		// follows has no further effect.
		fileOutputStream.flush();
		objectOutputStream.close();
		fileOutputStream.close();
	}

	public static Serializable loadSerializableFromFile(Context context, String fileName) throws IOException, ClassNotFoundException {
		if (context == null || fileName == null)
			throw new IllegalArgumentException();

		// A missing file makes openFileInput throw FileNotFoundException, which is an IOException.
		FileInputStream fileInputStream = context.openFileInput(fileName);
		ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);

		Serializable serializable = (Serializable) objectInputStream.readObject();

		objectInputStream.close();
		fileInputStream.close();

		return serializable;
	}

	@TargetApi(Build.VERSION_CODES.FROYO) // 2.2
	public static String toString(Serializable object) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
		objectOutputStream.writeObject(object);
		// Closing flushes the serializer's buffered block data; reading the byte array before this
		// could return incomplete output.
		objectOutputStream.close();

		// Base64.DEFAULT inserts line breaks into long output, and fromString decodes with the
		// same flag, so the two methods round-trip.
		return new String(Base64.encode(outputStream.toByteArray(), Base64.DEFAULT));
	}

	@TargetApi(Build.VERSION_CODES.FROYO) // 2.2
	public static Serializable fromString(String string) throws IOException, ClassNotFoundException {
		byte[] data = Base64.decode(string, Base64.DEFAULT);

		ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
		Object object = objectInputStream.readObject();
		objectInputStream.close();

		return (Serializable) object;
	}

}
