/*
 * An immutable value set once by the constructor from one parsed $batch part. The getters return
 * the stored values unchanged and nothing checks them, so a null body or content type stays null.
 */
package branobex.connector.successfactors.batch;

/**
 * One part of an OData $batch response: its HTTP status code and text, body and content type.
 */
public class BatchSingleResponse {
	private final int httpStatusCode;
	private final String httpStatusInfo;
	private final String body;
	private final String contentType;

	public BatchSingleResponse(int httpStatusCode, String httpStatusInfo, String body, String contentType) {
		this.httpStatusCode = httpStatusCode;
		this.httpStatusInfo = httpStatusInfo;
		this.body = body;
		this.contentType = contentType;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getHttpStatusInfo() {
		return httpStatusInfo;
	}

	public String getBody() {
		return body;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public String toString() {
		// Includes the whole body, so a long part gives a long string.
		return "BatchSingleResponse[" + httpStatusCode + " " + httpStatusInfo + ", " + contentType + ", " + body + "]";
	}
}
