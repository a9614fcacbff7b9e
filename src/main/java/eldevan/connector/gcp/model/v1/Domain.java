/*
 * Directory API domain mapped by Gson: each field takes its JSON member from @SerializedName, and
 * the toJson it inherits writes the set fields back out.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Workspace domain of the customer (Directory API).
 */
public class Domain extends BaseModel {

	@SerializedName("domainName")
	private String domainName;
	/**
	 * A Boolean rather than a boolean, so a member missing from the JSON stays null and toJson
	 * leaves it out.
	 */
	@SerializedName("isPrimary")
	private Boolean isPrimary;
	@SerializedName("verified")
	private Boolean verified;
	@SerializedName("creationTime")
	private String creationTime;
	@SerializedName("domainAliases")
	private List<DomainAlias> domainAliases;

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setDomainAliases(List<DomainAlias> domainAliases) {
		this.domainAliases = domainAliases;
	}
}
