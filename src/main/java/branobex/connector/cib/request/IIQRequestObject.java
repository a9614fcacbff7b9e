/*
 * Holds one request's details: the no-argument constructor sets every inherited request field to
 * null, false or zero, while the servlet constructor fills them from the request, response and
 * path through buildRequestInfo.
 */
package branobex.connector.cib.request;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IIQRequestObject extends AbstractRequestObject {
    public IIQRequestObject() {
        this._resource = null;
        this._targetSystem = null;
        this._subResource = null;
        this._resourceID = null;
        this._queryParam = null;
        this._isTargetedRequest = false;
        this._options = null;
        this._filter = null;
        this._blockSize = 0;
        this._pageNo = 0;
    }

    /**
     * The path argument is a list of segments, passed to buildRequestInfo along with the request
     * and response.
     */
    public IIQRequestObject(HttpServletRequest req, HttpServletResponse res, List<String> path) {
        this.buildRequestInfo(req, res, path);
    }
}
