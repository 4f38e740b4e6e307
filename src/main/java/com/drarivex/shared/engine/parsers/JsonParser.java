/*
 * Turns JSON text into an instance of a given class, or into an array of such instances, by
 * reflection. parse reads the whole stream into a JSONObject or JSONArray and picks the part to
 * read through the overridable getParsable hooks. It then creates an empty result and hands both
 * to populateFromJson. That method walks arrays element by element and, for objects, sets each
 * public field carrying JsonParsableAttribute through setFieldValue, which converts scalars, dates
 * and HashMaps and recurses into nested objects and arrays. A static flag shared by every instance
 * makes all annotated attributes required and logs JSON keys that no field read.
 */
package com.drarivex.shared.engine.parsers;

import android.text.TextUtils;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Parser implementation that uses reflection, combined with annotations, to parse
 * JSON into populated Java objects (of the same reflectable structure), or directly
 * into arrays of such objects.
 * 
 * The annotations are used to qualify which attributes of the JSON stream will
 * be respected. When setRequireAllAttributes is enabled, every annotated attribute
 * is treated as required and JSON attributes that were not stored are logged.
 * 
 * Subclasses parsing arrays override getParsableArray to select the array to parse.
 */
public class JsonParser<Result> implements Parser<Result> {
	/**
	 * Static, so calling setRequireAllAttributes on any instance changes the mode for every
	 * parser; it is read afresh each time an object is populated.
	 */
	private static boolean sRequireAllAttributes = false;

	/**
	 * Wrapper of the millisecond date form read by parseJsonDate, e.g. "/Date(1000)/" gives a Date
	 * one second after the epoch.
	 */
	private static final String JSON_DATE_PREFIX = "/Date(";
	private static final String JSON_DATE_SUFFIX = ")/";
	
	/**
	 * Type of the result; when it is an array class, parse builds an array of its component type
	 * and reads the JSON array chosen by getParsableArray.
	 */
	private final Class<Result> mClass;
	
	/**
	 * Fills an existing array or object from the matching JSON node. For arrays, toPopulate must
	 * be at least as long as the JSON array; null slots that receive a JSON object or array are
	 * created from the component type (nested arrays sized to the JSON array) and filled
	 * recursively, while scalars are stored as they are, so their JSON type must fit the component
	 * type. A mismatch between the array-ness of clazz and the JSON node kind throws
	 * JSONException.
	 */
	protected static void populateFromJson(final Class<?> clazz, final Object toParse, final Object toPopulate) throws Exception {
		if (clazz.isArray()) {
			if (toParse instanceof JSONArray) {
				final JSONArray jsonArray = (JSONArray) toParse;
				final int size = jsonArray.length();
				Object element, elementFromJson;
				for (int i=0; i<size; i++) {
					element = Array.get(toPopulate, i);
					elementFromJson = jsonArray.get(i);
					if (elementFromJson instanceof JSONObject || elementFromJson instanceof JSONArray) {
						if (element == null) {
							final Class<?> componentType = clazz.getComponentType();
							element = (componentType.isArray() && elementFromJson instanceof JSONArray)
									? Array.newInstance(componentType.getComponentType(), ((JSONArray) elementFromJson).length())
									: componentType.newInstance();
							Array.set(toPopulate, i, element);
						}
						// Recurses on the element's runtime class, which for a slot that already
						// held an element may be a subclass of the component type.
						populateFromJson(element.getClass(), elementFromJson, element);
					}
					else  {
						Array.set(toPopulate, i, elementFromJson);
					}
				}
			}
			else {
				throw new JSONException("cannot populate array of type: " + clazz.getSimpleName() + " - json data is not an array: " + toParse.getClass().getSimpleName());
			}
		}
		else {
			if (toParse instanceof JSONObject) {
				final JSONObject jsonObject = (JSONObject) toParse;
				populateFromJson(toPopulate, jsonObject);
			}
			else {
				throw new JSONException("cannot populate object of type: " + clazz.getSimpleName() + " - json data is not a JSON Object: " + toParse.getClass().getSimpleName());
			}
		}
	}
	
	/**
	 * Hook for subclasses to pick a nested object to parse; by default the whole top-level object
	 * is used.
	 */
	protected JSONObject getParsableObject(final JSONObject topLevelObject) throws JSONException {
		return topLevelObject;
	}
	
	/**
	 * Hooks for array results, both returning null by default; parse calls length() on what they
	 * return, so a parser whose result class is an array depends on a subclass returning the array
	 * to read.
	 */
	protected JSONArray getParsableArray(final JSONArray topLevelArray) throws JSONException {
		return null;
	}

	protected JSONArray getParsableArray(final JSONObject topLevelObject) throws JSONException {
		return null;
	}
	
	/**
	 * Needs an accessible no-argument constructor on the result class; the new instance is then
	 * filled field by field.
	 */
	protected Result createInitialResult() throws Exception {
		return mClass.newInstance();
	}

	/**
	 * Allocates an array of the result's component type, sized to the JSON array, with empty slots
	 * that populateFromJson then fills.
	 */
	protected Result createInitialArrayResult(final int size) throws Exception {
		return mClass.cast(Array.newInstance(mClass.getComponentType(), size));
	}


	public JsonParser(final Class<Result> clazz){
		mClass = clazz;
	}
	
	/**
	 * Reads the entire stream as text in the given encoding and parses it as an array when
	 * json_array is set, otherwise as an object. Any failure, from JSON syntax to reflection, is
	 * wrapped in a ParseException, and the elapsed time is logged at debug level.
	 */
	@Override
	public Result parse(final InputStream inputStream, final String encoding, final boolean json_array) throws Parser.ParseException {
		try {
			final long start = System.currentTimeMillis();
			
			Result result = null;
			JSONObject topLevelObject = null;
			Object parseTarget = null;
			JSONArray topLevelArray = null;
			if(json_array)
				topLevelArray = new JSONArray(Utils.drainInputStream(inputStream,encoding));
			else
				topLevelObject = new JSONObject(Utils.drainInputStream(inputStream,encoding));
			
			// For an array result, the array hook that matches the top-level node kind chooses
			// what to read; for an object result, the object hook does.
			if (mClass.isArray()) {
				if(topLevelArray!=null){
					final JSONArray jsonArray = getParsableArray(topLevelArray);
					parseTarget = jsonArray;
					result = createInitialArrayResult(jsonArray.length());
				}
				else if(topLevelObject!=null){
					final JSONArray jsonArray = getParsableArray(topLevelObject);
					parseTarget = jsonArray;
					result = createInitialArrayResult(jsonArray.length());
				}
			}
			else {
				parseTarget = getParsableObject(topLevelObject);
				result = createInitialResult();
			}
			populateFromJson(mClass, parseTarget, result);

			Log.debug(this.getClass(), "parse took: " + (System.currentTimeMillis() - start) + "ms");
			
			return result;
		}
		catch (Exception e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Sets the annotated public fields of toPopulate from toParse. A field named rawjson receives
	 * the whole object's JSON text whether or not it is annotated. Each annotated field's JSON key
	 * is the annotation name, or else the field name; a missing or JSON-null value throws when
	 * required, otherwise falls back to a non-empty defaultValue converted by getValueFromString.
	 */
	private static void populateFromJson(final Object toPopulate, final JSONObject toParse) throws Exception {
		ArrayList<String> defaultAttributes = null;
		
		if (sRequireAllAttributes && toParse.names() != null) {
			// Builds the list of JSON keys by stripping brackets and quotes from the text of the
			// names array and splitting on commas, e.g. ["a","b"] gives a and b; a key that itself
			// contains a comma ends up as several entries.
			defaultAttributes = new ArrayList<String>(Arrays.asList(toParse.names().toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "").split(",")));
		}
		
	    // getFields returns public fields only, inherited ones included, so non-public fields are
	    // never populated.
	    final Field[] fields = toPopulate.getClass().getFields();
	    for (Field field : fields) {
	    	if (field.getName().equals("rawjson")){ // class attribute that won't already exist in the response-json but could be very useful to access
	    		field.set(toPopulate, toParse.toString());
	    		// Removes an entry only when the JSON also has a key named rawjson; otherwise the
	    		// remove does nothing.
	    		if (sRequireAllAttributes && defaultAttributes != null) {
	    			defaultAttributes.remove(field.getName());
	    		}
	    	}
	    	
	        JsonParsableAttribute jsonParsableAttribute = getAnnotation(JsonParsableAttribute.class, field);
	        if (jsonParsableAttribute != null) {
	            String name = jsonParsableAttribute.name();
	            if (TextUtils.isEmpty(name)) {
	            	name = field.getName(); // without an explicit name, the field name is the JSON attribute name
	            }
	            
	            // In require-all mode the annotation's own required flag is overridden, so any
	            // annotated field absent from the JSON fails the whole parse even if it has a
	            // defaultValue.
	            final boolean required = sRequireAllAttributes || jsonParsableAttribute.required();
	            
        		Object value = toParse.opt(name);
	            if (value == null || value.equals(JSONObject.NULL)) {
	            	if (required) {
	            		throw new JSONException("Required field not found in JSON: " + name);
	            	}
	            	
	            	final String defaultValue = jsonParsableAttribute.defaultValue();
	            	if (!TextUtils.isEmpty(defaultValue)) {
	            		value = getValueFromString(defaultValue, field.getType());
	            	}
	            }
	            
	            // With neither a JSON value nor a default, the field keeps whatever value it was
	            // constructed with.
	            if (value != null && !value.equals(JSONObject.NULL)) {
	            	setFieldValue(toPopulate, field, jsonParsableAttribute, value);
	            }
	            
	            // Marks this key as read; the keys left in the list at the end are those no
	            // annotated field consumed.
	            if (sRequireAllAttributes && defaultAttributes != null) {
	            	defaultAttributes.remove(name);
	            }
	        }
	    }
	    
	    // Sorted so the debug log lists the unread keys alphabetically.
	    if (sRequireAllAttributes && defaultAttributes != null && !defaultAttributes.isEmpty()) {
	    	Collections.sort(defaultAttributes);
	    	Log.debug(JsonParser.class, "" + defaultAttributes.size() + " JSON attributes in bundled config file not recognised/stored: " + defaultAttributes.toString());
	    }
	}
	
    /**
     * The types setFieldValue assigns directly from a JSON scalar, and the only key types
     * parseHashMap accepts.
     */
    private static boolean isJsonType(final Class<?> type) {
    	return     type.equals(String.class)     ||   type.equals(Boolean.class)  ||   type.equals(boolean.class) 
    			|| type.equals(Float.class)     || type.equals(float.class) 
    			|| type.equals(Double.class)    || type.equals(double.class)
    			|| type.equals(Integer.class)   || type.equals(int.class) 
    			|| type.equals(Long.class)      || type.equals(long.class);
    }
	
    /**
     * Assigns one JSON value to a field by the field's declared type. Scalars go through their
     * string form, and Date and HashMap have their own parsers. Any other type must be an array
     * fed a JSONArray, or a class with a no-argument constructor fed a JSONObject; an existing
     * value is reused and then filled recursively. Every failure is rethrown as a JSONException
     * naming the field and the value.
     */
    @SuppressWarnings("boxing")
	protected static void setFieldValue(final Object toPopulate, final Field field, final JsonParsableAttribute attribute, final Object toParse) throws Exception {
    	try {
    		final Class<?> type = field.getType();
    		if (isJsonType(type)){
    			final String s = toParse.toString();
    			    			    	
    			if (field.getType().equals(String.class)) {
    				field.set(toPopulate, String.valueOf(s));
    			} 
    			else if (field.getType().equals(Long.class)) {
            		// Boxed numeric fields get zero for an empty string; a string that does not
            		// parse, e.g. "1.5" for a Long field, throws NumberFormatException into the
            		// outer catch.
            		if (!TextUtils.isEmpty(s)){
    				    field.set(toPopulate, Long.parseLong(s));
            		} else {
            			field.set(toPopulate, 0L);
            		}
    			}
    			else if (field.getType().equals(Integer.class)) {
            		if (!TextUtils.isEmpty(s)) {
    				    field.set(toPopulate, Integer.parseInt(s));
            		} else {
            			field.set(toPopulate, 0);
            		}
    			}
    			else if (field.getType().equals(Float.class)) {
            		if (!TextUtils.isEmpty(s)) {
    				    field.set(toPopulate, Float.parseFloat(s));
            		} else {
            			field.set(toPopulate, 0f);
            		}
    			}
    			else if (field.getType().equals(Double.class)) {
            		if (!TextUtils.isEmpty(s)) {
    				    field.set(toPopulate, Double.parseDouble(s));
            		} else {
            			field.set(toPopulate, 0d);
            		}
    			}
    			else if (field.getType().equals(Boolean.class)) {
					// Booleans accept "true" in any case or an integer above zero: "1" gives true,
					// while "0" or "no" gives false; a non-integer string is printed and counted
					// as zero.
					int i = 0;
					if(!TextUtils.isEmpty(s)) {
						try {
							i = Integer.parseInt(s);
						} catch (NumberFormatException nfe) {
							System.out.println("Could not parse " + nfe);
						}
					}
            		if ( Boolean.valueOf(s) == Boolean.TRUE || i > 0) {
    				    field.set(toPopulate, Boolean.TRUE);
            		} else {
            			field.set(toPopulate, Boolean.FALSE);
            		}
    			}
    			else if (type.equals(float.class) && toParse instanceof Number) {
    				field.setFloat(toPopulate, ((Number) toParse).floatValue());
    			}
    			else {
    				field.set(toPopulate, toParse);
    			}
    		}
    		else if (type.equals(Date.class)) {
        		final Date date = parseJsonDate(toParse.toString());
        		field.set(toPopulate, date);
        	}
    		else if (type.equals(HashMap.class)) {
        		HashMap<Object, Object> hashMap = parseHashMap(attribute, toParse);
        		field.set(toPopulate, hashMap);
    		}
        	else {    
                // The current value is reused, so a preset nested object keeps fields the JSON
                // lacks; an existing array is replaced only when its length differs from the JSON
                // array.
                Object fieldToPopulate = field.get(toPopulate);
                
                if (type.isArray()) {
                	if (toParse instanceof JSONArray) {
                		final JSONArray arrayToParse = (JSONArray) toParse;
                		if (fieldToPopulate == null || Array.getLength(fieldToPopulate) != arrayToParse.length()) {
                			fieldToPopulate = Array.newInstance(type.getComponentType(), arrayToParse.length());
                		}
                	}
                	else {
	    				throw new JSONException("cannot initialise array of type: " + type.getSimpleName() + " - json data is not an array: " + (toParse.getClass().getSimpleName()));
                	}
				}
				else {
					if (toParse instanceof JSONObject) {
						if (fieldToPopulate == null) {
							fieldToPopulate = type.newInstance();
						}
					}
					else {
	    				throw new JSONException("cannot initialise object of type: " + type.getSimpleName() + " - json data is not a JSON Object: " + (toParse.getClass().getSimpleName()));
					}
				}
				
				field.set(toPopulate, fieldToPopulate);
				
				populateFromJson(type, toParse, fieldToPopulate);
			}    	    		
    	}
    	catch (Exception e) {
    		// Nested calls also end up here, so the messages build up outward, each level adding
    		// its own field name to the inner message.
    		throw new JSONException(e.getLocalizedMessage() + ": Unable to set field " + field.getName() + " from JSON " + toParse);
    	}
    }
    
    /**
     * Returns the field's annotation of the given type, or null if it has none.
     */
    private static <A extends Annotation> A getAnnotation(final Class<A> annotationType, final Field field) {
        final Annotation[] annotations = field.getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotationType.isInstance(annotation)) {
                return annotationType.cast(annotation);
            }
        }
        
        return null;
    }
    
    @SuppressWarnings("boxing")
	private static Object getValueFromString(final String s, final Class<?> type) throws Exception {
        Object value = s;
        
        if (type.equals(String.class)) {
    		// the string itself is the value
    	} else if (type.equals(Boolean.class) || type.equals(boolean.class)){
    		if      (s.equalsIgnoreCase("true"))  value = true;
    		else if (s.equalsIgnoreCase("false")) value = false;
    		else    throw new JSONException("Inappropriate string value \"" + s + "\" for Boolean");
        
    	} else if (type.equals(Double.class) || type.equals(double.class)){
    		try {
    			value = Double.valueOf(s);
    		} catch (Exception e) {
    			throw new JSONException("Inappropriate string value \"" + s + "\" for Double");
    		}
    	} else if (type.equals(Float.class) || type.equals(float.class)){
    		try {
    			value = Float.valueOf(s);
    		} catch (Exception e) {
    			throw new JSONException("Inappropriate string value \"" + s + "\" for Float");
    		}
    	} else if (type.equals(Integer.class) || type.equals(int.class)){
    		try {
    			value = Integer.valueOf(s);
    		} catch (Exception e) {
    			throw new JSONException("Inappropriate string value \"" + s + "\" for Integer");
    		}
    	} else if (type.equals(Long.class) || type.equals(long.class)) {
    		try {
    			value = Long.valueOf(s);
    		} catch (Exception e) {
    			throw new JSONException("Inappropriate string value \"" + s + "\" for Long");
    		}
    	} else if (type.equals(Date.class)) {
    		try {
    			value = parseJsonDate(s);
    		} catch (Exception e) {
    			throw new JSONException("Inappropriate string value \"" + s + "\" for Long");
    		}
        } else {
            throw new JSONException("Unsupported type for JsonParseableAttribute: " + type.getSimpleName());
        }
            	
        return value;
    }
    
    /**
     * Reads either the wrapped millisecond form or a formatted date, which SimpleDateFormat
     * interprets in the default time zone; strings containing T use the ISO-like patterns, with
     * milliseconds only when a dot is present, and others use a space-separated pattern.
     */
    private static Date parseJsonDate(final String string) throws Exception {
    	Date date = new Date();
        
        // "/Date(millis)/" form, otherwise a formatted date string
        if (string.startsWith(JSON_DATE_PREFIX) || string.endsWith(JSON_DATE_SUFFIX)) {
    		// Strips the prefix and suffix by their lengths, e.g. "/Date(1500)/" keeps "1500",
    		// giving 1500 ms after the epoch.
    		final long datelong = Long.valueOf(string.substring(JSON_DATE_PREFIX.length(), string.length() - JSON_DATE_SUFFIX.length()));
    		date = new Date(datelong);
    	} else {        
	        SimpleDateFormat format;
	        if (string.contains("T")) {
	        	if (string.contains(".")) {
	        		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	        	} else {
	        		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	        	}
	        	
	        } else {
	        	format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	        	// Digits after the dot are padded or cut to three, so ".5" adds 500 ms and
	        	// ".123456" adds 123 ms to the date parsed from the whole-second part.
	        	final int dot = string.indexOf('.');
	        	if (dot >= 0) {
	        		final Date whole = format.parse(string.substring(0, dot));
	        		final long millis = Long.parseLong((string.substring(dot + 1) + "000").substring(0, 3));
	        		return new Date(whole.getTime() + millis);
	        	}
	        }
	        
	        // DateFormat.parse(String) reads from the start and may stop before the end, so the
	        // pattern only has to match a prefix of the text.
	        date = format.parse(string);
    	}
        
        return date;
    }
    
	/**
	 * Builds a map from a JSON object. Each key string is converted to hashMapKeyType, which must
	 * be a JSON scalar type; each nested object or array value is created from hashMapValueType
	 * and filled recursively, and a scalar value must already be an instance of hashMapValueType.
	 * With the default String types, {"a":"x"} maps a to x, while {"a":1} throws because an
	 * Integer is not a String.
	 */
	private static HashMap parseHashMap(final JsonParsableAttribute attribute, final Object toParse) throws Exception {
		if (toParse instanceof JSONObject) {
			final JSONObject jsonObject = (JSONObject) toParse;

			final HashMap hashMap = new HashMap();
			final Iterator jsonKeysIterator = jsonObject.keys();
			
			final Class keyType = attribute.hashMapKeyType();
			if (!isJsonType(keyType)) throw new JSONException("Unsupported type used for Key in HashMap");
			final Class valueType = attribute.hashMapValueType();
					
			//Iterate through json keys and value objects
			while(jsonKeysIterator.hasNext()){	
				final String jsonKey = jsonKeysIterator.next().toString();
				Object key = getValueFromString(jsonKey, keyType);
				Object jsonValue = jsonObject.get(jsonKey);
				
			    if (jsonValue instanceof JSONObject || jsonValue instanceof JSONArray) {
			        if (valueType.isArray() && jsonValue instanceof JSONArray) {
						final int len = ((JSONArray) jsonValue).length();
						final Object value = Array.newInstance(valueType.getComponentType(), len);
						populateFromJson(valueType, jsonValue, value);
						hashMap.put(key, value);
			        }
			        else {
						final Object value = valueType.newInstance();
						populateFromJson(valueType, jsonValue, value);
						hashMap.put(key, value);	
			        }
			    }
				else if (valueType.isInstance(jsonValue)) {
					hashMap.put(key, jsonValue);
				}
				else {
					throw new JSONException("json value for hashmap is not of correct type. Expected: " + valueType.getSimpleName() + ", Actual: " + jsonValue.getClass().getSimpleName());
				}
			}
			
			return hashMap;
		}
		else {
			throw new JSONException("cannot parse HashMap out of object - json data is not a JSON Object: " + toParse.getClass().getSimpleName());
		}
		
	}
    
	/**
	 * Used to annotate fields of a class (one that will be instantiated via this
	 * JsonParser) to indicate the name of the corresponding attribute of JSON data.
	 * 
	 * Optional attributes include whether the value is mandatory in the provided
	 * JSON, the default value to use should a value not be found by that name,
	 * and the key and value types when the field is a HashMap.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface JsonParsableAttribute {
		/**
		 * Empty means the field's own name is the JSON key.
		 */
		String name() default "";
		boolean required() default false;
		/**
		 * Converted with getValueFromString when the key is missing or null; empty means there is
		 * no default.
		 */
		String defaultValue() default "";
		/**
		 * Consulted only for HashMap fields; the key type must be one that isJsonType accepts.
		 */
		Class<?> hashMapKeyType() default String.class;
		Class<?> hashMapValueType() default String.class;
	}
	
	/**
	 * Sets the parser's mode of operation for all instances.
	 * 
	 * Defaults to false, meaning only annotated attributes marked as required must be
	 * present. When true, every annotated attribute is required and JSON attributes
	 * that were not stored are logged.
	 * 
	 * @param requireAllAttributes whether all annotated attributes are required
	 */
	public void setRequireAllAttributes(final boolean requireAllAttributes) {
		// Logged because the static flag changes how every parser behaves.
		Log.debug(this.getClass(), "setRequireAllAttributes: " + requireAllAttributes);
		sRequireAllAttributes = requireAllAttributes;
	}

}
