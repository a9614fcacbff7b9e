package branobex.connector.azuread.model.v1;

/**
 * The credentials of an Azure AD application, handed to AzureTokenService.
 */
public class AzureADCredentials extends BaseModel {
}
