/*
 * Iterates resource objects fetched batch by batch from an AzureBaseService and trims each object
 * to the schema's attributes. hasNext fetches the first batch lazily. It fetches again whenever
 * the current batch is used up while the service reports the activity unfinished, passing the
 * schema's identity and display attributes to the service first. next copies mapped nested values
 * into flat attributes before dropping attributes outside the schema, and close closes the
 * service.
 */
package branobex.connector.azuread;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class AzureIterator extends AbstractObjectIterator<ResourceObject> {

	private Iterator<ResourceObject> _iteratorObject;
	private AzureBaseService service;
	String filter;
	Map<String, Object> options;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureIterator.class);

	public AzureIterator(Schema schema) {
		super(schema);
	}

	public AzureIterator(Schema schema, AzureBaseService service, String filter, Map<String, Object> options) {
		super(schema);
		this.service = service;
		this.filter = filter;
		this.options = options;
	}

	@Override
	public void close() {
		if (this.service != null) {
			this.service.close();
		}
	}

	@Override
	public boolean hasNext() {

		// This also runs on the first call; a service failure surfaces as an unchecked exception
		// because hasNext cannot throw checked ones.
		if (_iteratorObject == null
				|| (!this.service.isActivityCompleted() && !this._iteratorObject.hasNext())) {
			this.service.setNativeIdentityAttr(getSchema().getIdentityAttribute());
			this.service.setDisplayAttribute(getSchema().getDisplayAttribute());
			try {
				logger.info(() -> "Calling Service iterate ");
				_iteratorObject = service.iterate(this.filter, this.options);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return _iteratorObject != null ? _iteratorObject.hasNext() : false;

	}

	@Override
	public ResourceObject next() {
		ResourceObject obj = _iteratorObject.next();
		if (obj != null) {
			filterSchemaAttributes(obj);
		}
		// The service's iterator must support remove, or next fails here.
		_iteratorObject.remove();
		return obj;
	}

	private void filterSchemaAttributes(ResourceObject obj) {
		if (!Util.isEmpty(obj.getAttributes())) {

			List objAttributeList = obj.getAttributes().getKeys();
			List schemaAttributeList = this._schema.getAttributeNames();

			/*
			 * Transform complex attributes.
			 */
			if (this.service.getComplexAttrMapping() != null) {
				logger.debug(() -> "Processing complex attribute");
				Set keySet = this.service.getComplexAttrMapping().keySet();
				for (Object keyObj : Util.safeIterable(keySet)) {
					String key = (String) keyObj;
					if (schemaAttributeList.contains(key)) {
						// Mapping values are dotted paths: a schema attribute city mapped to
						// address.city takes the city entry of the object's address map, or null
						// if address is absent. Only the first two path segments are used.
						String[] attrPath = this.service.getComplexAttrMapping().get(key).split("\\.");
						Object complexVal = obj.getAttributes().get(attrPath[0]);
						String attrVal = complexVal != null ? (String) ((Map) complexVal).get(attrPath[1]) : null;
						obj.getAttributes().put(key, attrVal);

					}

				}
			}
			/*
			 * Filter attributes as per schema.
			 */
			for (String attrName : (List<String>) objAttributeList) {
				// Filtering runs after the mapping, so a nested parent attribute is still present
				// to be read; it is removed here if the schema lacks it.
				if (!schemaAttributeList.contains(attrName)) {
					obj.getAttributes().remove(attrName);
				}
			}
		}

	}

}
