package branobex.connector;

import branobex.object.ProvisioningPlan.AttributeRequest;

/**
 * One entitlement change of a SAP HANA account request: the entitlement attribute (CATALOG_ROLES,
 * REPOSITORY_ROLES, SYSTEM_PRIVILEGES or APPLICATION_PRIVILEGES), one value, the operation's name
 * and the attribute request it came from, which receives the result.
 */
public class SAPHANAGroup {

	private String name;
	private String value;
	private String operation;
	private AttributeRequest attrRequest;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public AttributeRequest getAttrRequest() {
		return attrRequest;
	}

	public void setAttrRequest(AttributeRequest attrRequest) {
		this.attrRequest = attrRequest;
	}

	@Override
	public String toString() {
		return "SAPHANAGroup [name=" + name + ", value=" + value + ", operation=" + operation + "]";
	}
}
