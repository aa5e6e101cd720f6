/*
 * Static helpers for equality, cloning and reflective lookups that walk the class hierarchy. The
 * NoException variants return null instead of throwing.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object helpers: null-safe and array-content equality, cloning and reflection lookups.
 */
public class JSAObjectUtil {

	public static boolean equals(Object a, Object b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a.getClass().isArray() && b.getClass().isArray()) {
			// Wrapping each array in a one-element array lets deepEquals compare arrays of any
			// component type, primitive or nested, by content.
			return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
		}
		return a.equals(b);
	}

	public static Object cloneNoException(Cloneable object) {
		try {
			// getMethod finds only public methods, so this works when the class declares a public
			// clone. Otherwise the exception is logged and null is returned.
			return object.getClass().getMethod("clone").invoke(object);
		}
		catch (Exception e) {
			JSALogUtil.e("JSAObjectUtil.cloneNoException | " + e);
			return null;
		}
	}

	public static List<Field> getDeclaredAndInheritedFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields includes private fields but not inherited ones, so the loop walks
		// every superclass up to Object. Subclass fields come first in the list.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

	public static <T> Constructor<T> getDeclaredConstructorNoException(Class<T> type, Class<?>... parameterTypes) {
		try {
			return type.getDeclaredConstructor(parameterTypes);
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	public static Method getDeclaredOrInheritedMethod(Class<?> type, String name, Class<?>... parameterTypes) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				// The first class from type upward that declares a matching signature wins, so an
				// override shadows its superclass method.
				return c.getDeclaredMethod(name, parameterTypes);
			}
			catch (NoSuchMethodException e) {
				// look further up the class chain
			}
		}
		return null;
	}
}
