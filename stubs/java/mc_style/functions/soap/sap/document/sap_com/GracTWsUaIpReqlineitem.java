// Stand-in for the generated SAP GRC web-service client (no registry serves it): a table of GracSWsUaIpReqlineitem items.
package mc_style.functions.soap.sap.document.sap_com;

public class GracTWsUaIpReqlineitem extends GracTable<GracSWsUaIpReqlineitem> {
}
