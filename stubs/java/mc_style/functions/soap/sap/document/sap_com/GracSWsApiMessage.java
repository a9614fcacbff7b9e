// Stand-in for the generated SAP GRC web-service client (no registry serves it): the return message of a
// GRC service (message number, type and statement).
package mc_style.functions.soap.sap.document.sap_com;

import functions.rfc.sap.document.sap_com.Char3;
import functions.rfc.sap.document.sap_com.Char7;

public class GracSWsApiMessage {

    private final Char3 localMsgNo;
    private final Char7 localMsgType;
    private final functions.rfc.sap.document.sap_com.String localMsgStatement;

    GracSWsApiMessage(String msgNo, String msgType, String msgStatement) {
        localMsgNo = msgNo == null ? null : new Char3();
        if (msgNo != null)
            localMsgNo.setChar3(msgNo);
        localMsgType = msgType == null ? null : new Char7();
        if (msgType != null)
            localMsgType.setChar7(msgType);
        localMsgStatement = msgStatement == null ? null : new functions.rfc.sap.document.sap_com.String();
        if (msgStatement != null)
            localMsgStatement.setString(msgStatement);
    }

    public Char3 getMsgNo() {
        return localMsgNo;
    }

    public Char7 getMsgType() {
        return localMsgType;
    }

    public functions.rfc.sap.document.sap_com.String getMsgStatement() {
        return localMsgStatement;
    }
}
