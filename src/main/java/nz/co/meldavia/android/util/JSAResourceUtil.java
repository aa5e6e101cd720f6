/*
 * Reads named arrays of attribute maps out of compiled XML resources, and offers lookups for
 * strings, drawables, raw files, assets, theme attributes and float strings. Each public parse
 * method passes a tag name and a value resolver to parseResourceMapArray. That method walks the
 * pull parser to the element with that tag whose name attribute matches, turns each item element
 * after it into an insertion-ordered map of attribute values, and returns the maps at the closing
 * tag. The tuple and triple variants then read keys a, b and c from each map. The best-match
 * resolver follows resource references through Resources and applies optional ParseConstraints to
 * coerce values.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class JSAResourceUtil {

	
	/**
	 * Resource type name passed to getIdentifier by the drawable lookups.
	 */
	public static final String RESOURCE_IDENTIFIER_TYPE_DRAWABLE = "drawable";
	
	public static final String RESOURCE_IDENTIFIER_TYPE_ID = "id";
	
	/**
	 * Resource type name passed to getIdentifier by getStringResourceByName.
	 */
	public static final String RESOURCE_IDENTIFIER_TYPE_STRING = "string";
	
	//xml
	
	private static final String TUPLE_ARRAY = "tuple-array";
	
	/**
	 * Array element names matched against the tagName argument: the string variants use the string
	 * resolver, the resource variants use the resource id resolver and the plain ones use the
	 * best-match resolver.
	 */
	private static final String STRING_TUPLE_ARRAY = "string-tuple-array";
	
	private static final String RESOURCE_TUPLE_ARRAY = "resource-tuple-array";
	
	private static final String TRIPLE_ARRAY = "triple-array";
	
	private static final String STRING_TRIPLE_ARRAY = "string-triple-array";
	
	private static final String RESOURCE_TRIPLE_ARRAY = "resource-triple-array";
	
	private static final String MAP_ARRAY = "map-array";
	
	private static final String STRING_MAP_ARRAY = "string-map-array";
	
	private static final String RESOURCE_MAP_ARRAY = "resource-map-array";
	
	/**
	 * Child element whose attributes become one map; it is collected only after a matching array
	 * element has opened.
	 */
	private static final String ITEM = "item";
	
	/**
	 * Keys a, b and c are the attribute names the tuple and triple methods read; a missing
	 * attribute yields a null component and extra attributes are ignored.
	 */
	private static final String KEY_A = "a";
	
	private static final String KEY_B = "b";
	
	private static final String KEY_C = "c";
	
	/**
	 * Attribute holding the array's name, compared with the caller's name by exact, case-sensitive
	 * equals.
	 */
	private static final String NAME = "name";
	
	
	
	/**
	 * Type an attribute is coerced to by the best-match resolver.
	 */
	private static enum ParseConstraintResolveType {
		RESOURCE_ID,
		STRING,
		INTEGER,
		FLOAT,
		BOOLEAN
	}
	
	public static final class ParseConstraints {
		/**
		 * One coercion per attribute name; constraining the same attribute twice keeps only the
		 * last call's type.
		 */
		private final Map<String, ParseConstraintResolveType> mContraintMap;
		
		public ParseConstraints() {
			mContraintMap = new HashMap<>();
		}
		
		/**
		 * Each constrain method returns this so calls chain, e.g. new
		 * ParseConstraints().constrainToInteger("a").constrainToString("b").
		 */
		public ParseConstraints constrainToResourceId(String attribute) {
			mContraintMap.put(attribute, ParseConstraintResolveType.RESOURCE_ID);
			return this;
		}
		
		public ParseConstraints constrainToString(String attribute) {
			mContraintMap.put(attribute, ParseConstraintResolveType.STRING);
			return this;
		}
		
		public ParseConstraints constrainToInteger(String attribute) {
			mContraintMap.put(attribute, ParseConstraintResolveType.INTEGER);
			return this;
		}
		
		public ParseConstraints constrainToFloat(String attribute) {
			mContraintMap.put(attribute, ParseConstraintResolveType.FLOAT);
			return this;
		}
		
		public ParseConstraints constrainToBoolean(String attribute) {
			mContraintMap.put(attribute, ParseConstraintResolveType.BOOLEAN);
			return this;
		}
		
		private boolean isConstrainedToResourceId(String attribute) {
			return ParseConstraintResolveType.RESOURCE_ID.equals(mContraintMap.get(attribute));
		}
		
		private boolean isConstrainedToString(String attribute) {
			return ParseConstraintResolveType.STRING.equals(mContraintMap.get(attribute));
		}
		
		private boolean isConstrainedToFloat(String attribute) {
			return ParseConstraintResolveType.FLOAT.equals(mContraintMap.get(attribute));
		}
		
		private boolean isConstrainedToInteger(String attribute) {
			return ParseConstraintResolveType.INTEGER.equals(mContraintMap.get(attribute));
		}
		
		private boolean isConstrainedToBoolean(String attribute) {
			return ParseConstraintResolveType.BOOLEAN.equals(mContraintMap.get(attribute));
		}
		
		/**
		 * True when any constraint is recorded for the attribute; the resolver checks it first so
		 * the per-type checks can short-circuit.
		 */
		private boolean isConstrainedToExplicit(String attribute) {
			return mContraintMap.containsKey(attribute);
		}
	}
	
	/**
	 * Turns the attribute at attributeIndex of the parser's current element into a T; the name is
	 * passed so a resolver can apply per-attribute rules.
	 */
	public interface ResourceAttributeValueResolver<T> {
		public T resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex);
	}
	
	private static class BestMatchAttributeResourceValueResolver implements ResourceAttributeValueResolver<Object> {
		
		private final Resources mResources;
		
		private final ParseConstraints mConstraints;
		
		/**
		 * One TypedValue filled by each getValue call; every public parse call builds its own
		 * resolver, so this buffer belongs to a single parse.
		 */
		private final TypedValue mReusableTypedValue;

		private BestMatchAttributeResourceValueResolver(Resources resources, ParseConstraints constraints) {
			mResources = resources;
			mConstraints = constraints;
			mReusableTypedValue = new TypedValue();
		}
		
		@Override
		public Object resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex) {
			
			// With null constraints every flag is false and every attribute takes the
			// unconstrained path.
			boolean isConstrainedToExplicit = mConstraints != null && mConstraints.isConstrainedToExplicit(attribute);
			boolean isConstrainedToString = isConstrainedToExplicit && mConstraints.isConstrainedToString(attribute);
			boolean isConstrainedToResourceId = isConstrainedToExplicit && mConstraints.isConstrainedToResourceId(attribute);
			boolean isConstrainedToInteger = isConstrainedToExplicit && mConstraints.isConstrainedToInteger(attribute);
			boolean isConstrainedToFloat = isConstrainedToExplicit && mConstraints.isConstrainedToFloat(attribute);
			boolean isConstrainedToBoolean = isConstrainedToExplicit && mConstraints.isConstrainedToBoolean(attribute);
			
			// Nonzero only when the attribute is a resource reference, e.g. "@string/title"; a
			// literal such as "12" gives 0.
			int resourceValue = resourceParser.getAttributeResourceValue(attributeIndex, 0);
			
			Object value;
			
			//if constrained to resource id then "return" resource id now:
			if (isConstrainedToResourceId) {
				// A literal under a resource id constraint therefore yields 0.
				value = resourceValue;
			} else {
				
				//get best match value:
				value = resourceParser.getAttributeValue(attributeIndex);
				
				//if resource is available, resolve:
				if (resourceValue != 0) {
					try {
						// resolveResource returns null for value types its switch does not list;
						// null then fails every instanceof test below, so a constrained attribute
						// becomes 0, 0F or false and an unconstrained one becomes null.
						Object resolvedValue = resolveResource(attribute, resourceValue);
						
						//check constraints:
						if (isConstrainedToString && !(resolvedValue instanceof String)) {
							//keep the raw attribute value:
							
						} else {
							// Example: a reference to a string resource under an integer
							// constraint yields 0; the string is not parsed.
							if (isConstrainedToInteger && !(resolvedValue instanceof Integer)) {
								resolvedValue = 0;
								
							} else if (isConstrainedToFloat && !(resolvedValue instanceof Float)) {
								resolvedValue = 0F;
							} else if (isConstrainedToBoolean && !(resolvedValue instanceof Boolean)) {
								resolvedValue = false;
							}
							
							//value is within constraints, allow it to stand
							value = resolvedValue;
						}
					} catch (Resources.NotFoundException e) {
						// A reference that cannot be resolved is logged and kept as its resource
						// id.
						JSALogUtil.e("error parsing resource as drawable: "+resourceValue+" for attribute: "+attribute);
						
						//leave as resource id..
						value = resourceValue;
					}
					
					//if resource is not available and it is constrained to a string then take the string the way it is:
				} else if (isConstrainedToString) {
					//use as a string and don't test...
					
					//if resource is not available and it is constrained to some other rule then process as such:
				} else {
					// Literal values are parsed to the constrained type; a failed parse resets to
					// zero, e.g. "1.5" under an integer constraint gives 0.
					if (isConstrainedToInteger) {
						try {
							value = Integer.parseInt((String)value);
						} catch (NumberFormatException e) {
							value = 0; //reset
						}
						//we don't need to check for others since this is now as closest as we can get to the requested type...
					} else if (isConstrainedToFloat) {
						try {
							// Float.parseFloat also accepts forms such as "1e3" (1000.0) and
							// "NaN".
							value = Float.parseFloat((String)value);
						} catch (NumberFormatException e) {
							value = 0F;
						}
					} else if (isConstrainedToBoolean) {
						//process:
						value = "true".equalsIgnoreCase((String)value) ? true : false;
					} else {
						
						//not constrained to anything except a string by getAttributeValue
						//attempt to resolve to an int:
						try {
							// Unconstrained literals try int, then float, then boolean: "42" gives
							// Integer 42, "4.2" gives Float 4.2, "TRUE" gives Boolean true and
							// "abc" stays a String.
							value = Integer.parseInt((String)value);
						} catch (NumberFormatException e) {
							//then try parse float:
							try {
								value = Float.parseFloat((String)value);
							} catch (NumberFormatException ee) {
								//then consider bool:
								if ("true".equalsIgnoreCase((String)value)) {
									value = true;
								} else if ("false".equalsIgnoreCase((String)value)) {
									value = false;
								}
								//if unresolvable then leave as string as before
							}
						}
					}
				}
			}
			
			return value;
		}

		/**
		 * getValue with resolveRefs true follows chained references down to the final value before
		 * the type switch; it throws NotFoundException for an unknown id, which resolveValue
		 * catches.
		 */
		private Object resolveResource(String attribute, int resourceValue) throws Resources.NotFoundException {
			mResources.getValue(resourceValue, mReusableTypedValue, true);
			
			Object value = null;
			
			switch (mReusableTypedValue.type) {
				case TypedValue.TYPE_STRING:
					// A string value with a nonzero density is loaded as a Drawable; any other
					// string returns the CharSequence held in the value.
					if (mReusableTypedValue.density != 0) {
						value = mResources.getDrawable(resourceValue);
					} else {
						value = mReusableTypedValue.string;
					}
					break;
				case TypedValue.TYPE_DIMENSION:
					// getDimension returns the dimension converted to pixels as a Float, using the
					// current display metrics.
					value = mResources.getDimension(resourceValue);
					break;
				case TypedValue.TYPE_INT_COLOR_ARGB8:
				case TypedValue.TYPE_INT_COLOR_RGB8:
				case TypedValue.TYPE_INT_COLOR_ARGB4:
				case TypedValue.TYPE_INT_COLOR_RGB4:
					// Colors of any of the four encodings come back as one ARGB Integer.
					value = mResources.getColor(resourceValue);
					break;
				case TypedValue.TYPE_INT_BOOLEAN:
					// Any nonzero data counts as true.
					value = mReusableTypedValue.data != 0;
					break;
				case TypedValue.TYPE_INT_DEC:
				case TypedValue.TYPE_INT_HEX:
					// Decimal and hex integers both return the raw data as an Integer.
					value = mReusableTypedValue.data;
					break;
				case TypedValue.TYPE_FLOAT:
					value = mReusableTypedValue.getFloat();
					break;
			}
			
			// Null for every type not listed above.
			return value;
		}
	}
	
	/**
	 * Returns the attribute's text as written, with no resource lookup.
	 */
	private static class StringAttributeResourceValueResolver implements ResourceAttributeValueResolver<String> {
		
		@Override
		public String resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex) {
			
			//simply get the best match value:
			return resourceParser.getAttributeValue(attributeIndex);
		}
	}
	
	/**
	 * Integer value of the attribute, or -1 when the parser cannot read it as an int.
	 */
	private static class IntegerAttributeResourceValueResolver implements ResourceAttributeValueResolver<Integer> {
		
		@Override
		public Integer resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex) {
			
			//simply get the best match value:
			return resourceParser.getAttributeIntValue(attributeIndex, -1);
		}
	}
	
	/**
	 * Boolean value of the attribute, or false as the default.
	 */
	private static class BooleanAttributeResourceValueResolver implements ResourceAttributeValueResolver<Boolean> {
		
		@Override
		public Boolean resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex) {
			
			//simply get the best match value:
			return resourceParser.getAttributeBooleanValue(attributeIndex, false);
		}
	}
	
	/**
	 * Float value of the attribute, or 0F as the default.
	 */
	private static class FloatAttributeResourceValueResolver implements ResourceAttributeValueResolver<Float> {
		
		@Override
		public Float resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex) {
			
			//simply get the best match value:
			return resourceParser.getAttributeFloatValue(attributeIndex, 0F);
		}
	}
	
	/**
	 * Referenced resource id, or 0 when the attribute is a literal.
	 */
	private static class ResourceIdAttributeResourceValueResolver implements ResourceAttributeValueResolver<Integer> {
		
		@Override
		public Integer resolveValue(String attribute, XmlResourceParser resourceParser, int attributeIndex) {
			
			//simply get the 'resource' value:
			return resourceParser.getAttributeResourceValue(attributeIndex, 0);
		}
	}
	
	/**
	 * Null when the array is not found or res or name is null; otherwise one tuple per item, in
	 * document order.
	 */
	public static List<JSATuple<String, String>> parseStringTupleArray(Resources res, int resourceId, String name) {
		List<Map<String, String>> result = parseResourceMapArray(res, resourceId, STRING_TUPLE_ARRAY, name, new StringAttributeResourceValueResolver());
		
		//generate a tuple array from result:
		List<JSATuple<String, String>> tuples = null;
		
		if (result != null) {
			tuples = new ArrayList<>();
			
			for (Map<String, String> map : result) {
				tuples.add(new JSATuple<>(map.get(KEY_A), map.get(KEY_B)));
			}
		}
		
		return tuples;
	}
	
	public static List<JSATriple<String, String, String>> parseStringTripleArray(Resources res, int resourceId, String name) {
		List<Map<String, String>> result = parseResourceMapArray(res, resourceId, STRING_TRIPLE_ARRAY, name, new StringAttributeResourceValueResolver());
		
		//generate a triple array from result:
		List<JSATriple<String, String, String>> triples = null;
		
		if (result != null) {
			triples = new ArrayList<>();
			
			for (Map<String, String> map : result) {
				triples.add(new JSATriple<>(map.get(KEY_A), map.get(KEY_B), map.get(KEY_C)));
			}
		}
		
		return triples;
	}
	
	public static List<Map<String, String>> parseStringMapArray(Resources res, int resourceId, String name) {
		// The parsed maps already have the requested shape, so they are returned as is.
		List<Map<String, String>> result = parseResourceMapArray(res, resourceId, STRING_MAP_ARRAY, name, new StringAttributeResourceValueResolver());
		
		//generate a map array from result: -- result already is a map array so return it:
		return result;
	}
	
	
	/**
	 * Components are raw resource ids, 0 where an attribute is a literal and null where it is
	 * absent.
	 */
	public static List<JSATuple<Integer, Integer>> parseResourceIdTupleArray(Resources res, int resourceId, String name) {
		List<Map<String, Integer>> result = parseResourceMapArray(res, resourceId, RESOURCE_TUPLE_ARRAY, name, new ResourceIdAttributeResourceValueResolver());
		
		//generate a tuple array from result:
		List<JSATuple<Integer, Integer>> tuples = null;
		
		if (result != null) {
			tuples = new ArrayList<>();
			
			for (Map<String, Integer> map : result) {
				tuples.add(new JSATuple<>(map.get(KEY_A), map.get(KEY_B)));
			}
		}
		
		return tuples;
	}
	
	public static List<JSATriple<Integer, Integer, Integer>> parseResourceIdTripleArray(Resources res, int resourceId, String name) {
		List<Map<String, Integer>> result = parseResourceMapArray(res, resourceId, RESOURCE_TRIPLE_ARRAY, name, new ResourceIdAttributeResourceValueResolver());
		
		//generate a triple array from result:
		List<JSATriple<Integer, Integer, Integer>> triples = null;
		
		if (result != null) {
			triples = new ArrayList<>();
			
			for (Map<String, Integer> map : result) {
				triples.add(new JSATriple<>(map.get(KEY_A), map.get(KEY_B), map.get(KEY_C)));
			}
		}
		
		return triples;
	}
	
	public static List<Map<String, Integer>> parseResourceIdMapArray(Resources res, int resourceId, String name) {
		List<Map<String, Integer>> result = parseResourceMapArray(res, resourceId, RESOURCE_MAP_ARRAY, name, new ResourceIdAttributeResourceValueResolver());
		
		//generate a map array from result: -- result already is a map array so return it:
		return result;
	}
	
	public static List<JSATuple<Object, Object>> parseTupleArray(Resources res, int resourceId, String name) {
		// Same as the four-argument form without constraints, so every value takes the
		// unconstrained best-match path.
		return parseTupleArray(res, resourceId, name, null);
	}
	
	public static List<JSATuple<Object, Object>> parseTupleArray(Resources res, int resourceId, String name, final ParseConstraints constraints) {
		// A new resolver per call gives each parse its own TypedValue buffer.
		List<Map<String, Object>> result = parseResourceMapArray(res, resourceId, TUPLE_ARRAY, name, new BestMatchAttributeResourceValueResolver(res, constraints));
		
		//generate a tuple array from result:
		List<JSATuple<Object, Object>> tuples = null;
		
		if (result != null) {
			tuples = new ArrayList<>();
			
			for (Map<String, Object> map : result) {
				tuples.add(new JSATuple<>(map.get(KEY_A), map.get(KEY_B)));
			}
		}
		
		return tuples;
	}
	
	public static List<JSATriple<Object, Object, Object>> parseTripleArray(Resources res, int resourceId, String name) {
		return parseTripleArray(res, resourceId, name, null);
	}
	
	public static List<JSATriple<Object, Object, Object>> parseTripleArray(Resources res, int resourceId, String name, final ParseConstraints constraints) {
		List<Map<String, Object>> result = parseResourceMapArray(res, resourceId, TRIPLE_ARRAY, name, new BestMatchAttributeResourceValueResolver(res, constraints));
		
		//generate a triple array from result:
		List<JSATriple<Object, Object, Object>> triples = null;
		
		if (result != null) {
			triples = new ArrayList<>();
			
			for (Map<String, Object> map : result) {
				triples.add(new JSATriple<>(map.get(KEY_A), map.get(KEY_B), map.get(KEY_C)));
			}
		}
		
		return triples;
	}
	
	public static List<Map<String, Object>> parseMapArray(Resources res, int resourceId, String name) {
		return parseMapArray(res, resourceId, name, null);
	}
	
	public static List<Map<String, Object>> parseMapArray(Resources res, int resourceId, String name, final ParseConstraints constraints) {
		List<Map<String, Object>> result = parseResourceMapArray(res, resourceId, MAP_ARRAY, name, new BestMatchAttributeResourceValueResolver(res, constraints));
		
		return result;
	}
	
	@SuppressWarnings("ConstantConditions")
	private static <T> List<Map<String, T>> parseResourceMapArray(Resources res, int resourceId, String tagName, String name, ResourceAttributeValueResolver<T> resolver) {
		if (res != null && name != null) {
			XmlResourceParser xml = res.getXml(resourceId);
			List<Map<String, T>> result = null;
			
			try {
				// Moves past the start-document event so the loop begins at the first real event.
				xml.next();
				int eventType = xml.getEventType();
				
				while (true) {
					
					switch (eventType) {
						case XmlPullParser.START_TAG: {
							// Both the array element and its items arrive as start tags; a
							// same-tag array with another name only breaks, leaving result null so
							// its items are skipped.
							if (xml.getName().equals(tagName)) {
								String resourceName = xml.getAttributeValue(null, NAME);
								
								if (!name.equals(resourceName)) {
									// This break leaves the switch, not the loop, so the parser
									// moves on to the next event.
									break;
								}
								
								//matches, now read children:
								result = new ArrayList<>();
								
							//since the nature of the map array tag is a collection of multiple map tags it is more convenient to detect single values like this:
							} else if (xml.getName().equals(ITEM) && result != null) {
								// LinkedHashMap keeps attributes in document order for callers
								// that iterate the map.
								Map<String, T> map = new LinkedHashMap<>();
								
								for (int i=0; i<xml.getAttributeCount(); i++) {
									String attributeName = xml.getAttributeName(i);
									
									map.put(attributeName, resolver.resolveValue(attributeName, xml, i));
								}
								
								//data for this item collected,
								result.add(map); //add map to result..
								
							}
							
							break;
						}
						case XmlPullParser.END_TAG: {
							// Only the close of a matching array returns; the end tag of a
							// non-matching array of the same tag passes because result is still
							// null.
							if (xml.getName().equals(tagName)) {
								//end of items reached:
								if (result != null) {
									return result; //done...
								}
							}
							break;
						}
						
						// Reaching the end without a match gives null, so callers cannot tell a
						// missing name from a parse failure.
						case XmlPullParser.END_DOCUMENT: {
							//no resource found for given name:
							return null;
						}
					}
					
					//read next:
					eventType = xml.next();
				}
			} catch (XmlPullParserException e) {
				// Parse and read errors are logged with the array name and the method returns
				// null.
				JSALogUtil.e("error parsing xml resource: "+name, e);
			} catch (IOException e) {
				JSALogUtil.e("error parsing xml resource: "+name, e);
			}
		}
		
		return null;
	}
	
	/**
	 * Looks up the name in the calling app's own package.
	 */
	public static String getStringResourceByName(Context context, String name) {
		return getStringResourceByName(context, context.getPackageName(), name);
	}
	
	public static String getStringResourceByName(Context context, String packageName, String name) {
		// getIdentifier returns 0 when no string with that name exists, which yields null below.
		int resourceId = context.getResources().getIdentifier(name, RESOURCE_IDENTIFIER_TYPE_STRING, packageName);
		
		if (resourceId != 0) {
			String value = context.getString(resourceId);
			
			return value;
		}
		
		return null;
	}
	
	public static Drawable getDrawableResource(Context context, String name) {
		return getDrawableResource(context, context.getPackageName(), name);
	}
	
	public static Drawable getDrawableResource(Context context, String packageName, String name) {
		// Returns null when no drawable has that name in the package.
		int resourceId = getDrawableResourceId(context, packageName, name);
		
		if (resourceId != 0) {
			Drawable drawable = context.getResources().getDrawable(resourceId);
			
			return drawable;
		}
		
		return null;
	}
	
	public static int getDrawableResourceId(Context context, String name) {
		return getDrawableResourceId(context, context.getPackageName(), name);
	}
	
	public static int getDrawableResourceId(Context context, String packageName, String name) {
		// 0 when no drawable with that name exists in the package.
		return context.getResources().getIdentifier(name, RESOURCE_IDENTIFIER_TYPE_DRAWABLE, packageName);
	}
	
	/**
	 * Reads the whole raw resource into memory; any exception, including an unknown id, gives
	 * null.
	 */
	public static ByteArrayOutputStream getRawResource(Context context, int resourceId) {
		try {
			InputStream is = context.getResources().openRawResource(resourceId);

			//read from input stream:
			return JSAFileUtil.readFileStream(is);
		} catch (Exception e) { /* nothing could be created from resource id */ }

		return null;
	}
	
	public static ByteArrayOutputStream getAssetResource(Context context, String name) {
		try {
			//get asset as inputstream:
			
			InputStream is = context.getAssets().open(name, AssetManager.ACCESS_RANDOM);
	
			return JSAFileUtil.readFileStream(is);
		} catch (Exception e) { /* nothing could be created from asset name */ }

		return null;
	}

	/**
	 * Returns the TypedValue whatever resolveAttribute reports; a fresh TypedValue starts with
	 * type TYPE_NULL, so callers can check type to detect a missing attribute.
	 */
	public static TypedValue resolveThemeAttribute(Context context, int themeAttributeId) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(themeAttributeId, value, true);
		return value;
	}
	
	//float resources are stored as strings and parsed here:
	public static float getFloatResource(Context context, int resourceId) {
		String s = context.getString(resourceId);
		// getString throws NotFoundException for an unknown id, and parseFloat throws
		// NumberFormatException for text that is not a number.
		return Float.parseFloat(s); //cannot be null
	}
	
}
