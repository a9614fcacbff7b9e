/*
 * Gson maps JSON to and from this class by the serialized names below, holding either a list of
 * service accounts under "accounts" or one "serviceAccount" together with "accountId" and
 * "updateMask".
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceAccounts extends BaseListsModel {

	/**
	 * The %s placeholder fills the projects path segment, for example through String.format with a
	 * project id.
	 */
	public static final String BASE_URL = "https://iam.googleapis.com/v1/projects/%s/serviceAccounts";
	public static final String PAGE_SIZE = "100";
	public static final String ACCOUNT_ID = "accountId";

	@SerializedName("accounts")
	private List<ServiceAccount> accounts;

	@SerializedName("serviceAccount")
	private ServiceAccount serviceAccount;
	
	@SerializedName("accountId")
	private String accountId;
	@SerializedName("updateMask")
	private String updateMask;


	/**
	 * Returns the list read from the "accounts" key; it is null when that key is absent.
	 */
	public List<ServiceAccount> getServiceAccounts() {
		return accounts;
	}
	public void setServiceAccounts(List<ServiceAccount> accounts) {
		this.accounts = accounts;
	}
	public ServiceAccount getServiceAccount() {
		return serviceAccount;
	}
	public void setServiceAccount(ServiceAccount serviceAccount) {
		this.serviceAccount = serviceAccount;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getUpdateMask() {
		return updateMask;
	}
	public void setUpdateMask(String updateMask) {
		this.updateMask = updateMask;
	}

	
}
