package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;

public class LotusDomino extends AbstractIQserviceConnector {

    /**
     * Server on which administration processes are created for deletes and deny group changes.
     */
    private String serverName;

    /**
     * "Y" or "N" flag that chooses full text or formula search in disable.
     */
    private String indxDb;

    private Session session;

    private Database database;

    /**
     * Seconds to wait before retrying a full text search on a busy index; 0 turns the retry off.
     */
    private int indxInterval;

    /**
     * Full text query read by getFTSearch; disable sets it before each call.
     */
    private String formula;

    /**
     * Result of the last deny group search, which disable both fills and iterates.
     */
    private DocumentCollection dc;

    /**
     * Name of the user who is deleted or added to a deny group.
     */
    private String userFullName;

    private static ConnectorLogger log;

    /**
     * Each static part identifies one traced site; makeJP pairs it with the runtime target and
     * arguments.
     */
    private static JoinPoint.StaticPart tjpDisableBeforeSearchLog;

    private static JoinPoint.StaticPart tjpDisableAfterSearchLog;

    private static JoinPoint.StaticPart tjpDisableBeforeFtLog;

    private static JoinPoint.StaticPart tjpDisableAfterFtLog;

    private static JoinPoint.StaticPart tjpDeleteInitLog;

    private static JoinPoint.StaticPart tjpDeleteAdpLog;

    private static JoinPoint.StaticPart tjpDeleteAccountLog;

    private static JoinPoint.StaticPart tjpDeleteGroupLog;

    private static JoinPoint.StaticPart tjpDeleteNotesErrorLog;

    private static JoinPoint.StaticPart tjpDeleteErrorLog;

    private static JoinPoint.StaticPart tjpDenyGroupCountLog;

    private static JoinPoint.StaticPart tjpDenyGroupFullLog;

    private static JoinPoint.StaticPart tjpAdminProcessLog;

    private static JoinPoint.StaticPart tjpAddedToDenyGroupLog;

    private static JoinPoint.StaticPart tjpAddDenyGroupErrorLog;

    private static JoinPoint.StaticPart tjpDenyFullErrorLog;

    private static JoinPoint.StaticPart tjpDisableNotesErrorLog;

    private static JoinPoint.StaticPart tjpDisableErrorLog;

    private static JoinPoint.StaticPart tjpGetSupportedFeatures;

    private static JoinPoint.StaticPart tjpGetFTSearch;

    private static JoinPoint.StaticPart tjpDelete;

    private static JoinPoint.StaticPart tjpDisable;

    public List<Application.Feature> getSupportedFeatures(String type) {
        // Each traced method builds a join point and reports entry and exit. On any throwable it
        // reports the throwable and rethrows it unchanged.
        final JoinPoint point = Factory.makeJP(tjpGetSupportedFeatures, this, this, type);
        try {
            localTracingAspect().traceMethodEntry(point);
            // Every feature is reported whatever the type. Arrays.asList gives a fixed-size list,
            // so callers cannot add or remove entries.
            final List<Application.Feature> t = Arrays.asList(Application.Feature.values());
            localTracingAspect().traceMethodExit(point, t);
            return t;
        }
        catch (Throwable t2) {
            localTracingAspect().traceMethodThrow(point, t2);
            throw t2;
        }
    }

    /**
     * Runs the full text query in this.formula against database, retrying once if the index is
     * busy.
     */
    DocumentCollection getFTSearch() throws Exception {
        final JoinPoint point = Factory.makeJP(tjpGetFTSearch, this, this);
        try {
            localTracingAspect().traceMethodEntry(point);
            DocumentCollection dcTemp = null;
            try {
                // The query comes from this.formula, which the caller sets first.
                dcTemp = database.FTSearch(this.formula);
            }
            catch (Exception e) {
                // retry once after a pause while the full text index is busy
                if (e.toString().contains("The full text index for this database is in use") && this.indxInterval > 0) {
                    // indxInterval is in seconds, so a value of 5 waits 5000 ms before the single
                    // retry. A zero or negative interval skips the retry.
                    Thread.sleep(this.indxInterval * 1000);
                    dcTemp = database.FTSearch(this.formula);
                }
            }
            // Holds the retry's result when the first attempt hit a busy index.
            final DocumentCollection dc = dcTemp;
            localTracingAspect().traceMethodExit(point, dc);
            return dc;
        }
        catch (Throwable t) {
            localTracingAspect().traceMethodThrow(point, t);
            throw t;
        }
    }

    /**
     * Deletes the user or group named by the request through a Domino administration process.
     * Notes failures become ConnectorException carrying the Notes text.
     */
    private void delete(final ProvisioningPlan.AbstractRequest object) throws ConnectorException {
        final JoinPoint point = Factory.makeJP(tjpDelete, this, this, object);
        try {
            localTracingAspect().traceMethodEntry(point);
            try {
                // The message is supplied as a lambda, and each lambda is traced as its own join
                // point, separate from the enclosing method's.
                LotusDomino.log.debug(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteInitLog, null, null);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        String t = "After init";
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                // One administration process per call, created before the request type is checked.
                final AdministrationProcess adp = this.session.createAdministrationProcess(this.serverName);
                LotusDomino.log.debug(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteAdpLog, null, null);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        String t = "AdministrationProcess created successfully";
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                // A request that is neither an account nor a group request ends without any change
                // and without an error.
                if (object.isAccountRequest()) {
                    // The account is always identified by userFullName, not by the request's
                    // native identity.
                    adp.deleteUser(this.userFullName, true, 2, "");
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDeleteAccountLog, this, this);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            final String t = "Account " + this.userFullName + " deleted successfully";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
                else if (object.isGroupRequest()) {
                    // Unlike accounts, groups are addressed by the request's native identity.
                    adp.deleteGroup(object.getNativeIdentity(), true);
                    LotusDomino.log.info(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDeleteGroupLog, null, null, object);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            final String t = "Group " + object.getNativeIdentity() + " deleted successfully";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
            }
            catch (NotesException e) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteNotesErrorLog, null, null, e);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Notes Exception occurred while deleting Account " + e.text;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e.text);
            }
            catch (Exception e2) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteErrorLog, null, null, e2);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Exception occurred while deleting Account " + e2;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e2);
            }
            localTracingAspect().traceMethodExit(point, null);
        }
        catch (Throwable t) {
            localTracingAspect().traceMethodThrow(point, t);
            throw t;
        }
    }

    /**
     * Disables by adding userFullName to the first deny group with room. The account argument is
     * used only for tracing. Fails with ConnectorException when no group accepts the user.
     */
    private void disable(final ProvisioningPlan.AccountRequest account) throws ConnectorException {
        final JoinPoint point = Factory.makeJP(tjpDisable, this, this, account);
        try {
            localTracingAspect().traceMethodEntry(point);
            try {
                // Only "N" and "Y", in any case, choose a search. "N" runs a formula search over
                // the database and "Y" a full text search through getFTSearch.
                if (this.indxDb.equalsIgnoreCase("N")) {
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableBeforeSearchLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "Before search";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                    // This branch uses a selection formula, so the value is quoted; the full text
                    // branch uses bracketed field syntax instead.
                    this.dc = this.database.search("GroupType = \"3\"");
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableAfterSearchLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "After search";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
                else if (this.indxDb.equalsIgnoreCase("Y")) {
                    // getFTSearch reads this.formula, so the query has to be assigned before that
                    // call.
                    this.formula = "[GroupType] = 3";
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableBeforeFtLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "Before getFTSearch";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                    this.dc = this.getFTSearch();
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableAfterFtLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "After getFTSearch";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
                // From here on dc must hold the result of one of the searches above.
                final int numberOfDenyGroups = this.dc.getCount();
                LotusDomino.log.debug(() -> {
                    // The count is boxed because join point arguments are objects.
                    JoinPoint tjp = Factory.makeJP(tjpDenyGroupCountLog, (Object)null, (Object)null, (Object)Conversions.intObject(numberOfDenyGroups));
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        String t = "Number of deny groups found - " + numberOfDenyGroups;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                Document doc = this.dc.getFirstDocument();
                Item denyGroup = null;
                boolean isDenyGroupFull = true;
                // Walks the collection in order and stops at the first deny group that accepts the
                // user. A document with no ListName item, or one over the size limit, leaves
                // isDenyGroupFull true and moves on. An empty collection reaches the failure check
                // at once.
                while (true) {
                    if (doc != null) {
                        if (doc.getFirstItem("ListName") != null) {
                            denyGroup = doc.getFirstItem("ListName");
                            final String denyGroupName = denyGroup.getValueString();
                            // a deny group document near the 32K limit cannot take more members
                            if (doc.getSize() > 32738) {
                                LotusDomino.log.debug(() -> {
                                    JoinPoint tjp = Factory.makeJP(tjpDenyGroupFullLog, null, null, denyGroupName);
                                    try {
                                        localTracingAspect().traceMethodEntry(tjp);
                                        String t = "The deny group " + denyGroupName + " is full.";
                                        localTracingAspect().traceMethodExit(tjp, t);
                                        return t;
                                    } catch (Throwable t2) {
                                        localTracingAspect().traceMethodThrow(tjp, t2);
                                        throw t2;
                                    }
                                });
                            }
                            else {
                                // addGroupMembers takes a Vector of names; here it holds only the
                                // user being disabled.
                                final Vector<String> members = new Vector<>();
                                members.add(this.userFullName);
                                // Created only for a group that passed the size check, and at most
                                // once per call, since the walk ends on the first add whether it
                                // succeeds or throws.
                                final AdministrationProcess adminProcess = this.session.createAdministrationProcess(this.serverName);
                                LotusDomino.log.debug(() -> {
                                    JoinPoint tjp = Factory.makeJP(tjpAdminProcessLog, null, null);
                                    try {
                                        localTracingAspect().traceMethodEntry(tjp);
                                        String t = "Administration Process created successfully.";
                                        localTracingAspect().traceMethodExit(tjp, t);
                                        return t;
                                    } catch (Throwable t2) {
                                        localTracingAspect().traceMethodThrow(tjp, t2);
                                        throw t2;
                                    }
                                });
                                try {
                                    adminProcess.addGroupMembers(denyGroupName, members);
                                    LotusDomino.log.debug(() -> {
                                        JoinPoint tjp = Factory.makeJP(tjpAddedToDenyGroupLog, null, null, denyGroupName);
                                        try {
                                            localTracingAspect().traceMethodEntry(tjp);
                                            final String t = "Added the user to the deny group " + denyGroupName;
                                            localTracingAspect().traceMethodExit(tjp, t);
                                            return t;
                                        } catch (Throwable t2) {
                                            localTracingAspect().traceMethodThrow(tjp, t2);
                                            throw t2;
                                        }
                                    });
                                    isDenyGroupFull = false;
                                }
                                catch (NotesException e) {
                                    LotusDomino.log.error(() -> {
                                        JoinPoint tjp = Factory.makeJP(tjpAddDenyGroupErrorLog, null, null, denyGroupName);
                                        try {
                                            localTracingAspect().traceMethodEntry(tjp);
                                            String t = "Notes Exception occurred while adding the user to deny group " + denyGroupName;
                                            localTracingAspect().traceMethodExit(tjp, t);
                                            return t;
                                        } catch (Throwable t2) {
                                            localTracingAspect().traceMethodThrow(tjp, t2);
                                            throw t2;
                                        }
                                    }, e);
                                    // A Notes failure while adding ends the walk at this group, so
                                    // later deny groups are not tried.
                                    throw new ConnectorException(e.text);
                                }
                            }
                        }
                        // After a successful add the flag is false, so the cursor is not advanced
                        // and control falls through to the final check and the break.
                        if (isDenyGroupFull) {
                            // getNextDocument() with no argument advances the collection's own
                            // cursor, so dc must not be replaced or iterated elsewhere while this
                            // loop runs.
                            doc = this.dc.getNextDocument();
                            continue;
                        }
                    }
                    // Reached when the collection is exhausted or after a successful add; only the
                    // first case still has the flag set.
                    if (isDenyGroupFull) {
                        LotusDomino.log.error(() -> {
                            JoinPoint tjp = Factory.makeJP(tjpDenyFullErrorLog, null, null);
                            try {
                                localTracingAspect().traceMethodEntry(tjp);
                                String t = "Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.";
                                localTracingAspect().traceMethodExit(tjp, t);
                                return t;
                            } catch (Throwable t2) {
                                localTracingAspect().traceMethodThrow(tjp, t2);
                                throw t2;
                            }
                        });
                        throw new ConnectorException("Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.");
                    }
                    break;
                }
            }
            catch (NotesException e) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDisableNotesErrorLog, null, null, e);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Notes Exception occurred while disabling user" + e.text;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e.text);
            }
            catch (Exception e2) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDisableErrorLog, null, null, e2);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Exception occurred while disabling user " + e2;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e2);
            }
            localTracingAspect().traceMethodExit(point, null);
        }
        catch (Throwable t) {
            localTracingAspect().traceMethodThrow(point, t);
            throw t;
        }
    }
}
