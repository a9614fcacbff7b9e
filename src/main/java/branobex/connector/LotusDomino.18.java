package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Name;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;

/**
 * Provisioning connector for Lotus Domino. Requests go either to IQService over RPC or straight to
 * the Domino database through the session fields.
 */
public class LotusDomino extends AbstractIQserviceConnector {
    private String serverName;
    private String indxDb;
    private Session session;
    private Database database;
    private String formula;
    private DocumentCollection dc;
    private List<String> createAttributes;
    private String userFullName;
    private static ConnectorLogger log;

    /**
     * Applies a provisioning request to an existing account or group. Account requests can rename,
     * recertify or move a user through the Domino administration process, or write item values on
     * the user's document. Group requests write item values on the group's document.
     */
    private void modify(ProvisioningPlan.AbstractRequest object) throws Exception {
        ProvisioningResult provResult = new ProvisioningResult();
        Document doc;
        if (object.isAccountRequest()) {
            List attrReq = object.getAttributeRequests();
            // An "Operation" attribute sends the whole request to IQService over RPC. Otherwise
            // the Domino session is used directly, driven by AC_Operation or plain attribute
            // changes.
            ProvisioningPlan.AttributeRequest attrRequestOp = object.getAttributeRequest("Operation");
            RpcResponse response;
            
            if(attrRequestOp != null) {
			    log.debug(()->"if(attrRequestOp != null)");

                Map dataMap = new HashMap();
                // Native identity and the encoded ID file password are set on the object returned
                // by deepCopy; the caller's request keeps its own identity and values.
                ProvisioningPlan.AbstractRequest account = (ProvisioningPlan.AbstractRequest) getConnectorServices().deepCopy((Object) object);
                account.setNativeIdentity(userFullName);
                List attrRequests = account.getAttributeRequests();
                if (attrRequests != null && attrRequests.size() > 0) {
                    ListIterator iterator = attrRequests.listIterator();
                    while (iterator.hasNext()) {
                        ProvisioningPlan.AttributeRequest attrReqs = (ProvisioningPlan.AttributeRequest) iterator.next();
                        // The ID file password is encoded with RPCService.encode before it is put
                        // into the RPC payload.
                        if (attrReqs.getName().equalsIgnoreCase("IDFilePassword")) {
                            log.debug(()->"Encrypting ID file password");
                            String encodedValue = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue((Object)encodedValue);
                        }
                    }
                }
                dataMap.put("Request", account);
                // Copying into a new HashMap lets the password be encoded for the RPC payload
                // without changing the connector's own attribute map.
                Map application = new HashMap(this.getAttributes());
                if (application.get("password") != null) {
                    String encodedValue = RPCService.encode(application.get("password").toString());
                    application.put("password", (Object)encodedValue);
                }
                dataMap.put("Application", application);
                log.debug(()-> "Before getService();");

                RPCService service = getService();
                log.debug(()-> "After getService();");

                RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", dataMap);
                log.debug(()-> "Before service.execute(request);");

                response = service.execute(request);
                log.debug(()-> "After service.execute(request);");

                processResponse(response);
                // The empty ProvisioningResult is attached only if processResponse returns without
                // throwing.
                object.setResult(provResult);
            } else if (attrReq != null) {
                log.debug(()-> "Modify account");
                ProvisioningPlan.AttributeRequest att = object.getAttributeRequest("AC_Operation");
                if (att != null) {
                    // Operation names must match exactly, including case. An AC_Operation value
                    // that matches none of the three names does nothing.
                    if (att.getValue().equals("Rename User")) {
    					log.debug(()-> "Inside Rename User");

                        // Name parts that are not supplied are passed to renameNotesUser as "*".
                        // altCommonName has no matching request attribute, so it is always "*".
                        String certifierFile = "";
                        String certifierPass = "";
                        String firstName = "*";
                        String lastName = "*";
                        String middleInitial = "*";
                        String orgUnit = "*";
                        String altCommonName = "*";
                        String altOrgUnit = "*";
                        String altLanguage = "*";
                        boolean renameWindowsUser = false;
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath")) {
                                certifierFile = (String) attrRequest.getValue();
                                String displaycertifierFile = certifierFile;
                                log.debug(()-> new StringBuilder().append("certifierFile - ").append(displaycertifierFile).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierPassword")) {
                                certifierPass = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_lastName")) {
                                lastName = (String) attrRequest.getValue();
                                String displaylastName = lastName;
                                log.debug(()-> new StringBuilder().append("lastName - ").append(displaylastName).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_middleInitial")) {
                                middleInitial = (String) attrRequest.getValue();
                                String displaymiddleInitial = middleInitial;
            					log.debug(()-> new StringBuilder().append("middleInitial - ").append(displaymiddleInitial).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_firstName")) {
                                firstName = (String) attrRequest.getValue();
                                String displayfirstName = firstName;
            					log.debug(()-> new StringBuilder().append("firstName - ").append(displayfirstName).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_orgUnit")) {
                                orgUnit = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_altOrgUnit")) {
                                altOrgUnit = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_altLanguage")) {
                                altLanguage = (String) attrRequest.getValue();
                            }
                            // When an attribute name appears more than once, the last value wins,
                            // as it does for every field read in these loops.
                            if (!attrRequest.getName().equalsIgnoreCase("AC_renameWindowsUser")) continue;
                            renameWindowsUser = Boolean.parseBoolean((String) attrRequest.getValue());
                        }
                        // The check runs before any AdministrationProcess is created, so no admin
                        // request is made without both certifier values.
                        if (certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase("")) {
        					log.debug(()-> "Certifier ID File or Password not specified");

                            throw new Exception("Certifier ID File or Password not specified");
                        }
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        log.debug(()-> "AdministrationProcess created successfully");

                        adminProcess.setCertifierFile(certifierFile);
                        adminProcess.setCertifierPassword(certifierPass);
                        String result = adminProcess.renameNotesUser(userFullName, lastName, firstName, middleInitial, orgUnit, altCommonName, altOrgUnit, altLanguage, renameWindowsUser);
                        // A result of "0" is neither logged nor raised, and the method returns
                        // either way.
                        if (!result.equalsIgnoreCase("0")) {
        					log.info(()-> "User renamed successfully");
                        }
                        return;
                    }
                    if (att.getValue().equals("Recertify User")) {
                    	log.debug(()-> "Inside Recertify User");

                        String certifierFile = "";
                        String certifierPass = "";
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath")) {
                                certifierFile = (String) attrRequest.getValue();
                                String displaycertifierFile = certifierFile;
                				log.debug(()-> new StringBuilder().append("certifierFile - ").append(displaycertifierFile).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierPassword")) {
                                certifierPass = (String) attrRequest.getValue();
                            }
                        }
                        if (certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase("")) {
            				log.debug(()-> "Certifier ID File or Password not specified");

                            throw new Exception("Certifier ID File or Password not specified");
                        }
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        log.debug(()-> "AdministrationProcess created successfully");

                        adminProcess.setCertifierFile(certifierFile);
                        adminProcess.setCertifierPassword(certifierPass);
                        String result = adminProcess.recertifyUser(userFullName);
                        if (!result.equalsIgnoreCase("0")) {
            				log.info(()-> "User recertified successfully");
                        }
                        return;
                    }
                    if (att.getValue().equals("Move User")) {
            			log.debug(()-> "Inside Move User");

                        String currentCertifierFile = "";
                        String currentCertifierPassword = "";
                        String targetCertifierName = "";
                        String targetCertifierFilePath = "";
                        String targetCertifierPassword = "";
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrRequest.getName().equalsIgnoreCase("AC_currentCertifierFilePath")) {
                                currentCertifierFile = (String) attrRequest.getValue();
                                String displaycurrentCertifierFile = currentCertifierFile;
                				log.debug(()-> new StringBuilder().append("curentCertifierFile - ").append(displaycurrentCertifierFile).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_currentCertifierPassword")) {
                                currentCertifierPassword = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_targetCertifierName")) {
                                targetCertifierName = (String) attrRequest.getValue();
                                String displaytargetCertifierName = targetCertifierName;
                				log.debug(()-> new StringBuilder().append("targetCertifierName - ").append(displaytargetCertifierName).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_targetCertifierFilePath")) {
                                targetCertifierFilePath = (String) attrRequest.getValue();
                                String displaytargetCertifierFilePath = targetCertifierFilePath;
                				log.debug(()-> new StringBuilder().append("targetCertifierFilePath - ").append(displaytargetCertifierFilePath).toString());

                            }
                            if (!attrRequest.getName().equalsIgnoreCase("AC_targetCertifierPassword")) continue;
                            targetCertifierPassword = (String) attrRequest.getValue();
                        }
                        if (currentCertifierFile.equalsIgnoreCase("") || currentCertifierPassword.equalsIgnoreCase("") || targetCertifierFilePath.equalsIgnoreCase("") || targetCertifierName.equalsIgnoreCase("") || targetCertifierPassword.equalsIgnoreCase("")) {
                			log.error(()-> "Please specify Current/Target Certifier Path and Password and name of the Target Certifier");

                            throw new Exception("Please specify Current/Target Certifier Path and Password and name of the Target Certifier");
                        }
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        log.debug(()-> "AdministrationProcess created successfully");

                        adminProcess.setCertifierFile(currentCertifierFile);
                        adminProcess.setCertifierPassword(currentCertifierPassword);
                        // The certifier ID file set above is used rather than a server-based
                        // certificate authority.
                        adminProcess.setUseCertificateAuthority(false);
                        // A move takes two steps: the request is signed with the current
                        // certifier, and its note ID is then completed with the target certifier.
                        // The certifier must be switched before the complete call.
                        String noteID = adminProcess.moveUserInHierarchyRequest(userFullName, targetCertifierName);
                        // A note ID of "0" is treated as a failed request, so no completion is
                        // attempted and the method throws.
                        if (!noteID.equalsIgnoreCase("0")) {
                            adminProcess.setCertifierFile(targetCertifierFilePath);
                            adminProcess.setCertifierPassword(targetCertifierPassword);
                            adminProcess.moveUserInHierarchyComplete(noteID);
            				log.debug(()-> "Move User in Hierarchy complete");

                        } else {
                			log.debug(()-> "Move User in Hierarchy failed - Invalid NoteID");

                            throw new Exception("Move User in Hierarchy failed - Invalid NoteID");
                        }
                        return;
                    }
                } else {
                    if (indxDb.equalsIgnoreCase("N")) {
                    	log.debug(()-> "Before search");
                        // The formula search compares FullName with the canonical form of the
                        // name. The full-text path below uses userFullName as given.
                        Name name = session.createName(userFullName);
                        // Escape backslashes and quotes so the name stays inside the formula string literal
                        dc = database.search("FullName = \"" + String.valueOf(name.getCanonical()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            			log.debug(()-> "After search");
                    } else if (indxDb.equalsIgnoreCase("Y")) {
                    	// Escape backslashes and quotes so the name stays inside the quoted search phrase
                    	this.formula = "[FullName] = \"" + String.valueOf(userFullName).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            			log.debug(()-> "Before getFTSearch");

                        dc = this.getFTSearch();
            			log.debug(()-> "After getFTSearch");

                    }
                    // Only the first matching document is changed. If nothing matches, the request
                    // completes with no change.
                    doc = dc.getFirstDocument();
                    if (doc != null) {
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            String name = attrRequest.getName();
                            if (name == null) continue;
                            // On a Create, attributes listed in createAttributes are skipped, and
                            // so are Groups.
                            if (object.getOp().equals((Object) ProvisioningPlan.ObjectOperation.Create) && this.createAttributes.contains(name)) continue;
                            if ("Groups".equalsIgnoreCase(name)) continue;
                            // The UserName attribute is stored in the FullName item.
                            if ("UserName".equalsIgnoreCase(name)) {
                                name = "FullName";
                            }
                            String op = attrRequest.getOp().toString();
                            Object value = attrRequest.getValue();
                            Vector items = doc.getItemValue(name);
                            // For a String value, Add appends to the item's current values and Set
                            // replaces them. Other ops leave a String value unwritten.
                            if (value instanceof String) {
                                if (op.equalsIgnoreCase("Add")) {
                                    items.add(value);
                                    doc.replaceItemValue(name, items);
                                } else if (op.equalsIgnoreCase("Set")) {
                                    doc.replaceItemValue(name, value);
                                }
                            }
                            if (value instanceof List) {
                                List listValue = (List) value;
                                Vector vectorValue = new Vector(listValue);
                                // Add puts the new values before the existing ones. For example,
                                // existing [a, b] plus Add [c] gives [c, a, b]. Any other op
                                // writes the list as the whole item.
                                if (op.equalsIgnoreCase("Add")) {
                                    vectorValue.addAll(items);
                                }
                                doc.replaceItemValue(name, vectorValue);
                            }
                            // A null value clears the item to an empty string whatever the op.
                            if (value == null) {
                                doc.replaceItemValue(name, "");
                            }
                            // The document is saved after each attribute. The first failed save
                            // throws, and items saved before it stay saved.
                            if (doc.save()) continue;
                        	log.error(()-> "Failed to save document after updation");

                            throw new ConnectorException("Failed to save document after updation");
                        }
                    }
                }
            }
        } else if (object.isGroupRequest()) {
            List attrReq = object.getAttributeRequests();
            if (attrReq != null) {
            	log.debug(()-> "Modify group");
                if (indxDb.equalsIgnoreCase("N")) {
                	log.debug(()-> "Before search");
                    // Escape backslashes and quotes so the group name stays inside the formula string literal
                    dc = database.search("ListName = \"" + String.valueOf(object.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            		log.debug(()-> "After search");
                } else if (indxDb.equalsIgnoreCase("Y")) {
                	// Escape backslashes and quotes so the group name stays inside the quoted search phrase
                	this.formula = "[ListName] = \"" + String.valueOf(object.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            		log.debug(()-> "Before getFTSearch");

                    dc = this.getFTSearch();
            		log.debug(()-> "After getFTSearch");
                }
                // Only the first document whose ListName matches is updated.
                doc = dc.getFirstDocument();
                if (doc != null) {
                    Iterator iterator = attrReq.iterator();
                    while (iterator.hasNext()) {
                        ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                        if (object.getOp().equals((Object) ProvisioningPlan.ObjectOperation.Create) && this.createAttributes.contains(attrRequest.getName())) continue;
                        // GroupType labels are matched without regard to case and mapped to codes,
                        // so "Mail only" becomes "1". A value outside the five labels is written
                        // unchanged.
                        if (attrRequest.getName().equalsIgnoreCase("GroupType")) {
                            String value = (String) attrRequest.getValue();
                            if (value.equalsIgnoreCase("Multi-purpose")) {
                                value = "0";
                            }
                            if (value.equalsIgnoreCase("Mail only")) {
                                value = "1";
                            }
                            if (value.equalsIgnoreCase("Access Control List only")) {
                                value = "2";
                            }
                            if (value.equalsIgnoreCase("Deny List only")) {
                                value = "3";
                            }
                            if (value.equalsIgnoreCase("Servers only")) {
                                value = "4";
                            }
                            doc.replaceItemValue(attrRequest.getName(), (Object)value);
                            if (!doc.save()) {
        					log.debug(()-> "Failed to save document after updation");

                            throw new ConnectorException("Failed to save document after updation");
                            }
                        } else {
                            doc.replaceItemValue(attrRequest.getName(), attrRequest.getValue());
                        }
                        if (doc.save()) continue;
                    	log.error(()-> "Failed to save document after updation");

                        throw new ConnectorException("Failed to save document after updation");
                    }
                }
            }
        }
    }

}
