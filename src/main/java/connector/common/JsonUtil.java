package connector.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides utility methods for reading and parsing JSON.
 */
public class JsonUtil {
	private static final Class<JsonUtil> CLASS = JsonUtil.class;
	/**
	 * Built before the static block below runs. That is safe only because building the parser does
	 * not touch conf, which the get methods read later.
	 */
	private static final JsonParser DEFAULT_INSTANCE = JsonParserBuilder.defaultJsonParser();
	private static Configuration conf;
	
	// Configure the JsonPath API
	static {
		// This replaces JsonPath's process-wide defaults, so every JsonPath caller in the JVM gets
		// json-smart providers and no options once this class loads. With no options set, a
		// missing path throws PathNotFoundException instead of yielding null, and the get methods
		// rely on catching that.
		Configuration.setDefaults(new Configuration.Defaults() {
			private final JsonProvider jsonProvider = new JsonSmartJsonProvider();
			private final MappingProvider mappingProvider = new JsonSmartMappingProvider();

			@Override
			public JsonProvider jsonProvider() {
				return jsonProvider;
			}

			@Override
			public MappingProvider mappingProvider() {
				return mappingProvider;
			}

			@Override
			public Set<Option> options() {
				return EnumSet.noneOf(Option.class);
			}
		});

		conf = Configuration.defaultConfiguration();
	}
	
	/**
	 * Converts the given object to JSON.
	 * 
	 * @param source The Java object to convert.
	 * 
	 * @return The JSON data.
	 */
	public static String toJson(Object source) {
		return DEFAULT_INSTANCE.toJson(source);
	}
	
	/**
	 * Parses JSON into Java Maps, Lists and primitive types. Objects that are 
	 * NOT valid JSON, or invalid JSON primitives such as String, Number or 
	 * Boolean will be returned as-is with no transformation.
	 *  
	 * @param source The JSON to parse.
	 * @return Maps, Lists and primitive types. 
	 */
	public static Object parseJson(String source) {
		return DEFAULT_INSTANCE.parseJson(source);
	}
	
	/**
	 * Parses JSON using the provided class.
	 * 
	 * @param source The JSON to parse.
	 * @param targetClass The class to use for constructing the return object.
	 * 
	 * @return A object the same type as the given class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseJson(String source, Class<? extends T> targetClass) {
		return (T) DEFAULT_INSTANCE.parseJson(source, targetClass);
	}
	
	/**
	 * Converts the given source data to a Map.
	 * 
	 * @param source The JSON data to convert.
	 * 
	 * @return A Map converted from the source.
	 */
	public static Map<String, Object> toMap(String source) {
		return DEFAULT_INSTANCE.toMap(source);
	}
	
	/**
	 * Converts the given source data to a List.
	 * 
	 * @param source The JSON data to convert.
	 * 
	 * @return A List converted from the source.
	 */
	public static List<Object> toList(String jsonArraySource) {
		return DEFAULT_INSTANCE.toList(jsonArraySource);
	}
	
	/**
	 * Acquire the JSON object associated with the specified key.
	 * 
	 * @param source The JSON data to traverse.
	 * @param key The key associated with the sought data. Since the {@link 
	 * #source} is parsed before getting the key, the {@link #key} can be as 
	 * simple as "key" or as complicated as "key1[0].key2"
	 * @return The object associated with the {@link #key}
	 */
	public static Object get(String source, String key) {		
		return DEFAULT_INSTANCE.get(source, key);
	}
	
	/**
	 * Same as {@link #get(String, String)} except we can request multiple keys
	 * at the same time.
	 * 
	 * @param source The JSON to get the keys from.
	 * @param keys A list of keys to get.
	 * 
	 * @return A Map where the key is the requested JSON key and the value is
	 * the value associated with the key. If any of the keys were not found
	 * they will not be added to the Map.
	 */
	public static Map<String, Object> get(String source, Collection<String> keys) {
		return DEFAULT_INSTANCE.get(source, keys);
	}
	
	/**
	 * Gets the JSON data associated with the specified key and converts it to
	 * a String. See {@link #get(String, String)} for more info.
	 * 
	 * @param source The JSON to fetch the key from.
	 * @param key The key to access in the JSON source.
	 * 
	 * @return Value converted to a String
	 */
	public static String getAsString(String source, String key) {
		return DEFAULT_INSTANCE.getAsString(source, key);
	}
	
	/**
	 * Gets the JSON data associated with the specified key and converts it to
	 * a Number. See {@link #get(String, String)} for more info.
	 * 
	 * @param source The JSON to fetch the key from.
	 * @param key The key to access in the JSON source.
	 * 
	 * @return Value converted to a Number
	 */
	public static Number getAsNumber(String source, String key) {
		return DEFAULT_INSTANCE.getAsNumber(source, key);
	}
	
	/**
	 * Gets the JSON data associated with the specified key and converts it to
	 * a List. See {@link #get(String, String)} for more info.
	 * 
	 * @param source The JSON to fetch the key from.
	 * @param key The key to access in the JSON source.
	 * 
	 * @return Value converted to a List<Object>
	 */
	public static List<Object> getAsList(String source, String key) {
		return DEFAULT_INSTANCE.getAsList(source, key);
	}
	
	/**
	 * Gets the JSON data associated with the specified key and converts it to
	 * a Boolean. See {@link #get(String, String)} for more info.
	 * 
	 * @param source The JSON to fetch the key from.
	 * @param key The key to access in the JSON source.
	 * 
	 * @return Value converted to a Boolean
	 */
	public static Boolean getAsBoolean(String source, String key) {
		return DEFAULT_INSTANCE.getAsBoolean(source, key);
	}
	
	/**
	 * Checks if the provided JSON source contains the specified key. Currently
	 * only supports top-level object keys. IE: "key", NOT paths: "key1.key2" or
	 * "key[0]"
	 * 
	 * @param source The JSON to fetch the key from.
	 * @param key The key to look for.
	 * 
	 * @return Determines if the key exists.
	 */
	public static boolean containsKey(String source, String key) {
		return DEFAULT_INSTANCE.containsKey(source, key);
	}
	
	/**
	 * Checks if a key is missing or has null, empty, zero length or without any 
	 * value. A key containing a non-null Number or Boolean value is not considered 
	 * to be empty. A key with an object or collection is not considered empty 
	 * if it contains at least one key/value.
	 * 
	 * @param source The JSON to fetch the key from.
	 * @param key The key to look for.
	 * 
	 * @return Determines if the key is empty.
	 */
	public static boolean isEmpty(String source, String key) {
		return DEFAULT_INSTANCE.isEmpty(source, key);
	}
	
	/**
	 * Counts the length of the provided source, and for Lists and Maps 
	 * returns the size of those containers. Otherwise a length of one is 
	 * assumed. For a null source the length zero is returned.
	 * 
	 * @param source JSON data to be counted.
	 * 
	 * @return The size, or assumed size of the provided source.
	 */
	public static int length(String source) {
		return DEFAULT_INSTANCE.length(source);
	}
	
	/**
	 * Removes the data associated with the key and returns the resulting JSON.
	 * 
	 * @param target The JSON to remove the key from.
	 * @param key The key to remove.
	 * 
	 * @return The EXISTING {@link #target} if the {@link #key} is empty.
	 * Otherwise...
	 * 
	 * The NEW JSON with the correct values removed.
	 * 
	 */
	public static String remove(String target, String key) {
		return DEFAULT_INSTANCE.remove(target, key);
	}
	
	/**
	 * Puts the data associated with the key and returns the resulting JSON. 
	 * Only top-level keys are supported at this time.
	 * 
	 * @param target The JSON data to add the key-value pair to.
	 * @param key The key to add.
	 * @param value The value to add.
	 * 
	 * @return The EXISTING {@link #target} if the {@link #key} is empty.
	 * Otherwise...
	 * 
	 * The NEW JSON with the correct values put into it.
	 * 
	 */
	public static String put(String target, String key, Object value) {
		return DEFAULT_INSTANCE.put(target, key, value);
	}
	
	/**
	 * Validates the provided input. Neither the JSON data nor the key can be
	 * null or empty.
	 * 
	 * @param source JSON source to fetch the key.
	 * @param key The key to access.
	 * 
	 * @return True for valid input, false otherwise.
	 */
	private static boolean inputValid(String source, String key) {
		LoggingUtil.entering(CLASS, "validateInput", new Object[]{source, key});
		final boolean valid = !Util.isEmpty(source) && !Util.isEmpty(key);
		LoggingUtil.exiting(CLASS, "validateInput", new Object[]{source, key}, valid);

		return valid;
	}
	
	/**
	 * Provides the basic parsing and transformation functions.
	 */
	public static class JsonParser {
		private Gson gson;
		
		private void setGson(Gson gson) {
			this.gson = gson;
		}
		
		/**
		 * Converts the given object to JSON.
		 * 
		 * @param source The Java object to convert.
		 * 
		 * @return The JSON data.
		 */
		public String toJson(Object source) {
			LoggingUtil.entering(CLASS, "toJson", new Object[]{source});
			String returnValue = null;

			// A null source gives null rather than the text "null".
			if (source != null) {
				returnValue = gson.toJson(source);
			}
			
			LoggingUtil.exiting(CLASS, "toJson", new Object[]{source}, returnValue);
			return returnValue;
		}
		
		/**
		 * Parses JSON into Java Maps, Lists and primitive types. Objects that 
		 * are NOT valid JSON, or invalid JSON primitives such as String, Number 
		 * or Boolean will be returned as-is with no transformation.
		 *  
		 * @param source The JSON to parse.
		 * @return Maps, Lists and primitive types. 
		 */
		public Object parseJson(String source){
			LoggingUtil.entering(CLASS, "parseJson", new Object[]{source});
			Object returnValue = null;
			
			if (!Util.isEmpty(source)) {
				try {
					final JsonElement element = parseObject(source);

					if (element.isJsonArray()) {
						// A fresh default Gson turns every JSON number into a Double, so {"a":1}
						// first yields 1.0. The process* calls narrow those Doubles again.
						// Integers above 2^53 have already lost precision by then.
						returnValue = new Gson().fromJson(element.toString(), new TypeToken<List<Object>>() {}.getType());
						// processListValues returns a new list, so the result must be reassigned.
						// processMapValues below rewrites the map in place, so its result can be
						// ignored.
						returnValue = processListValues((List<Object>) returnValue);
						
					} else if (element.isJsonObject()) {
						returnValue = new Gson().fromJson(element.toString(), new TypeToken<Map<String, Object>>() {}.getType());
						processMapValues((Map<String, Object>) returnValue);
						
					} else if (element.isJsonNull()) {
						// pass
						
					} else if (element.isJsonPrimitive()) {
						final JsonPrimitive primitive = element.getAsJsonPrimitive();
						
						if (primitive.isBoolean()) {
							returnValue = primitive.getAsBoolean();
							
						} else if (primitive.isString()) {							
							returnValue = primitive.getAsString();
							
						} else if (primitive.isNumber()) {
							returnValue = processNumberValue(primitive.getAsNumber());
						}
					}
					
				} catch (JsonParseException e) {
					LoggingUtil.debug(CLASS, "Error while parsing JSON.", null);
					// Text that Gson cannot parse is returned unchanged as the String itself
					// instead of throwing.
					returnValue = source;
				}
			}
			
			LoggingUtil.exiting(CLASS, "parseJson", new Object[]{source}, returnValue);
			return returnValue;
		}

		/**
		 * Parses JSON using the provided class.
		 * 
		 * @param source The JSON to parse.
		 * @param targetClass The class to use for constructing the return object.
		 * 
		 * @return A object the same type as the given class.
		 */
		public Object parseJson(final String source, final Class<?> targetClass) {
			// With a class given, Gson's result is returned directly. The empty-source check and
			// number narrowing are skipped.
			return targetClass == null ? parseJson(source) : gson.fromJson(source, targetClass);
		}
		
		/**
		 * Converts the given source data to a Map.
		 * 
		 * @param source The JSON data to convert.
		 * 
		 * @return A Map converted from the source.
		 */
		public Map<String, Object> toMap(String source) {
			LoggingUtil.entering(CLASS, "toMap", new Object[]{source});
			Map<String, Object> returnValue = null;
			
			try {
				// A null or empty source returns null. Parsed JSON that is not an object fails the
				// cast and is rethrown with the parse message attached.
				returnValue = (Map<String, Object>) parseJson(source);
			} catch (Exception e) {
				throw new RuntimeException("Source JSON is not a Map. " + e.getMessage(), e);
			}
			
			LoggingUtil.exiting(CLASS, "toMap", new Object[]{source}, returnValue);
			return returnValue;
		}
		
		/**
		 * Converts the given source data to a List.
		 * 
		 * @param source The JSON data to convert.
		 * 
		 * @return A List converted from the source.
		 */
		public List<Object> toList(String jsonArraySource) {
			LoggingUtil.entering(CLASS, "toList", new Object[]{jsonArraySource});
			List<Object> listObjects = null;
			
			try {
				// A null or empty source returns null. A non-array value fails the cast and is
				// rethrown as a RuntimeException.
				listObjects = (List<Object>) parseJson(jsonArraySource);
			} catch (Exception e) {
				throw new RuntimeException("Unable to convert to list. " + e.getMessage(), e);
			}
			
			LoggingUtil.exiting(CLASS, "toList", new Object[]{jsonArraySource}, listObjects);
			return listObjects;
		}
		
		/**
		 * Acquire the JSON object associated with the specified key.
		 * 
		 * @param source The JSON data to traverse.
		 * @param key The key associated with the sought data. Since the {@link 
		 * #source} is parsed before getting the key, the {@link #key} can be as 
		 * simple as "key" or as complicated as "key1[0].key2"
		 * @return The object associated with the {@link #key}
		 */
		public Object get(String source, String key) {
			LoggingUtil.entering(CLASS, "get", new Object[]{source, key});
			Object returnValue = null;

			if (inputValid(source, key)) {				
				try {
					// The source is parsed and then serialized again with this parser's Gson
					// before JsonPath sees it. Nulls are not serialized by default, so a key
					// holding null reads as a missing path. Input that is not JSON comes back from
					// parseJson as the raw string and is serialized as a JSON string literal, so
					// the path read fails. Missing paths, null values and errors all return null,
					// and callers cannot tell them apart. A plain key gets a "$." prefix, so
					// "key1[0].key2" is read as "$.key1[0].key2".
					returnValue = JsonPath.using(conf).parse(gson.toJson(parseJson(source)))
							.read(isValidJsonPathStart(key) ? key : "$." + key);
				} catch (PathNotFoundException e) {
					LoggingUtil.debug(CLASS, "Path ''{0}'' not found in JSON: {1}", new Object[]{key, source});
				} catch (Exception e) {
					LoggingUtil.warn(CLASS, "Error fetching value for key ''{0}'' from JSON. Cause: {1}", new Object[]{key, e.getMessage()});
				}
			}
			
			LoggingUtil.exiting(CLASS, "get", new Object[]{source, key}, returnValue);
			return returnValue;
		}
		
		/**
		 * Same as {@link #get(String, String)} except we can request multiple keys
		 * at the same time.
		 * 
		 * @param source The JSON to get the keys from.
		 * @param keys A list of keys to get.
		 * 
		 * @return A Map where the key is the requested JSON key and the value is
		 * the value associated with the key. If any of the keys were not found
		 * they will not be added to the Map.
		 */
		public Map<String, Object> get(String source, Collection<String> keys) {
			LoggingUtil.entering(CLASS, "get", new Object[]{source, keys});
			Map<String, Object> returnMap = null;
			
			if (!Util.isEmpty(source) && !Util.isEmpty(keys)) {
				returnMap = new HashMap<>();
				// The document is parsed once and shared by all keys. Each value is serialized and
				// parsed again so it matches parseJson's types. Keys that are missing or fail are
				// left out of the map, and an empty key collection returns null, not an empty map.
				final DocumentContext context = JsonPath.using(conf).parse(gson.toJson(parseJson(source)));

				for (String key : keys) {
					try {
						final String parsedObj = toJson(context.read(isValidJsonPathStart(key) ? key : "$." + key));
						returnMap.put(key, parseJson(parsedObj));

					} catch (PathNotFoundException e) {
						LoggingUtil.debug(CLASS, "Path ''{0}'' not found in JSON: {1}", new Object[]{key, source});
					} catch (Exception e) {
						LoggingUtil.error(CLASS, "Unable to process JSON path ''{0}''. Error: {1}", new Object[]{key, e.getMessage()});
					}
				}
			}
			
			LoggingUtil.exiting(CLASS, "get", new Object[]{source, keys}, returnMap);
			return returnMap;
		}
				
		/**
		 * Gets the JSON data associated with the specified key and converts it to
		 * a String. See {@link #get(String, String)} for more info.
		 * 
		 * @param source The JSON to fetch the key from.
		 * @param key The key to access in the JSON source.
		 * 
		 * @return Value converted to a String
		 */
		public String getAsString(String source, String key) {
			LoggingUtil.entering(CLASS, "getAsString", new Object[]{source, key});

			String returnValue = Util.otos(get(source, key));
			
			LoggingUtil.exiting(CLASS, "getAsString", new Object[]{source, key}, returnValue);
			return returnValue;
		}
		
		/**
		 * Gets the JSON data associated with the specified key and converts it to
		 * a Number. See {@link #get(String, String)} for more info.
		 * 
		 * @param source The JSON to fetch the key from.
		 * @param key The key to access in the JSON source.
		 * 
		 * @return Value converted to a Number
		 */
		public Number getAsNumber(String source, String key) {
			LoggingUtil.entering(CLASS, "getAsNumber", new Object[]{source, key});
			Object value = null;

			if (inputValid(source, key)) {
				value = get(source, key);

				if (value != null) {
					if (!(value instanceof Number)) {
						throw new RuntimeException("Value associated with key '" + key + "'is not a number.");
					}

					final Number number = (Number) value;
					final long longValue = number.longValue();
					final double doubleValue = number.doubleValue();

					// Narrows to the smallest type that holds the value exactly. 5.0 becomes
					// Integer 5, 3000000000 becomes Long, 1.5 becomes Float 1.5f, and 0.1 stays a
					// Double, as no float is exactly 0.1. A non-Number value throws instead of
					// returning null.
					if (doubleValue == longValue) {
						final int intValue = number.intValue();

						if (intValue == longValue) {
							value = Integer.valueOf(intValue);
						} else {
							value = Long.valueOf(longValue);
						}

					} else {
						final float floatValue = number.floatValue();

						if (floatValue == doubleValue) {
							value = Float.valueOf(floatValue);
						} else {
							value = Double.valueOf(doubleValue);
						}
					}
				}
			}

			LoggingUtil.exiting(CLASS, "getAsNumber", new Object[]{source, key}, value);
			return (Number) value;
		}
		
		/**
		 * Gets the JSON data associated with the specified key and converts it to
		 * a List. See {@link #get(String, String)} for more info.
		 * 
		 * @param source The JSON to fetch the key from.
		 * @param key The key to access in the JSON source.
		 * 
		 * @return Value converted to a List<Object>
		 */
		public List<Object> getAsList(String source, String key) {
			LoggingUtil.entering(CLASS, "getAsList", new Object[]{source, key});
			List<Object> listObjects = null;

			if (inputValid(source, key)) {
				final Object array = get(source, key);

				if (array != null) {
					try {
						// The JsonPath value is turned back into text through its toString and
						// parsed again, so the list holds Gson-style values with narrowed numbers.
						// A non-array value fails the cast and is rethrown as a RuntimeException.
						listObjects = (List<Object>) parseJson(array.toString());
					} catch (Exception e) {
						throw new RuntimeException("Value associated with key '" + key + "'is not an array." + e.getMessage(), e);
					}
				}
			}

			LoggingUtil.exiting(CLASS, "getAsList", new Object[]{source, key}, listObjects);
			return listObjects;
		}
		
		/**
		 * Gets the JSON data associated with the specified key and converts it to
		 * a Boolean. See {@link #get(String, String)} for more info.
		 * 
		 * @param source The JSON to fetch the key from.
		 * @param key The key to access in the JSON source.
		 * 
		 * @return Value converted to a Boolean
		 */
		public Boolean getAsBoolean(String source, String key) {
			LoggingUtil.entering(CLASS, "getAsBoolean", new Object[]{source, key});
			Boolean flag = null;

			if (inputValid(source, key)) {
				final Object value = get(source, key);

				if (value != null) {
					try {
						// Any string other than a case-insensitive "true" gives false rather than
						// an error. Only an Integer is accepted as a number: 1 is true and every
						// other Integer is false. Longs, doubles and other types throw.
						if (value instanceof String) {
							flag = "true".equalsIgnoreCase((String) value);

						} else if (value instanceof Integer) {
							flag = 1 == ((Integer) value).intValue();

						} else if (value instanceof Boolean) {
							flag = ((Boolean) value).booleanValue();

						} else {
							throw new RuntimeException("Value associated with key '" + key + "'is not a boolean.");

						}
					} catch (Exception e) {
						throw new RuntimeException("Value associated with key '" + key + "'is not a boolean. " + e.getMessage(), e);
					}
				}
			}

			LoggingUtil.exiting(CLASS, "getAsBoolean", new Object[]{source, key}, flag);
			return flag;
		}
				
		/**
		 * Checks if the provided JSON source contains the specified key. Currently
		 * only supports top-level object keys. IE: "key", NOT paths: "key1.key2" or
		 * "key[0]"
		 * 
		 * @param source The JSON to fetch the key from.
		 * @param key The key to look for.
		 * 
		 * @return Determines if the key exists.
		 */
		public boolean containsKey(String source, String key) {
			LoggingUtil.entering(CLASS, "containsKey", new Object[]{source, key});

			boolean containsKey = false;

			if (inputValid(source, key)) {
				// Only top-level keys are checked. A source that is valid JSON but not an object
				// makes toMap throw, so the result is an exception rather than false.
				final Map<String, Object> jsonMap = toMap(source);

				if (!Util.isEmpty(jsonMap)) {
					containsKey = jsonMap.containsKey(key);
				}
			}

			LoggingUtil.exiting(CLASS, "containsKey", new Object[]{source, key}, containsKey);
			return containsKey;
		}
		
		/**
		 * Checks if a key is missing or has null, empty, zero length or without any 
		 * value. A key containing a non-null Number or Boolean value is not considered 
		 * to be empty. A key with an object or collection is not considered empty 
		 * if it contains at least one key/value.
		 * 
		 * @param source The JSON to fetch the key from.
		 * @param key The key to look for.
		 * 
		 * @return Determines if the key is empty.
		 */
		public boolean isEmpty(String source, String key) {
			LoggingUtil.entering(CLASS, "isEmpty", new Object[]{source, key});
			// Invalid input, a missing key and a key whose value is null all count as empty.
			boolean isEmpty = true;

			if (inputValid(source, key)) {
				final Map<String, Object> jsonMap = toMap(source);

				if (!Util.isEmpty(jsonMap) && jsonMap.containsKey(key)) {
					final Object value = jsonMap.get(key);

					if (value != null) {
						if (value instanceof Map) {
							isEmpty = Util.isEmpty((Map<String, Object>) value);

						} else if (value instanceof Collection) {
							isEmpty = Util.isEmpty((Collection) value);

						} else if (value instanceof String) {
							isEmpty = Util.isEmpty((String) value);

						} else {
							// Any other non-null value is non-empty, including the number 0 and
							// false.
							isEmpty = false;
						}
					}
				}
			}

			LoggingUtil.exiting(CLASS, "isEmpty", new Object[]{source, key}, isEmpty);
			return isEmpty;
		}
				
		/**
		 * Counts the length of the provided source, and for Lists and Maps 
		 * returns the size of those containers. Otherwise a length of one is 
		 * assumed. For a null source the length zero is returned.
		 * 
		 * @param source JSON data to be counted.
		 * 
		 * @return The size, or assumed size of the provided source.
		 */
		public int length(String source) {
			LoggingUtil.entering(CLASS, "length", new Object[]{source});
			int length = 0;

			try {
				// A null or empty source gives 0. A scalar, or text that is not JSON and comes
				// back as a String, counts as 1.
				final Object jsonObject = parseJson(source);

				if (jsonObject != null) {
					if (jsonObject instanceof List) {
						length = ((List<?>) jsonObject).size();

					} else if (jsonObject instanceof Map) {
						length = ((Map<?, ?>) jsonObject).size();

					} else {
						length = 1;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}

			LoggingUtil.exiting(CLASS, "length", new Object[]{source}, length);
			return length;
		}
		
		/**
		 * Removes the data associated with the key and returns the resulting JSON.
		 * 
		 * @param target The JSON to remove the key from.
		 * @param key The key to remove.
		 * 
		 * @return The EXISTING {@link #target} if the {@link #key} is empty.
		 * Otherwise...
		 * 
		 * The NEW JSON with the correct values removed.
		 * 
		 */
		public String remove(String target, String key) {
			LoggingUtil.entering(CLASS, "remove", new Object[]{target, key});
			final String returnValue;

			if (inputValid(target, key)) {
				final Map<String, Object> jsonMap = toMap(target);

				// An empty object, or an empty or null target, returns the target unchanged.
				// Otherwise the result is serialized again, so null-valued keys are dropped and
				// numbers are narrowed. The key is used literally, not as a path.
				if (!Util.isEmpty(jsonMap)) {
					jsonMap.remove(key);
					target = toJson(jsonMap);
				}
			}

			returnValue = target;

			LoggingUtil.exiting(CLASS, "remove", new Object[]{target, key}, returnValue);
			return returnValue;
		}
		
		/**
		 * Puts the data associated with the key and returns the resulting JSON. 
		 * Only top-level keys are supported at this time.
		 * 
		 * @param target The JSON data to add the key-value pair to.
		 * @param key The key to add.
		 * @param value The value to add.
		 * 
		 * @return The EXISTING {@link #target} if the {@link #key} is empty.
		 * Otherwise...
		 * 
		 * The NEW JSON with the correct values put into it.
		 * 
		 */
		public String put(String target, String key, Object value) {
			LoggingUtil.entering(CLASS, "put", new Object[]{target, key, value});
			final String returnValue;

			if (inputValid(target, key)) {
				final Map<String, Object> jsonMap = toMap(target);

				// An invalid target is returned unchanged; an empty object gets the key too. The
				// value is serialized with this parser's Gson.
				if (jsonMap != null) {
					jsonMap.put(key, value);
					target = toJson(jsonMap);
				}
			}

			returnValue = target;

			LoggingUtil.exiting(CLASS, "put", new Object[]{target, key, value}, returnValue);
			return returnValue;
		}
		
		/**
		 * Parses the provided data with Gson.
		 * 
		 * @param source JSON data to parse.
		 * 
		 * @return An JsonElement representation of the provided data.
		 */
		private JsonElement parseObject(final String source) {
			LoggingUtil.entering(CLASS, "parseObject", new Object[]{source});
			// Gson's JsonParser.parse reads leniently, so some non-strict text, such as
			// single-quoted strings, is accepted rather than failing.
			final JsonElement element = new com.google.gson.JsonParser().parse(source);
			LoggingUtil.exiting(CLASS, "parseObject", new Object[]{source}, element);
			
			return element;
		}
		
		/**
		 * Determines what type of Number we have. A null value is returned as-is.
		 *  
		 * @param numberObj An object that already has a Number type.
		 * @return The value as an Integer, Long, Float or Double.
		 */
		private Number processNumberValue(final Number numberObj) {
			if (numberObj == null) {
				return numberObj;
			}
			
			Number returnValue = numberObj;
			final long longValue = returnValue.longValue();
			final double doubleValue = returnValue.doubleValue();

			// Same narrowing as getAsNumber. An integral double that fits in an int becomes an
			// Integer, otherwise a Long. A fraction becomes a Float when the float holds it exactly,
			// otherwise a Double.
			if (doubleValue == longValue) {
				final int intValue = returnValue.intValue();

				if (intValue == longValue) {
					returnValue = intValue;
				} else {
					returnValue = longValue;
				}

			} else {
				final float floatValue = returnValue.floatValue();

				if (floatValue == doubleValue) {
					returnValue = floatValue;
				} else {
					returnValue = doubleValue;
				}
			}
			
			return returnValue;
		}
		
		/**
		 * Iterates through the object to determine what type of Number type it contains.
		 * Processes nested Maps and Lists. 
		 *  
		 * @param mapObj A Map of JSON object representations.
		 * @return A Map of data with all numeric Number types set.
		 */
		private Map<String, Object> processMapValues(final Map<String, Object> mapObj) {
			// Null or empty maps are returned as they are.
			if (Util.isEmpty(mapObj)) {
				return mapObj;
			}
			
			// Entries are replaced through setValue, so the map must be modifiable. The maps from
			// Gson here are.
			mapObj.entrySet().forEach((entry) -> {
				if (entry.getValue() instanceof List) {
					entry.setValue(processListValues((List<Object>) entry.getValue()));
					
				} else if (entry.getValue() instanceof Map) {
					entry.setValue(processMapValues((Map<String, Object>) entry.getValue()));
					
				} else if (entry.getValue() instanceof Number) {
					entry.setValue(processNumberValue((Number) entry.getValue()));
				}
			});
			
			return mapObj;
		}
		
		/**
		 * Iterates through the object to determine what type of Number type it contains.
		 * Processes nested Maps and Lists.
		 * 
		 * @param listObj A List of JSON object representations.
		 * @return A List of data with all numeric Number types set.
		 */
		private List<Object> processListValues(final List<Object> listObj) {
			// Null or empty lists are returned as they are, so no new list is built for them.
			if (Util.isEmpty(listObj)) {
				return listObj;
			}
			
			// A new list is built rather than changing the given one in place.
			final List<Object> newList = new ArrayList(listObj.size());
			
			for (int index = 0; index < listObj.size(); index++) {
				Object o = listObj.get(index);
				
				if (o instanceof List) {
					o = processListValues((List<Object>) o);

				} else if (o instanceof Map) {
					o = processMapValues((Map<String, Object>) o);

				} else if (o instanceof Number) {
					o = processNumberValue((Number) o);
				}
				
				newList.add(o);
			}
			
			return newList;
		}
	}
	
	/**
	 * Provides the ability to build a JsonParser object instance.
	 */
	public static class JsonParserBuilder {
		private static final JsonParserBuilder DEFAULT_JSON_BUILDER = new JsonParserBuilder().disableHtmlEscaping();
		private GsonBuilder gsonBuilder = new GsonBuilder();

		/**
		 * Creates a {@link JsonParserBuilder} with default settings.
		 * @return A default JsonParser.
		 */
		public static JsonParser defaultJsonParser() {
			return DEFAULT_JSON_BUILDER.create();
		}

		/**
		 * Creates an uninitialized JsonParser object to configure custom settings.
		 * @return {@link JsonParserBuilder} instance
		 */
		public static JsonParserBuilder custom() {
			// Returns a fresh builder so custom settings never change the shared default builder.
			return new JsonParserBuilder();
		}

		/**
		 * Private constructor
		 */
		private JsonParserBuilder() {
		}

		public JsonParserBuilder serializeNulls() {
			gsonBuilder.serializeNulls();
			return this;
		}

		public JsonParserBuilder disableHtmlEscaping() {
			gsonBuilder.disableHtmlEscaping();
			return this;
		}

		public JsonParser create() {
			final JsonParser jsonParser = new JsonParser();
			jsonParser.setGson(gsonBuilder.create());

			return jsonParser;
		}
	}
	
	/**
	 * Checks the object type and converts the object to json only if its not a string. 
	 * Else directly casts to string and returns it.
	 * @param object
	 * @return object as string
	 * @throws Exception 
	 */
	public static String toStringOrJson(Object object) throws Exception{
		// Strings are returned as-is, not quoted: "abc" gives abc, while toJson("abc") gives
		// "\"abc\"".
		if(object == null) return null;
		if(!(object instanceof String)){
			return JsonUtil.render(object);
		}else{
			return String.valueOf(object);
		}
	}
	
	/**
	 * Determines if the given key starts with valid JSONPath syntax
	 * @param key The key to check
	 * @return If the key is valid JSONPath syntax
	 */
	private static boolean isValidJsonPathStart (String key) {
		
		// Keys that already start as a JSONPath, either root or top-level bracket, are used
		// unchanged. Anything else gets the "$." prefix.
		if (key.equals("$") || key.startsWith("$.") || key.startsWith("$[") || 
				key.startsWith("[")) return true;

		return false;
	}

	@Deprecated
	public static String render(Object o) throws Exception {
		return DEFAULT_INSTANCE.toJson(o);
	}

	@Deprecated
	public static Object parse(final String json) throws Exception {
		return DEFAULT_INSTANCE.parseJson(json);
	}
}
