package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Fields keep the state of the most recent lookup, and getObject overwrites them on every call.
 */
public class LotusDomino extends AbstractIQserviceConnector {

    private String indxDb;
    private Session session;
    private Database database;
    private String formula;
    private DocumentCollection dc;
    private String userFullName;
    private Vector<String> vectorFullName;
    private static ConnectorLogger log;

    @SuppressWarnings("unchecked")
    @Override
    public ResourceObject getObject(final String objectType, final String identity, final Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        // True only when this call opened the session itself, so the finally block recycles only a
        // session it created.
        boolean flag = false;
        try {
            if (this.session == null || !this.session.isValid()) {
                log.debug(() -> {
                    return "Before init";
                });
                init();
                flag = true;
            }

            Schema schema = getSchema(objectType);
            AttributeDefinition groupAttrDef = null;

            if (objectType.equalsIgnoreCase("account")) {
                log.debug(() -> {
                    return "Identity attribute - " + identity;
                });
                // The identity is first tried as a note ID; if that yields no document or no
                // attributes, it is looked up again by name.
                final Document doc = this.database.getDocumentByID(identity);
                if (doc != null) {
                    log.debug(() -> {
                        return "After doc != null";
                    });
                    Vector<?> itemsVector = null;
                    Map<String, Object> account = new HashMap<>();
                    itemsVector = doc.getItems();
                    for (int i = 0; i < itemsVector.size(); i++) {
                        final Item item = (Item) itemsVector.get(i);
                        // A NotesException on one item skips only that attribute, and the rest of
                        // the document is still read.
                        try {
                            if (item.getName().equalsIgnoreCase("FullName")) {
                                Name fullName = null;
                                // The stored name is kept in abbreviated form, e.g. "CN=User
                                // One/O=Org" becomes "User One/Org".
                                fullName = this.session.createName(item.getValueString());
                                this.userFullName = null;
                                this.userFullName = fullName.getAbbreviated();
                                account.put(item.getName(), this.userFullName);
                                account = populateUserName(schema, item, account);

                                this.vectorFullName = new Vector<>();
                                // Holds every FullName value of this document and is reused below
                                // for the disabled check and group membership.
                                this.vectorFullName = doc.getItemValue("FullName");
                                for (int n = 0; n < this.vectorFullName.size(); n++) {
                                    final int disabled = checkIfDisabled(this.vectorFullName.get(n));
                                    // One disabled FullName value is enough to flag the account,
                                    // so the loop stops at the first match.
                                    if (disabled > 0) {
                                        account.put("IIQDisabled", true);
                                        log.debug(() -> {
                                            return "User is disabled";
                                        });
                                        break;
                                    }
                                }
                            } else if (!item.getName().equalsIgnoreCase("CheckPassword")) {
                                account = populateAttributeDetails(schema, item, account);
                            } else {
                                // CheckPassword is validated first and then mapped like any other
                                // attribute.
                                account = validateCheckPassword(schema, item, account);
                                account = populateAttributeDetails(schema, item, account);
                            }
                        } catch (final NotesException e) {
                            final String itemName = item.getName();
                            log.error(() -> {
                                return new StringBuilder().append("Exception occurred while fetching the details of the attribute ")
                                        .append(itemName).append(". Skipping this attribute. ").append(e.getMessage())
                                        .toString();
                            });
                            continue;
                        }
                    }

                    groupAttrDef = schema.getAttributeDefinition("Groups");
                    // Groups are resolved only when the schema defines a Groups attribute and the
                    // document has at least one FullName value.
                    if (groupAttrDef != null && !this.vectorFullName.isEmpty()) {
                        account = populateAccountGroups(account, this.vectorFullName, false);
                    }

                    if (account.size() > 0) {
                        account.put("NOTEID", doc.getNoteID());
                        final ResourceObject ro = defaultTransformObject(schema, account);
                        ro.setUuid(doc.getNoteID());
                        return ro;
                    }
                }
                // No attributes found by note id: fall back to a lookup by the abbreviated name
                final Name fname = this.session.createName(identity);
                return getObjectFullName(objectType, fname.getAbbreviated(), options);

            } else if (objectType.equalsIgnoreCase("group")) {
                // "N" runs a formula search on the database and "Y" runs the full-text path; no
                // other value starts a new search.
                if (this.indxDb.equalsIgnoreCase("N")) {
                    log.debug(() -> {
                        return "Before search";
                    });
                    // Escape the identity so it stays inside the formula's string literal
                    final String quotedIdentity = String.valueOf(identity).replace("\\", "\\\\").replace("\"", "\\\"");
                    this.dc = this.database.search("ListName = \"" + quotedIdentity + "\"");
                    log.debug(() -> {
                        return "After search";
                    });
                } else if (this.indxDb.equalsIgnoreCase("Y")) {
                    // Quote the identity as a phrase so it stays a single term of the full-text query
                    final String phraseIdentity = String.valueOf(identity).replace("\"", " ");
                    // Double quotes become spaces, so Sales "East" is searched as Sales  East .
                    this.formula = "[ListName] = \"" + phraseIdentity + "\"";
                    log.debug(() -> {
                        return "Before getFTSearch";
                    });
                    // getFTSearch takes no arguments, so this.formula has to be assigned before
                    // the call.
                    this.dc = getFTSearch();
                    log.debug(() -> {
                        return "After getFTSearch";
                    });
                }

                final Document doc = this.dc.getFirstDocument();
                Vector<?> itemsVector = null;
                final Map<String, Object> account = new HashMap<>();

                if (doc != null) {
                    itemsVector = doc.getItems();
                    account.put("NOTEID", doc.getNoteID());
                    for (int i = 0; i < itemsVector.size(); i++) {
                        final Item item = (Item) itemsVector.get(i);
                        // Only codes 0 to 4 are mapped to labels; any other GroupType value leaves
                        // the attribute out.
                        if (item.getName().equalsIgnoreCase("GroupType")) {
                            if (item.getValueString().equalsIgnoreCase("0")) {
                                account.put(item.getName(), "Multi-purpose");
                            }
                            if (item.getValueString().equalsIgnoreCase("1")) {
                                account.put(item.getName(), "Mail only");
                            }
                            if (item.getValueString().equalsIgnoreCase("2")) {
                                account.put(item.getName(), "Access Control List only");
                            }
                            if (item.getValueString().equalsIgnoreCase("3")) {
                                account.put(item.getName(), "Deny List only");
                            }
                            if (item.getValueString().equalsIgnoreCase("4")) {
                                account.put(item.getName(), "Servers only");
                            }
                        } else if (item.getName().equalsIgnoreCase("GroupName")) {
                            account.put(item.getName(), item.getValueString());
                        } else if (item.getName().equalsIgnoreCase("ListName")) {
                            account.put(item.getName(), item.getValueString());
                        } else {
                            groupAttrDef = schema.getAttributeDefinition(item.getName());
                            // Multi-valued schema attributes keep every value, and all other items
                            // are reduced to one string.
                            if (groupAttrDef != null && groupAttrDef.isMulti()) {
                                account.put(item.getName(), item.getValues());
                            } else {
                                account.put(item.getName(), item.getValueString());
                            }
                        }
                    }
                    if (account.size() > 0) {
                        account.put("NOTEID", doc.getNoteID());
                        final ResourceObject ro = defaultTransformObject(schema, account);
                        ro.setUuid(doc.getNoteID());
                        return ro;
                    }
                }
                throw new ObjectNotFoundException();
            }
        } catch (final NotesException e) {
            log.error(() -> {
                return new StringBuilder().append("Notes Exception occurred.").append(e.text).toString();
            });
            // For error id 4323, the lookup is repeated as an account search by the raw identity
            // with no options, instead of failing.
            if (e.id == 4323) {
                log.debug(() -> {
                    return new StringBuilder().append("Can be a forgot Password operation").append(e).toString();
                });
                return getObjectFullName("account", identity, null);
            }
            throw new ConnectorException(e.text);
        } catch (final ObjectNotFoundException e) {
            final String message = e.getMessage();
            log.error(() -> {
                return new StringBuilder().append("Notes Exception occurred for object not found").append(message)
                        .toString();
            });
            throw new ObjectNotFoundException(e);

        } catch (final Exception e) {
            log.error(() -> {
                return new StringBuilder().append("Exception occurred.").append(e).toString();
            });
            throw new ConnectorException(e);
        } finally {
            // Errors while recycling are only logged, so they never replace the result or the
            // exception of the lookup.
            try {
                if (flag == true && this.session != null) {
                    this.session.recycle();
                    log.debug(() -> {
                        return "Session closed successfully";
                    });
                }
            } catch (final NotesException es) {
                log.error(() -> {
                    return new StringBuilder().append("Notes Exception occurred while closing session ").append(es.text)
                            .toString();
                });
            } catch (final Exception es) {
                log.error(() -> {
                    return new StringBuilder().append("Exception occurred while closing session ").append(es).toString();
                });
            }
        }
        // Reached only for object types other than account and group.
        return null;
    }

}
