package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.Rule;

@SuppressWarnings("unchecked")
public class LotusDomino extends AbstractIQserviceConnector {

    private String password;
    private String indxDb;
    private Session session;
    private Database database;
    private String formula;
    private DocumentCollection dc;
    private String userFullName;
    private Vector<String> vectorFullName;
    private static ConnectorLogger log;

    private void IncludeRules(String Operation, Map<String, Object> Data) throws Exception {
        if(getAttributes().containsKey("nativeRules")) {
            String strPreScriptType = "rule_type_before_" + Operation;
            String strPostScriptType = "rule_type_after_" + Operation;

            ArrayList ruleNames = (ArrayList)getAttributes().get("nativeRules");
            for (Object strRuleName : ruleNames) {
                Rule ruleObj = (Rule) getConnectorServices().getObject(Rule.class, (String) strRuleName);
                if (ruleObj != null) {
                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
                    final String ruleToXml = rule.toXml();
                    log.debug(() -> "Rule: " + ruleToXml);

                    Rule.Type ruleType = rule.getType();
                    String password = (String) rule.getAttributeValue("password");
                    if (password != null) {
                        rule.setAttribute("password", RPCService.encode(getConnectorServices().decrypt(password)));
                    }

                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    }
                    else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    private static String escapeFormulaString(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void removeConnection(String group) throws ConnectorException {

        try {
            Document docGroup = null;
            if (indxDb.equalsIgnoreCase("N")) {
                log.debug(() -> "Before search");
                dc = database.search("ListName = \"" + escapeFormulaString(group) + "\"");
                log.debug(() -> "After search");
            }
            else if (indxDb.equalsIgnoreCase("Y")) {
                formula = "[ListName] = " + group;
                log.debug(() -> "Before getFTSearch");
                dc = getFTSearch();
                log.debug(() -> "After getFTSearch");
            }

            docGroup = dc.getFirstDocument();
            Vector items = null;
            Vector members = null;
            if (docGroup != null) {
                items = docGroup.getItems();

                for (int j = 0; j < items.size(); j++) {
                    Item item = (Item) items.get(j);
                    if (item.getName().equalsIgnoreCase("Members")) {
                        members = item.getValues();
                        break;
                    }
                }
                session.createName(userFullName);
                members.removeAll(vectorFullName);
                docGroup.replaceItemValue("Members", members);
                if (docGroup.save()) {
                    log.debug(() -> "Remove Connection successful");
                }
                else {
                    log.error(() -> "Failed to save document");
                    throw new ConnectorException("Remove Connection failed.  Document could not be saved.");
                }
            }
        }
        catch (NotesException e) {
            log.error(() -> "Notes Exception occurred while removing connection " + e.text);
            throw new ConnectorException(e.text);
        }
        catch (Exception e) {
            log.error(() -> "Exception occurred while removing connection " + e);
            throw new ConnectorException(e);
        }
    }
}
