/*
 * Has no accessors, so its fields are set by Gson when parsing and can be read back only through
 * the inherited toJson.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * An alias of a Workspace domain (Directory API).
 */
public class DomainAlias extends BaseModel {

	@SerializedName("domainAliasName")
	private String domainAliasName;
	@SerializedName("parentDomainName")
	private String parentDomainName;
	@SerializedName("verified")
	private Boolean verified;
	@SerializedName("creationTime")
	private String creationTime;
}
