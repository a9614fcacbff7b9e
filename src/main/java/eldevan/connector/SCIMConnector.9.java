package eldevan.connector;

import com.unboundid.scim.data.AttributeValueResolver;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.data.Entry;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.OAuthToken;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMObject;
import com.unboundid.scim.sdk.SCIMService;
import com.unboundid.scim.sdk.UnauthorizedException;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.oauth2.TokenGeneratorFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.core.MediaType;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;

/**
 * The Class SCIMConnector.
 */
public class SCIMConnector extends AbstractConnector
{
	/** The logger. */
	private static ConnectorLogger log = ConnectorLogger.getLogger(SCIMConnector.class);

	/**
	 * Bearer token cached by getAccessToken. Once set, createService uses it for every authType
	 * except basic and apiToken.
	 */
	private String generatedToken;

	/** whether current flow is due to regenerate call. */
	private boolean isRegenerateFlow = false;

	/**
	 * Creates the simple attr val.
	 *
	 * @param ad
	 *            the ad
	 * @param value
	 *            the value
	 * @return the SCIM attribute value
	 */
	private SCIMAttributeValue createSimpleAttrVal(AttributeDescriptor ad, Object value)
	{
		SCIMAttributeValue val = null;
		// Multi-valued attributes go through a resolver. DECIMAL, INTEGER and other unlisted types
		// have none, so the method logs a warning and returns null.
		if (ad.isMultiValued())
		{
			AttributeValueResolver resolver = null;
			switch (ad.getDataType())
			{
				case STRING:
					resolver = Entry.STRINGS_RESOLVER;
					break;
				case BOOLEAN:
					resolver = Entry.BOOLEANS_RESOLVER;
					break;
				case DATETIME:
					resolver = Entry.DATES_RESOLVER;
					break;
				case BINARY:
					resolver = Entry.BINARIES_RESOLVER;
					break;
				default:
					log.warn(() -> {
						return "Unhandled data type for " + ad.getName() + " - " + ad.getDataType();
					});
					break;
			}

			try
			{
				if (resolver != null)
				{
					val = resolver.fromInstance(ad, value);
				}
			}
			catch (InvalidResourceException e)
			{
				throw new ConnectorException(e);
			}
		}
		else
		{
			switch (ad.getDataType())
			{
				case STRING:
					val = SCIMAttributeValue.createStringValue((String) value);
					break;
				case BOOLEAN:
					val = SCIMAttributeValue.createBooleanValue((Boolean) value);
					break;
				case DATETIME:
					val = SCIMAttributeValue.createDateValue((Date) value);
					break;
				case DECIMAL:
					// DECIMAL and INTEGER values must arrive as String. A Number here throws
					// ClassCastException.
					val = SCIMAttributeValue.createValue(ad.getDataType(), (String) value);
					break;
				case INTEGER:
					val = SCIMAttributeValue.createValue(ad.getDataType(), (String) value);
					break;
				case BINARY:
					val = SCIMAttributeValue.createBinaryValue((byte[]) value);
					break;
				default:
					log.warn(() -> {
						return "Unhandled data type for " + ad.getName() + " - " + ad.getDataType();
					});
					break;
			}
		}

		return val;
	}

	/**
	 * Creates the SCIM service.
	 *
	 * @return the SCIM service
	 * @throws ConnectorException
	 *             the connector exception
	 */
	protected SCIMService createService() throws ConnectorException
	{
		SCIMService svc = null;

		String host = getRequiredString("host");
		String authType = getString("authType");
		// A missing authType falls back to basic, so user and password become required.
		authType = (authType != null) ? authType : "basic";
		String oauthBearerToken = getString("oauthBearerToken");

		// Validate host.
		URI uri = null;
		try
		{
			uri = new URI(host);
			URI loggedUri = uri;
			log.debug(() -> {
				return "SCIM url is: " + loggedUri;
			});
		}
		catch (URISyntaxException e)
		{
			log.error(() -> {
				return "Exception while getting uri: " + e.getMessage();
			}, e);
			throw new ConnectorException(e.getMessage(), e);
		}
		if ("basic".equals(authType))
		{
			String user = getRequiredString("user");
			String password = getRequiredString("password");

			svc = getSCIMService(uri, null, user, password);
		}
		else if ("apiToken".equals(authType))
		{
			svc = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer, getString("apiToken")), null, null);
		}
		else if (this.generatedToken != null)
		{
			// This check comes before the oauth2 branch, so a cached token is reused instead of
			// being read or fetched again. It also comes before oauthBearerToken, so it takes
			// precedence over that.
			svc = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer, this.generatedToken), null, null);
		}
		else if ("oauth2".equals(authType))
		{
			svc = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer, getAccessToken(false)), null, null);
		}
		else if (oauthBearerToken != null)
		{
			// Only oauthV1 sends the token with the OAuth type. Any other unrecognised authType
			// with a token configured sends it as Bearer.
			OAuthToken.Type tokenType = "oauthV1".equals(authType) ? OAuthToken.Type.OAuth : OAuthToken.Type.Bearer;
			svc = getSCIMService(uri, new OAuthToken(tokenType, oauthBearerToken), null, null);
		}
		else
		{
			throw new ConnectorException("Unknown auth type: " + authType);
		}

		// Validate content type and set.
		String contentType = getString("contentType");
		// Only the exact value xml switches both accept and content type. Any other value keeps
		// the service defaults.
		if ("xml".equals(contentType))
		{
			svc.setAcceptType(MediaType.APPLICATION_XML_TYPE);
			svc.setContentType(MediaType.APPLICATION_XML_TYPE);
		}

		return svc;
	}

	/**
	 * If the regenerate call is for oauth2 flow then a new access
	 * token is generated. Else Exception is thrown.
	 *
	 * @param ue
	 *            the Unauthorized exception that occurred from previous call.
	 * @throws ConnectorException
	 *             the connector exception
	 */
	private void regenerateAccessToken(UnauthorizedException ue) throws ConnectorException
	{
		log.debug(() -> {
			return "Starting token regeneration ";
		});
		String authType = getString("authType");

		// The flag makes regeneration happen at most once per instance. A second Unauthorized
		// response then rethrows, so the retry in doPatch stops after one extra attempt.
		if ("oauth2".equals(authType) && !this.isRegenerateFlow)
		{
			this.isRegenerateFlow = true;
			getAccessToken(true);
			log.debug(() -> {
				return "Tokens regenerated";
			});
		}
		else
		{
			throw new ConnectorException(ue.getMessage(), ue);
		}

	}

	/**
	 * Gets the access token.
	 *
	 * @param enforce
	 *            the enforce
	 * @return the access token
	 * @throws ConnectorException
	 *             the connector exception
	 */
	@SensitiveTraceReturn
	@SuppressWarnings("unchecked")
	private String getAccessToken(boolean enforce) throws ConnectorException
	{
		Map<String, Object> accessToken;
		accessToken = (Map<String, Object>) JsonUtil.parseJson(config.getString("oauthTokenInfo"), HashMap.class);
		// A missing cached token info, or enforce set to true, triggers a fresh token request.
		// Otherwise the stored token is returned without checking whether it has expired.
		if (accessToken == null || enforce)
		{
			try
			{
				accessToken = TokenGeneratorFactory.getTokenInfo(config.getConfig());
			}
			catch (Exception e)
			{
				throw new ConnectorException("Token generation failed. " + e.getMessage(), e);
			}
			// The new token info is persisted so later calls start from it instead of requesting
			// again.
			setConnectorState("oauthTokenInfo", JsonUtil.toJson(accessToken));
			saveConnectorState();
		}
		// If the token info has no access_token entry, generatedToken becomes null.
		this.generatedToken = (String) accessToken.get("access_token");
		return this.generatedToken;
	}

	/**
	 * Gets the endpoint.
	 *
	 * @param <R>
	 *            the generic type
	 * @return the endpoint
	 * @throws ConnectorException
	 *             the connector exception
	 */
	@SuppressWarnings("unchecked")
	protected <R extends BaseResource> SCIMEndpoint<R> getEndpoint() throws ConnectorException
	{
		SCIMService svc = this.createService();
		SCIMEndpoint<R> ep;
		// Only account and group map to endpoints. Any other object type fails before a request is
		// made.
		if ("account".equals(this.objectType))
		{
			ep = (SCIMEndpoint<R>) svc.getUserEndpoint();
		}
		else if ("group".equals(this.objectType))
		{
			ep = (SCIMEndpoint<R>) svc.getGroupEndpoint();
		}
		else
		{
			throw new ConnectorException("Unhandled object type - " + this.objectType);
		}
		return ep;
	}

	/**
	 * Do patch.
	 *
	 * @param id
	 *            the id
	 * @param resource
	 *            the resource
	 * @param endpoint
	 *            the endpoint
	 * @param items
	 *            the items
	 * @return the base resource
	 * @throws SCIMException
	 *             the SCIM exception
	 */
	@SuppressWarnings({ "unchecked" })
	private BaseResource doPatch(String id, BaseResource resource, SCIMEndpoint<BaseResource> endpoint,
			List<Item> items) throws SCIMException
	{
		log.debug(() -> {
			return "doPatch() for id: " + id;
		});
		final List<String> attributeToRemove;
		BaseResource value = null;
		Map<String, Object> patchAttributes = createPatchAttributes(items, resource);
		final List<SCIMAttribute> attributesToUpdate = (List<SCIMAttribute>) patchAttributes.get("attributesToUpdate");
		attributeToRemove = (List<String>) patchAttributes.get("attributesToRemove");
		if (attributeToRemove != null && !attributeToRemove.isEmpty())
		{
			for (String attr : attributeToRemove)
			{
				log.debug(() -> {
					return "Attributes to be removed: " + attr;
				});
			}
		}
		SCIMObject scimObject = resource.getScimObject();
		if (attributesToUpdate != null && !attributesToUpdate.isEmpty())
		{
			for (SCIMAttribute attr : attributesToUpdate)
			{
				// The password attribute is not added to the resource here.
				if (attr != null && !attr.getName().equals("password"))
				{
					// Password is kept out of the resource object, but it stays in
					// attributesToUpdate, so the patch request still sends it.
					scimObject.addAttribute(attr);
					log.debug(() -> {
						return "Attributes to be updated:\n " + attr;
					});

				}
			}
		}
		log.debug(() -> {
			return this.logResource(resource);
		});

		try
		{
			value = updateResourceByPatch(id, attributesToUpdate, attributeToRemove);
		}
		catch (UnauthorizedException ue)
		{
			regenerateAccessToken(ue);
			// The retry builds a fresh endpoint through createService, which picks up the
			// regenerated token. It also runs the whole method again, so attributes are re-added
			// to the resource.
			value = doPatch(id, resource, getEndpoint(), items);
		}
		catch (SCIMException e)
		{
			// handle group special case
			if (e.getMessage() != null && "group".equals(this.objectType) && e.getMessage().contains(
					"REQUIRED_FIELD_MISSING"))
			{
				// Add the group's current displayName to the patch and retry.
				BaseResource found = getResource(id, new String[] { "displayName" });
				SCIMAttribute sa = findAttribute(found, "displayName");
				// The retry mutates the list returned by createPatchAttributes. If this second
				// request fails, its exception propagates with no further retry.
				attributesToUpdate.add(sa);
				value = updateResourceByPatch(id, attributesToUpdate, attributeToRemove);
			}
			else
			{
				log.error(() -> {
					return "Json Patch request: " + this.logResource(resource);
				});
				throw e;
			}
		}
		return value;
	}
}
