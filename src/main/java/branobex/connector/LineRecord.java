/*
 * Holds one record as an identifier plus an ordered list of LineRecordField entries, with flags
 * for whether the record is a permission attribute and whether an added field is multi-valued.
 * Every constructor and method wraps its work in calls on a class-wide ConnectorTracingAspect: it
 * builds a JoinPoint from a static part prepared in initJoinPoints, reports entry, does the work,
 * reports exit with the result, and on any Throwable reports it and rethrows. The add methods all
 * append to the same list, and addField and addMultiValuedField also raise the multi-valued flag
 * that hasMultiValuedField reads back. The static initializer has to finish first, since every
 * traced call reads the static parts and the aspect instance it sets.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class LineRecord 
{
    /**
     * Record identifier, set by the constructors and setId with no null check.
     */
    private String _id;

    /**
     * Fields in insertion order. Entries with the same name are all kept, and getField returns the
     * earliest. The one-argument constructor creates it empty, and the two-argument constructor
     * runs that constructor too.
     */
    private List<LineRecordField> _fields;
    /**
     * Starts false and changes only through setPermissionAttribute.
     */
    private boolean _isPermissionAttribute;
    /**
     * Set to true by addField for a field whose isMulti() is true, and by addMultiValuedField.
     * Nothing resets it, so it reflects only fields added through those methods.
     */
    private boolean _multiValuedField;

    /**
     * One tracer shared by all instances. It is created in the static initializer and returned by
     * the localAspectOf accessor that every traced call uses.
     */
    @SuppressWarnings("all") private static transient ConnectorTracingAspect aspectInstance;
    /**
     * Each static part describes one constructor or method signature and is filled in by
     * initJoinPoints. A traced call pairs its static part with the current instance and arguments
     * to form the JoinPoint handed to the tracer.
     */
    private static JoinPoint.StaticPart jpConstructor;
    private static JoinPoint.StaticPart jpConstructorWithField;
    private static JoinPoint.StaticPart jpGetId;
    private static JoinPoint.StaticPart jpSetId;
    private static JoinPoint.StaticPart jpGetField;
    private static JoinPoint.StaticPart jpGetFields;
    private static JoinPoint.StaticPart jpSetFields;
    private static JoinPoint.StaticPart jpIsPermissionAttribute;
    private static JoinPoint.StaticPart jpSetPermissionAttribute;
    private static JoinPoint.StaticPart jpAdd;
    private static JoinPoint.StaticPart jpAddField;
    private static JoinPoint.StaticPart jpAddBoolean;
    private static JoinPoint.StaticPart jpAddBooleanField;
    private static JoinPoint.StaticPart jpAddMultiValuedField;
    private static JoinPoint.StaticPart jpHasMultiValuedField;
    /**
     * Describes the class initialization itself and is passed to initLogger in the static block.
     */
    private static JoinPoint.StaticPart jpStaticInit;

    // join points must exist before the aspect instance logs the static initialization
    static {
        LineRecord.initJoinPoints();
        // The aspect is created for this class name before initLogger is reached through the
        // accessor, which returns whatever aspectInstance holds at that moment.
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LineRecord");
        LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(LineRecord.jpStaticInit);
    }
    
    /**
     * Returns the shared tracer. All traced constructors and methods in the class reach the aspect
     * only through this accessor.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return LineRecord.aspectInstance;
    }
    
    private static void initJoinPoints() {
        // One Factory, tagged with the source file name and this class, builds every static part
        // below. Parameter types and names are passed as colon-separated strings, such as
        // "java.lang.String:branobex.connector.LineRecordField" with "id:field" for the
        // two-argument constructor.
        Factory factory = new Factory("LineRecord.java", LineRecord.class);
        LineRecord.jpConstructor = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.LineRecord", "java.lang.String", "id", ""), 43);
        LineRecord.jpConstructorWithField = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.LineRecord", "java.lang.String:branobex.connector.LineRecordField", "id:field", ""), 50);
        LineRecord.jpAddField = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addField", "branobex.connector.LineRecord", "branobex.connector.LineRecordField", "field", "", "void"), 95);
        LineRecord.jpAddBoolean = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addBoolean", "branobex.connector.LineRecord", "branobex.connector.LineRecordField", "field", "", "void"), 100);
        LineRecord.jpAddBooleanField = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addBooleanField", "branobex.connector.LineRecord", "branobex.connector.LineRecordField", "field", "", "void"), 106);
        LineRecord.jpAddMultiValuedField = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addMultiValuedField", "branobex.connector.LineRecord", "branobex.connector.LineRecordField", "field", "", "void"), 114);
        LineRecord.jpHasMultiValuedField = factory.makeSJP("method-execution", factory.makeMethodSig("1", "hasMultiValuedField", "branobex.connector.LineRecord", "", "", "", "boolean"), 120);
        LineRecord.jpStaticInit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.LineRecord"), 0);
        LineRecord.jpGetId = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getId", "branobex.connector.LineRecord", "", "", "", "java.lang.String"), 55);
        LineRecord.jpSetId = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setId", "branobex.connector.LineRecord", "java.lang.String", "id", "", "void"), 59);
        LineRecord.jpGetField = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getField", "branobex.connector.LineRecord", "java.lang.String", "name", "", "branobex.connector.LineRecordField"), 63);
        LineRecord.jpGetFields = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getFields", "branobex.connector.LineRecord", "", "", "", "java.util.List"), 75);
        LineRecord.jpSetFields = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setFields", "branobex.connector.LineRecord", "java.util.List", "fields", "", "void"), 79);
        LineRecord.jpIsPermissionAttribute = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isPermissionAttribute", "branobex.connector.LineRecord", "", "", "", "boolean"), 83);
        LineRecord.jpSetPermissionAttribute = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPermissionAttribute", "branobex.connector.LineRecord", "boolean", "is", "", "void"), 87);
        LineRecord.jpAdd = factory.makeSJP("method-execution", factory.makeMethodSig("1", "add", "branobex.connector.LineRecord", "branobex.connector.LineRecordField", "field", "", "void"), 91);
    }
    
    /**
     * Initializes an empty record with the given id, a new list and both flags false. The tracer
     * sees entry before these assignments and exit after them.
     */
    public LineRecord(String id) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpConstructor, this, this, id);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
            LineRecord.this._id = id;
            LineRecord.this._fields = new ArrayList();
            LineRecord.this._isPermissionAttribute = false;
            LineRecord.this._multiValuedField = false;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
            throw t;
        }
    }
    
    /**
     * Runs the one-argument constructor first, so its entry and exit are traced before this
     * constructor's entry. The field then goes through addField, which may raise the multi-valued
     * flag. A null field fails inside addField, and the throw is traced at both levels before it
     * propagates.
     */
    public LineRecord(String id, LineRecordField field) {
        this(id);
        JoinPoint tjp = Factory.makeJP(LineRecord.jpConstructorWithField, this, this, id, field);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
            LineRecord.this.addField(field);
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
            throw t;
        }
    }
    
    public String getId() {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpGetId, this, this);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // The id is passed to the tracer as the exit value before it is returned.
            String result = LineRecord.this._id;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void setId(String value) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpSetId, this, this, value);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            LineRecord.this._id = value;
            // The exit is reported with null because the method returns nothing; the other void
            // methods do the same.
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    // return first field with the given name
    public LineRecordField getField(String name) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpGetField, this, this, name);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            LineRecordField result;
            // The scan runs only when Util.size reports a positive count; otherwise control falls
            // through to the null result.
            if (Util.size(LineRecord.this._fields) > 0) {
                Iterator iterator = LineRecord.this._fields.iterator();
                while (iterator.hasNext()) {
                    LineRecordField field = (LineRecordField) iterator.next();
                    String n = field.getName();
                    // Matching is exact and case-sensitive, since compareTo returns 0 only for
                    // equal strings, and fields with a null name are skipped. For fields named cn,
                    // mail, cn, getField("cn") returns the first cn entry and getField("CN")
                    // returns null. A null name throws NullPointerException at the first field
                    // whose name is non-null.
                    if (n != null && n.compareTo(name) == 0) {
                        result = field;
                        // The exit is traced on this early return as well, so each call reports
                        // exactly one exit or one throw.
                        LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
                        return result;
                    }
                }
            }
            // Reached when the list is empty or no name matches.
            result = null;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public List<LineRecordField> getFields() {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpGetFields, this, this);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the stored list itself, not a copy. A caller that adds to it bypasses
            // addField and leaves the multi-valued flag unchanged.
            List result = LineRecord.this._fields;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
            return result;
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void setFields(List<LineRecordField> value) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpSetFields, this, this, value);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Keeps the caller's list by reference, so later add calls append to that same list.
            // The multi-valued flag is not recomputed from its contents. After a null value, later
            // add calls throw NullPointerException.
            LineRecord.this._fields = value;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public boolean isPermissionAttribute() {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpIsPermissionAttribute, this, this);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            boolean result = LineRecord.this._isPermissionAttribute;
            // The primitive result is boxed with Conversions.booleanObject because the tracer
            // receives the exit value as an object.
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, Conversions.booleanObject(result));
            return result;
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void setPermissionAttribute(boolean value) {
        // The boolean argument is boxed as well before it is stored in the JoinPoint's argument
        // list.
        JoinPoint tjp = Factory.makeJP(LineRecord.jpSetPermissionAttribute, this, this, Conversions.booleanObject(value));
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            LineRecord.this._isPermissionAttribute = value;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void add(LineRecordField field) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpAdd, this, this, field);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Delegates to addField, so the tracer records this call and a nested addField call
            // carrying the same field.
            LineRecord.this.addField(field);
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void addField(LineRecordField field) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpAddField, this, this, field);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // This only raises the flag and never clears it, so a single multi-valued field marks
            // the record from then on.
            if (field.isMulti()) {
                LineRecord.this._multiValuedField = true;
            }
            LineRecord.this._fields.add(field);
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void addBoolean(LineRecordField field) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpAddBoolean, this, this, field);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Delegates to addBooleanField, and both calls are traced.
            LineRecord.this.addBooleanField(field);
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void addBooleanField(LineRecordField field) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpAddBooleanField, this, this, field);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Marks the caller's field object as boolean before appending it. Unlike addField,
            // this does not consult isMulti, so the record's multi-valued flag is untouched.
            field.setBoolean(true);
            LineRecord.this._fields.add(field);
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public void addMultiValuedField(LineRecordField field) {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpAddMultiValuedField, this, this, field);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Marks the field multi-valued, raises the record's flag and appends, so
            // hasMultiValuedField returns true afterwards whatever the field's prior state.
            field.setMulti(true);
            LineRecord.this._multiValuedField = true;
            LineRecord.this._fields.add(field);
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    public boolean hasMultiValuedField() {
        JoinPoint tjp = Factory.makeJP(LineRecord.jpHasMultiValuedField, this, this);
        try {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Reads the flag maintained by addField and addMultiValuedField. It is false for a new
            // record until one of those sees a multi-valued field.
            boolean result = LineRecord.this._multiValuedField;
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, Conversions.booleanObject(result));
            return result;
        } catch (Throwable t) {
            LineRecord.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
}
