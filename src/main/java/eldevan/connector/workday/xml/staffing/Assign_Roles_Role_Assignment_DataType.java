/*
 * Holds the inputs for one role-assignment request and turns them into an XML fragment through
 * toXml. Callers fill the object through setters, or grow the two assignee arrays one item at a
 * time with the add methods, and then call toXml. toXml writes the two references only when they
 * are set, and always writes the two boolean flags. The assignee arrays are written only when
 * non-null, as flat lists of ID elements. Text taken from IDs passes through escapeXml before it
 * goes into the output.
 */
package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Assign_Roles_Role_Assignment_DataType implements XmlRequest {

    protected Role_AssignerObjectType localRole_Assigner_Reference;

    protected Assignable_RoleObjectType localAssignable_Role_Reference;

    /**
     * Primitive boolean, so it starts false and toXml writes 0 for it until a setter changes it.
     */
    protected boolean localRemove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner;

    protected boolean localUpdate_Later_Dated_Assignments;

    /**
     * Left null until set or added to, and toXml checks for null to decide whether to write the
     * wrapper element at all.
     */
    protected Rolee_SelectorObjectType localAssignees_to_Add_Reference[];

    protected Rolee_SelectorObjectType localAssignees_to_Remove_Reference[];

    protected Rolee_SelectorObjectType localSupervisory_Organization_Single_Assignment_Manager_Reference;

    protected boolean localRemove_Supervisory_Organization_Single_Assignment_Manager;

    public Assign_Roles_Role_Assignment_DataType() {
    }// end constructor

    public Role_AssignerObjectType getRole_Assigner_Reference() {
        return localRole_Assigner_Reference;
    }

    public void setRole_Assigner_Reference(final Role_AssignerObjectType role_Assigner_Reference) {
        this.localRole_Assigner_Reference = role_Assigner_Reference;
    }

    public Assignable_RoleObjectType getAssignable_Role_Reference() {
        return localAssignable_Role_Reference;
    }

    public void setAssignable_Role_Reference(final Assignable_RoleObjectType assignable_Role_Reference) {
        this.localAssignable_Role_Reference = assignable_Role_Reference;
    }

    public boolean getRemove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner() {
        return localRemove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner;
    }

    public void setRemove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner(
            final boolean remove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner) {
        this.localRemove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner = remove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner;
    }

    public boolean getUpdate_Later_Dated_Assignments() {
        return localUpdate_Later_Dated_Assignments;
    }

    public void setUpdate_Later_Dated_Assignments(final boolean update_Later_Dated_Assignments) {
        this.localUpdate_Later_Dated_Assignments = update_Later_Dated_Assignments;
    }

    public Rolee_SelectorObjectType[] getAssignees_to_Add_Reference() {
        return localAssignees_to_Add_Reference;
    }

    /**
     * Does nothing here, but it runs before the field is replaced, so a subclass override that
     * throws would leave the old array in place.
     */
    protected void validateAssignees_to_Add_Reference(final Rolee_SelectorObjectType[] param) {
    }

    public void setAssignees_to_Add_Reference(final Rolee_SelectorObjectType[] param) {
        validateAssignees_to_Add_Reference(param);
        // Keeps the caller's array itself rather than a copy, so later changes the caller makes to
        // that array show up in toXml.
        this.localAssignees_to_Add_Reference = param;
    }

    public void addAssignees_to_Add_Reference(final Rolee_SelectorObjectType param) {
        // Starting from an empty array lets the first add go through the same copy-and-append path
        // as later ones.
        if (localAssignees_to_Add_Reference == null) {
            localAssignees_to_Add_Reference = new  Rolee_SelectorObjectType[]{};
        }
        // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before list.add
        // can grow it. For example, an array of 2 becomes a new array of 3 with the new selector
        // last.
        final List list = new ArrayList(Arrays
                .asList(localAssignees_to_Add_Reference));
        list.add(param);
        // A new array replaces the field on each add, so an array handed out earlier by the getter
        // does not see the new item.
        localAssignees_to_Add_Reference = (Rolee_SelectorObjectType[]) list.toArray(
                new  Rolee_SelectorObjectType[list.size()]);
    }
    public Rolee_SelectorObjectType[] getAssignees_to_Remove_Reference() {
        return localAssignees_to_Remove_Reference;
    }

    protected void validateAssignees_to_Remove_Reference(final Rolee_SelectorObjectType[] param) {
    }

    public void setAssignees_to_Remove_Reference(final Rolee_SelectorObjectType[] param) {
        // The same empty hook as for the add list: it runs before the field is replaced.
        validateAssignees_to_Remove_Reference(param);
        this.localAssignees_to_Remove_Reference = param;
    }

    public void addAssignees_to_Remove_Reference(final Rolee_SelectorObjectType param) {
        // Follows the same copy-and-append pattern as addAssignees_to_Add_Reference.
        if (localAssignees_to_Remove_Reference == null) {
            localAssignees_to_Remove_Reference = new  Rolee_SelectorObjectType[]{};
        }
        final List list = new ArrayList(Arrays
                .asList(localAssignees_to_Remove_Reference));
        list.add(param);
        localAssignees_to_Remove_Reference = (Rolee_SelectorObjectType[]) list.toArray(
                new  Rolee_SelectorObjectType[list.size()]);
    }
    public Rolee_SelectorObjectType
            getSupervisory_Organization_Single_Assignment_Manager_Reference() {
        return localSupervisory_Organization_Single_Assignment_Manager_Reference;
    }

    public void setSupervisory_Organization_Single_Assignment_Manager_Reference(
            final Rolee_SelectorObjectType supervisory_Organization_Single_Assignment_Manager_Reference) {
        this.localSupervisory_Organization_Single_Assignment_Manager_Reference = supervisory_Organization_Single_Assignment_Manager_Reference;
    }

    public boolean getRemove_Supervisory_Organization_Single_Assignment_Manager() {
        return localRemove_Supervisory_Organization_Single_Assignment_Manager;
    }

    public void setRemove_Supervisory_Organization_Single_Assignment_Manager(
            final boolean remove_Supervisory_Organization_Single_Assignment_Manager) {
        this.localRemove_Supervisory_Organization_Single_Assignment_Manager = remove_Supervisory_Organization_Single_Assignment_Manager;
    }

    @Override
    public String toXml() {
        final StringBuilder xml = new StringBuilder();
        // The opening and closing tags are written even when nothing else is set, so an empty
        // object still yields a wrapper element with only the two flag elements inside it.
        xml.append("<" + "bsvc:Assign_Roles_Role_Assignment_Data>\n");
        // role_Assigner_Reference
        if (localRole_Assigner_Reference != null) {
            // Each nested reference writes its own markup through its toXml, and that text is
            // appended as is, with no escaping.
            xml.append(localRole_Assigner_Reference.toXml());
        }
        // assignable_Role_Reference
        if (localAssignable_Role_Reference != null) {
            xml.append(localAssignable_Role_Reference.toXml());
        }
        // The boolean becomes "1" or "0" before formatting. The argument is plain text to
        // MessageFormat, so only the pattern's own {0} is replaced.
        xml
                .append(MessageFormat
                        .format(
                                "<bsvc:Remove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner>{0}</bsvc:Remove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner>\n",
                                new Object[]{localRemove_Existing_Assignees_for_Assignable_Role_on_Role_Assigner ? "1"
                                        : "0"}));
        xml
                .append(MessageFormat
                        .format(
                                "<bsvc:Update_Later_Dated_Assignments>{0}</bsvc:Update_Later_Dated_Assignments>\n",
                                new Object[]{localUpdate_Later_Dated_Assignments ? "1"
                                        : "0"}));
        // assignees_to_Add_Reference
        if (this.localAssignees_to_Add_Reference != null) {
            xml
                    .append("<bsvc:Assignees_to_Add_Reference>\n");
            for (final Rolee_SelectorObjectType selfElement : localAssignees_to_Add_Reference) {
                // getID is called on each element, so every element in the array must be non-null.
                // A selector whose ID array is null adds nothing to the output.
                final Rolee_SelectorObjectIDType[] ids = selfElement
                        .getID();
                if (ids != null) {
                    for (final Rolee_SelectorObjectIDType id : ids) {
                        // Reads localType and its enumeration field directly, so an ID with a null
                        // localType throws NullPointerException here. A null enumeration value is
                        // written as the text "null" by escapeXml.
                        xml
                                .append(MessageFormat
                                        .format(
                                                "<bsvc:ID bsvc:type=\"{0}\">",
                                                new Object[]{escapeXml(id.localType.localRolee_SelectorReferenceEnumeration)}));
                        // The ID text is escaped separately from the attribute. For an ID of a<b,
                        // the output is <bsvc:ID bsvc:type="...">a&lt;b</bsvc:ID>.
                        xml.append(MessageFormat.format(
                                "{0}</bsvc:ID>\n",
                                new Object[]{escapeXml(id.localString)}));
                    }
                }
            }
            xml
                    .append("</bsvc:Assignees_to_Add_Reference>\n");
        }
        // assignees_to_Remove_Reference
        if (this.localAssignees_to_Remove_Reference != null) {
            xml
                    .append("<bsvc:Assignees_to_Remove_Reference>\n");
            for (final Rolee_SelectorObjectType selfElement : localAssignees_to_Remove_Reference) {
                final Rolee_SelectorObjectIDType[] ids = selfElement
                        .getID();
                if (ids != null) {
                    // Each ID of each selector becomes one flat ID element. The output keeps no
                    // grouping by selector, so two selectors with one ID each give two sibling ID
                    // elements.
                    for (final Rolee_SelectorObjectIDType id : ids) {
                        xml
                                .append(MessageFormat
                                        .format(
                                                "<bsvc:ID bsvc:type=\"{0}\">",
                                                new Object[]{escapeXml(id.localType.localRolee_SelectorReferenceEnumeration)}));
                        xml.append(MessageFormat.format(
                                "{0}</bsvc:ID>\n",
                                new Object[]{escapeXml(id.localString)}));
                    }
                }
            }
            xml
                    .append("</bsvc:Assignees_to_Remove_Reference>\n");
        }
        xml.append("</bsvc:Assign_Roles_Role_Assignment_Data>\n");
        // Each element ends with a newline, so the result is line-broken but not indented.
        return xml.toString();
    }

    /**
     * Escapes the five XML special characters so the text is safe both as element content and
     * inside the double-quoted bsvc:type attribute. A null value becomes the four-letter text
     * "null" through String.valueOf, not an empty string. Example: a<b & 'c' becomes a&lt;b &amp;
     * &apos;c&apos;.
     */
    private static String escapeXml(final Object value) {
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        // Works one character at a time, so surrogate pairs and other characters pass through
        // unchanged. Only the five cases below are rewritten.
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // Escaping the double quote is what keeps a value from closing the double-quoted
                // type attribute early.
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}// end class
