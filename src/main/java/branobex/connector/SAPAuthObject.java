/*
 * Holds one authorization entry, made of an object name, a field name and a low/high value range,
 * and exposes it as an ordered map and as a combined key. Range values are trimmed when set, and
 * input that Util.isNotNullOrEmpty rejects is stored as null, so the getters and toMap report null
 * for it.
 */
package branobex.connector;

import connector.common.Util;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SAPAuthObject implements Comparator<SAPAuthObject> {

    private static final String CONSTANT_KEY_AUTH_OBJECT = "AuthorizationObject";
    private static final String CONSTANT_KEY_FIELD_NAME = "FieldName";
    private static final String CONSTANT_KEY_VALUE_TO = "ValueTo";
    private static final String CONSTANT_KEY_VALUE_FROM = "ValueFrom";

    String authObject;
    String field;
    String valueFrom;
    String valueTo;



    public void setAuthObjName(String authName ) {
        this.authObject = authName;
    }

    public String getAuthObjName() {
        return this.authObject;
    }

    public void setFieldName(String field ) {
        this.field = field;
    }

    public String getFieldName() {
        return this.field;
    }

    public void setLowValue(String valueFrom ) {
        if (Util.isNotNullOrEmpty(valueFrom))
            this.valueFrom = valueFrom.trim();
        else
            this.valueFrom = null;
    }

    public String getLowValue() {
        return this.valueFrom;
    }

    public void setHighValue(String valueTo) {
        if ( Util.isNotNullOrEmpty(valueTo) )
            this.valueTo = valueTo.trim();
        else {
            this.valueTo = null;
        }
    }

    public String getHighValue() {
        return this.valueTo;
    }

    /**
     * To have unique keys
     */
    public String getAuthObjKey() {
        // Object A with field B yields "A+B", so entries that share both names map to the same
        // key.
        return this.authObject + "+" + this.field;
    }

    // Orders by authorization object name, then by field name.
    @Override
    public int compare(SAPAuthObject o1, SAPAuthObject o2) {
        // The object and field names of both arguments must be non-null, since compareTo is called
        // on them directly; the receiving instance's own fields play no part.
        int v = o1.getAuthObjName().compareTo( o2.getAuthObjName() );
        if ( v == 0 ) {
            v = o1.getFieldName().compareTo(o2.getFieldName());
        }
        return v;
    }

    public Map<String, Object> toMap( ) {
        // LinkedHashMap keeps the insertion order of object, field, ValueFrom, ValueTo, and unset
        // values are stored as null entries.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(CONSTANT_KEY_AUTH_OBJECT, authObject );
        map.put(CONSTANT_KEY_FIELD_NAME, field );
        map.put(CONSTANT_KEY_VALUE_FROM, valueFrom );
        map.put(CONSTANT_KEY_VALUE_TO, valueTo );
        return map;
    }

}
