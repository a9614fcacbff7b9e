/*
 * Builds a Role_Assigner_Reference element from an array of Role_AssignerObjectIDType identifiers,
 * and also stores a descriptor string that toXml does not write. setID replaces the IDs as a
 * whole, after first passing the array to the overridable validateID hook. addID appends IDs one
 * at a time and rebuilds the array on each call. toXml wraps the XML of every ID, in array order,
 * inside the reference element. Every constructor and accessor call is traced on a per-class
 * ConnectorTracingAspect, which reports entry, exit with the result, or a throwable that is then
 * rethrown.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Role_AssignerObjectType
    implements XmlRequest
{

    /**
     * Null until setID or addID runs; setID keeps the caller's array itself, so changes the caller
     * makes to its slots show up in later XML until addID replaces it.
     */
    protected Role_AssignerObjectIDType[] localID;
    /**
     * Held for callers only; toXml does not include it.
     */
    protected String localDescriptor;

    // Per-type tracing aspect instance and the join point descriptors it is called with.
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;

    static {
        // The descriptors must exist before initLogger below reads ajc$tjp_8.
        ajc$preClinit();
        // Created before any traced member can run; localAspectOf only returns this field.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Role_AssignerObjectType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
    }
    
    public Role_AssignerObjectType() {
        // The join point records this object as both the executing object and the target.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Gets the value of the id property.
     * 
     * <p>
     * Objects of the following type are held in the array
     * {@link Role_AssignerObjectIDType }
     * 
     */
    public Role_AssignerObjectIDType[] getID() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the stored array itself, not a copy, and null when no ID was ever set.
            Role_AssignerObjectIDType[] value = this.localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, value);
            return value;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    protected void validateID(Role_AssignerObjectIDType[] param) {
        // The cast makes the whole array one recorded argument; without it, the array could bind
        // to an Object[] parameter and be read as the whole argument list.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // As written, this accepts every array, including null and empty ones. An override
            // that throws is traced and rethrown by setID's catch before localID changes.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Sets the value of the id property.
     *
     * @param param
     */
    public void setID(Role_AssignerObjectIDType[] param) {
        // The same cast as in validateID keeps the array as a single traced argument.
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // these 'validate' methods should be overridden in subclasses
            // to ensure that the input values match those defined in the XSD restrictions
            // when there are no restrictions they should be empty
            validateID(param);
            // Reached only if validateID returned normally, so a rejected array never replaces the
            // current one.
            localID = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    public void addID(Role_AssignerObjectIDType param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // A null array is treated as empty, so the first add yields a one-element array.
            if (localID == null) {
                localID = new Role_AssignerObjectIDType[0];
            }
            // Copies the IDs into a growable list, adds the new one at the end and writes back a
            // new array, so each call costs time in proportion to the current size. Example: with
            // two IDs stored, addID leaves a new three-element array with the new ID last.
            List<Role_AssignerObjectIDType> list = 
                new ArrayList<Role_AssignerObjectIDType>(Arrays.asList(localID));
            // validateID is not called on this path, so additions made here skip any check an
            // override of validateID would apply.
            list.add(param);
            // After this, an array that was earlier passed to setID is no longer referenced and
            // stops reflecting the stored IDs.
            localID = list.toArray(new Role_AssignerObjectIDType[list.size()]);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Gets the value of the descriptor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescriptor() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String value = this.localDescriptor;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, value);
            return value;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the value of the descriptor property.
     * 
     * @param param
     */
    public void setDescriptor(String param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Any value, including null, is accepted.
            localDescriptor = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    @Override
    public String toXml() {
        JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder jrc = new StringBuilder();
            // The wrapper is always written, so with no IDs the result is the opening tag, a
            // newline and the closing tag.
            jrc.append("<bsvc:Role_Assigner_Reference>\n");
            if (this.localID != null) {
                // Each child adds its own fragment, ending in a newline; a child whose type is
                // null adds nothing.
                for (Role_AssignerObjectIDType roleSel : this.localID) {
                    jrc.append(roleSel.toXml());
                }
            }
            // No newline follows the closing tag, unlike each ID fragment.
            jrc.append("</bsvc:Role_Assigner_Reference>");
            String xml = jrc.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
            return xml;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Every trace call in this class goes through this accessor to the one static instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used for tracing.
    private static void ajc$preClinit() {
        // Each descriptor names the join point kind and the signature of one member; the array
        // types appear in JVM descriptor form.
        Factory factory = new Factory("Role_AssignerObjectType.java", Role_AssignerObjectType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType",
                "", "", ""), 12);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getID",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType", "", "", "",
                "[Leldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType;"), 30);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "validateID",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType",
                "[Leldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType;", "param", "", "void"), 37);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setID",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType",
                "[Leldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType;", "param", "", "void"), 44);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "addID",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectIDType", "param", "", "void"), 54);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDescriptor",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType", "", "", "", "java.lang.String"),
                68);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setDescriptor",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType", "java.lang.String", "param", "",
                "void"), 76);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "toXml",
                "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType", "", "", "", "java.lang.String"),
                81);
        ajc$tjp_8 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Role_AssignerObjectType"),
                0);
    }
}
