package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Reads Domino person and group documents from the collection dc in pages of at most pageSize,
 * filling the accounts and groups maps. The stop flag is set once no documents remain.
 */
public class LotusDomino extends AbstractIQserviceConnector {
    private DocumentCollection      dc;
    boolean stop;
    private int            pageSize;
    private static ConnectorLogger log;
    private Map<String, Map<String, Object>> accounts;
    private Map<String, Map<String, Object>> groups;

    /**
     * Loads one page of person documents into accounts, keyed by full name. Each page starts again
     * at the first document, which works because every processed document is removed from the
     * collection.
     */
    private void getAccounts() throws ConnectorException {
        try {
            Document doc = this.dc.getFirstDocument();
            Vector items = null;
            Map account = null;
            String fullname = "";
            List fullnameList = new ArrayList();
            if (doc != null) {
                Schema schema = this.getSchema("account");
                AttributeDefinition attrDef = null;
                for (int i = 0; i < this.pageSize; ++i) {
                    if (this.dc.getCount() > 0 && doc != null) {
                        account = new HashMap();
                        items = doc.getItems();
                        if (doc.getFirstItem("FullName") != null) {
                            Item fullNameItem = doc.getFirstItem("FullName");
                            account = this.populateFullName(schema, fullNameItem, account);
                            if (account.get("FullName") != null) {
                                fullname = (String)account.get("FullName");
                            }
                            // FullName is handled by the two populate calls around this line, so
                            // it is taken out of the item list to keep the generic loop below from
                            // processing it again.
                            items.removeElement(fullNameItem);
                            account = this.populateUserName(schema, fullNameItem, account);
                            fullnameList = fullNameItem.getValues();
                        }
                        // The lambda needs an effectively final copy, because fullname is
                        // reassigned for each document.
                        final String displayFullName = fullname;
                        LotusDomino.log.debug(() -> new StringBuilder().append("Populating the account attributes of the user: ").append(displayFullName).toString());
                        for (int j = 0; j < items.size(); ++j) {
                            final Item item = (Item) items.get(j);
                            try {
                                if (!item.getName().equalsIgnoreCase("CheckPassword")) {
                                    account = this.populateAttributeDetails(schema, item, account);
                                }
                                else {
                                    // CheckPassword goes through validateCheckPassword before the
                                    // usual attribute handling.
                                    account = this.validateCheckPassword(schema, item, account);
                                    account = this.populateAttributeDetails(schema, item, account);
                                }
                            }
                            catch (NotesException e) {
                                final String itemName = item.getName();
                                LotusDomino.log.error(() -> new StringBuilder().append("Exception occurred while fetching the details of the attribute ").append(itemName).append(" for user :").append(displayFullName).append(". Skipping this attribute. ").append(e.getMessage()).toString());
                            }
                        }
                        // An account is stored only with a non-empty full name and note ID. A
                        // later document with the same full name replaces the earlier entry.
                        if (!account.isEmpty() && !fullname.equalsIgnoreCase("")) {
                            attrDef = schema.getAttributeDefinition("Groups");
                            // Group membership is resolved only when the schema defines Groups and
                            // the FullName item had values.
                            if (attrDef != null && !fullnameList.isEmpty()) {
                                account = this.populateAccountGroups(account, fullnameList, false);
                            }
                            String noteID = doc.getNoteID();
                            if (noteID != null && !noteID.equalsIgnoreCase("")) {
                                account.put("NOTEID", noteID);
                                this.accounts.put(fullname, account);
                            }
                        }
                        // The next document is fetched before the current one is removed, so the
                        // walk moves on from a document still in the collection. On the last index
                        // of a page it does not advance, and the next page starts again from the
                        // first document.
                        final Document docTemp = doc;
                        if (i < this.pageSize - 1) {
                            doc = this.dc.getNextDocument();
                        }
                        // Processed documents are removed from the collection so the next page starts after them.
                        try {
                            if (docTemp != null) {
                                this.dc.deleteDocument(docTemp);
                            }
                        }
                        catch (NotesException e2) {
                            LotusDomino.log.error(() -> new StringBuilder().append("Exception during dc.deleteDocument - ").append(e2.text).toString());
                        }
                        // An empty collection or no next document ends paging for good.
                        if (this.dc.getCount() == 0 || doc == null) {
                            LotusDomino.log.error(() -> "inside if(dc.getCount() == 0)");
                            this.stop = true;
                            break;
                        }
                    }
                }
            }
            else {
                // An empty collection stops paging at once.
                this.stop = true;
            }
        }
        catch (NotesException n) {
            LotusDomino.log.error(() -> new StringBuilder().append("Notes Exception occurred in getAccounts() method. ").append(n.text).toString());
            final NotesException n2 = n;
            throw new ConnectorException(n2.text);
        }
        catch (Exception ex) {
            LotusDomino.log.error(() -> new StringBuilder().append("Exception occurred occurred in getAccounts() method.").append(ex).toString());
            final Exception ex2 = ex;
            throw new ConnectorException(ex2);
        }
    }

    /**
     * Loads one page of group documents into groups, keyed by ListName, with the same
     * delete-as-you-go paging as getAccounts.
     */
    private void getGroups() throws GeneralException {
        try {
            Document doc = this.dc.getFirstDocument();
            Vector items = null;
            Map group = null;
            String displayName = null;
            if (doc != null) {
                Schema schema = this.getSchema("group");
                AttributeDefinition attrDef = null;
                for (int i = 0; i < this.pageSize; ++i) {
                    if (this.dc.getCount() > 0 && doc != null) {
                        items = doc.getItems();
                        group = new HashMap();
                        // NOTEID is added first, so any group with a note ID is kept even if it
                        // has no other items.
                        if (Util.isNotNullOrEmpty(doc.getNoteID())) {
                            group.put("NOTEID", doc.getNoteID());
                        }
                        for (int j = 0; j < items.size(); ++j) {
                            Item item = (Item) items.get(j);
                            if (item.getName().equalsIgnoreCase("ListName")) {
                                displayName = item.getValueString();
                                group.put(item.getName(), displayName);
                            }
                            else {
                                // Group types 0 to 4 are stored as readable labels. Any other
                                // value leaves GroupType out, and the continue also skips the
                                // schema lookup.
                                if (item.getName().equalsIgnoreCase("GroupType")) {
                                    if (item.getValueString().equalsIgnoreCase("0")) {
                                        group.put(item.getName(), "Multi-purpose");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("1")) {
                                        group.put(item.getName(), "Mail only");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("2")) {
                                        group.put(item.getName(), "Access Control List only");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("3")) {
                                        group.put(item.getName(), "Deny List only");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("4")) {
                                        group.put(item.getName(), "Servers only");
                                    }
                                    continue;
                                }
                                // GroupName is always stored as a single string, whatever the
                                // schema says.
                                if (item.getName().equalsIgnoreCase("GroupName")) {
                                    group.put(item.getName(), item.getValueString());
                                    continue;
                                }
                                attrDef = schema.getAttributeDefinition(item.getName());
                                // Multi-valued schema attributes keep the whole value list. All
                                // other attributes keep one string.
                                if (attrDef != null && attrDef.isMulti()) {
                                    group.put(item.getName(), item.getValues());
                                }
                                else {
                                    group.put(item.getName(), item.getValueString());
                                }
                            }
                        }
                        if (!group.isEmpty()) {
                            this.groups.put(displayName, group);
                        }
                        Document docTemp = doc;
                        if (i < this.pageSize - 1) {
                            doc = this.dc.getNextDocument();
                        }
                        // Processed documents are removed from the collection so the next page starts after them.
                        try {
                            // Documents already marked deleted are not deleted again.
                            if (docTemp != null && !docTemp.isDeleted()) {
                                this.dc.deleteDocument(docTemp);
                            }
                        }
                        catch (NotesException e) {
                            LotusDomino.log.error(() -> new StringBuilder().append("Exception during dc.deleteDocument - ").append(e.text).toString());
                        }
                        if (this.dc.getCount() == 0 || doc == null) {
                            LotusDomino.log.error(() -> "inside if(dc.getCount() == 0)");
                            this.stop = true;
                            break;
                        }
                    }
                }
            }
            else {
                this.stop = true;
            }
        }
        catch (NotesException n) {
            LotusDomino.log.error(() -> new StringBuilder().append("Notes Exception occurred in getGroups() method.").append(n.text).toString());
            final NotesException n2 = n;
            throw new GeneralException(n2.text);
        }
        catch (Exception ex) {
            LotusDomino.log.error(() -> new StringBuilder().append("Exception occurred occurred in getGroups() method.").append(ex).toString());
            final Exception ex2 = ex;
            throw new GeneralException(ex2);
        }
    }
}
