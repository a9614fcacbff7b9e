/*
 * Mutable holder for one role: its id, system id, optional reference id, type and names of child
 * roles.
 */
package branobex.connector.sapgrc.dto;

import java.util.ArrayList;
import java.util.List;

public class Role {

	private String roleId;
	private String systemId;
	private String roleAccRefId;
	private String type;
	private List<String> childRoles;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getRoleAccRefId() {
		return roleAccRefId;
	}

	public void setRoleAccRefId(String roleAccRefId) {
		this.roleAccRefId = roleAccRefId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Creates the list on first read so callers can add children without a null check; after
	 * setChildRoles(null), the next call supplies a fresh empty list.
	 */
	public List<String> getChildRoles() {
		if (this.childRoles == null) {
			this.childRoles = new ArrayList<>();
		}
		return this.childRoles;
	}

	public void setChildRoles(List<String> childRoles) {
		this.childRoles = childRoles;
	}

	/**
	 * Leaves roleAccRefId and type null until set.
	 */
	public Role(String roleId, String systemId) {
		this.roleId = roleId;
		this.systemId = systemId;
	}

	public Role(String roleId, String systemId, String roleAccRefId) {
		this.roleId = roleId;
		this.systemId = systemId;
		this.roleAccRefId = roleAccRefId;
	}
	
}
