// Stand-in helper (part of the REST stand-in for SaaS targets, not in this repo): JSON to plain Java
// values and back, with Gson.
package targets.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** Objects become LinkedHashMaps, arrays ArrayLists, whole numbers Long, other numbers Double. */
public class Json {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static Object parse(String text) {
        return toJava(JsonParser.parseString(text));
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }

    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                m.put(en.getKey(), toJava(en.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray())
                l.add(toJava(x));
            return l;
        }
        if (e.getAsJsonPrimitive().isBoolean())
            return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            return d == Math.rint(d) ? (Object) (long) d : (Object) d;
        }
        return e.getAsString();
    }
}
