/*
 * Holds the data of a role-assignment event and renders it through toXml as a
 * bsvc:Assign_Roles_Event_Data XML element. The element carries the effective date, the remove-all
 * flag, the target assignee's own XML and the XML of every role assignment entry, in that order.
 */
package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Assign_Roles_Event_DataType implements XmlRequest {
	protected Date localEffective_Date;
	protected Time_ZoneObjectType localEffective_Timezone_Reference;
	protected Rolee_SelectorObjectType localEvent_Target_Assignee_Reference;
	/**
	 * A primitive that defaults to false, so an object whose flag was never set still emits the
	 * element with value 0.
	 */
	protected boolean localRemove_All_Role_Assignments_for_Event_Target_Assignee;
	protected Assign_Roles_Role_Assignment_DataType[] localAssign_Roles_Role_Assignment_Data;

	public Assign_Roles_Event_DataType() {
	}

	public Date getEffective_Date() {
		return localEffective_Date;
	}

	public void setEffective_Date(Date param) {
		localEffective_Date = param;
	}

	public Time_ZoneObjectType getEffective_Timezone_Reference() {
		return localEffective_Timezone_Reference;
	}

	public void setEffective_Timezone_Reference(Time_ZoneObjectType param) {
		localEffective_Timezone_Reference = param;
	}

	public Rolee_SelectorObjectType getEvent_Target_Assignee_Reference() {
		return localEvent_Target_Assignee_Reference;
	}

	public void setEvent_Target_Assignee_Reference(Rolee_SelectorObjectType param) {
		localEvent_Target_Assignee_Reference = param;
	}

	public boolean getRemove_All_Role_Assignments_for_Event_Target_Assignee() {
		return localRemove_All_Role_Assignments_for_Event_Target_Assignee;
	}

	public void setRemove_All_Role_Assignments_for_Event_Target_Assignee(boolean param) {
		localRemove_All_Role_Assignments_for_Event_Target_Assignee = param;
	}

	public Assign_Roles_Role_Assignment_DataType[] getAssign_Roles_Role_Assignment_Data() {
		return localAssign_Roles_Role_Assignment_Data;
	}

	/**
	 * Does nothing here; the setter calls it before storing the array, so an override can reject a
	 * value before it replaces the current one.
	 */
	protected void validateAssign_Roles_Role_Assignment_Data(Assign_Roles_Role_Assignment_DataType[] param) {
	}

	public void setAssign_Roles_Role_Assignment_Data(Assign_Roles_Role_Assignment_DataType[] param) {
		validateAssign_Roles_Role_Assignment_Data(param);
		localAssign_Roles_Role_Assignment_Data = param;
	}

	/**
	 * Copies the current array into a list, appends the entry and stores a new array, so an array
	 * of two entries becomes a fresh array of three and callers' earlier references go stale.
	 */
	public void addAssign_Roles_Role_Assignment_Data(Assign_Roles_Role_Assignment_DataType param) {
		if (localAssign_Roles_Role_Assignment_Data == null) {
			localAssign_Roles_Role_Assignment_Data = new Assign_Roles_Role_Assignment_DataType[] {};
		}
		List<Assign_Roles_Role_Assignment_DataType> list = new ArrayList<Assign_Roles_Role_Assignment_DataType>(Arrays.asList(localAssign_Roles_Role_Assignment_Data));
		list.add(param);
		localAssign_Roles_Role_Assignment_Data = list.toArray(new Assign_Roles_Role_Assignment_DataType[list.size()]);
	}

	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<bsvc:Assign_Roles_Event_Data>\n");
		if (localEffective_Date != null) {
			// Only the calendar day is written, in the JVM default time zone; the time of day is
			// dropped.
			sb.append(MessageFormat.format("<bsvc:Effective_Date>{0}</bsvc:Effective_Date>\n", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(getEffective_Date())));
		}

		// Unlike the optional parts, this element is always written, as "1" when true and "0"
		// otherwise.
		sb.append(MessageFormat.format("<bsvc:Remove_All_Role_Assignments_for_Event_Target_Assignee>{0}</bsvc:Remove_All_Role_Assignments_for_Event_Target_Assignee>\n",
		        (localRemove_All_Role_Assignments_for_Event_Target_Assignee) ? "1" : "0"));

		if (localEvent_Target_Assignee_Reference != null) {
			sb.append(localEvent_Target_Assignee_Reference.toXml());
		}

		// A null array writes no entries; entries otherwise appear in array order after the
		// assignee reference.
		if (localAssign_Roles_Role_Assignment_Data != null) {
			for (Assign_Roles_Role_Assignment_DataType a : localAssign_Roles_Role_Assignment_Data) {
				sb.append(a.toXml());
			}
		}
		sb.append("</bsvc:Assign_Roles_Event_Data>\n");

		return sb.toString();
	}

}
