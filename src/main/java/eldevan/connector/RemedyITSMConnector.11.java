package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Connector that provisions Remedy ITSM data through the ARServerUser held in _arServer; each
 * method reports its entry, exit and throws to the tracing aspect.
 */
public class RemedyITSMConnector extends AbstractConnector {

	/**
	 * Remedy server specific details used to establish connection
	 */
	private ARServerUser _arServer;

	private static ConnectorLogger log;
	/**
	 * Join-point descriptors handed to Factory.makeJP; each traced method and each log message
	 * below uses its own one.
	 */
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_155;
	private static JoinPoint.StaticPart ajc$tjp_156;
	private static JoinPoint.StaticPart ajc$tjp_157;
	private static JoinPoint.StaticPart ajc$tjp_158;
	private static JoinPoint.StaticPart ajc$tjp_159;
	private static JoinPoint.StaticPart ajc$tjp_160;
	private static JoinPoint.StaticPart ajc$tjp_161;
	private static JoinPoint.StaticPart ajc$tjp_162;
	private static JoinPoint.StaticPart ajc$tjp_163;
	private static JoinPoint.StaticPart ajc$tjp_164;
	private static JoinPoint.StaticPart ajc$tjp_165;

	/**
	 * Method which is called for ITSM settings.
	 */
	private Result addITSMConnection(String nativeIdentifier, List groupList, List<Item> items) {
		// Creates one "CTM:Support Group Association" entry per value in groupList, each carrying
		// the same item fields, nativeIdentifier and that group. An empty groupList creates
		// nothing and still returns Committed.
		Object[] arguments = new Object[3];
		arguments[0] = nativeIdentifier;
		arguments[1] = groupList;
		arguments[2] = items;
		JoinPoint jp = Factory.makeJP(ajc$tjp_31, this, this, arguments);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
			Result result = new Result(Result.Status.Committed);
			int groupListLen = 0;
			int i = 0;
			String name = "";
			Hashtable formFields = null;
			Entry entry = null;
			String temp = null;
			formFields = new Hashtable();
			// Item names become numeric field keys: an item named "CTM1000000001" is stored under
			// "1000000001". An empty name, or one shorter than three characters, throws. A value
			// that is not a String throws ClassCastException.
			for (Iterator iter = items.iterator(); iter.hasNext();) {
				Item item = (Item) iter.next();
				name = item.getName();
				// "Groups" and names starting with a digit carry no field and are skipped.
				possiblyValid: {
					if (name.equalsIgnoreCase("Groups"))
						break possiblyValid;
					if (Character.isDigit(name.charAt(0)))
						break possiblyValid;
					temp = name.substring("CTM".length());
					formFields.put(temp, new Value((String) item.getValue()));
				}
			}

			// Put after the item loop, so it overrides any item mapping to the same key.
			formFields.put(Integer.toString(1000000080), new Value(
					nativeIdentifier));
			groupListLen = groupList.size();
			for (i = 0; i < groupListLen; i++) {
				// Replaces the previous group's value, so each entry carries exactly one group.
				formFields.put(Integer.toString(1000000079), new Value(
						(String) groupList.get(i)));
				// A fresh Entry per group, so no entry shares field values with the one sent
				// before it.
				entry = new Entry();
				Enumeration keys = formFields.keys();

				String strKey = "";
				while (keys.hasMoreElements()) {
					strKey = (String) keys.nextElement();
					// Every key must parse as an integer; any other item name fails here with
					// NumberFormatException.
					entry.put(Integer.valueOf(strKey),
							(Value) formFields.get(strKey));
				}
				final String sgpID;
				try {
					log.debug(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_155, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = "Before createEntry";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					});

					sgpID = _arServer.createEntry(
							"CTM:Support Group Association", entry);

					log.debug(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_156, null, null, sgpID);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = (new StringBuilder(
									"After createEntry.  The SupportGroupID is - ")
									.append(sgpID)).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					});
				} catch (ARException aex) {
					// Only the cause's text goes into the message; with no cause it ends right
					// after the prefix.
					String errorMsg = "";
					if (aex.getCause() != null) {
						errorMsg = aex.getCause().toString();
					}

					final String errMsg = errorMsg;
					log.error(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_157, null, null, errMsg);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = (new StringBuilder(
									"addITSMConnection failed with exception - "))
									.append(errMsg).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					}, aex);
					throw new ConnectorException((new StringBuilder(
							"addITSMConnection failed with exception -"))
							.append(errorMsg).toString(), aex);
				}
				formFields.remove(Integer.valueOf(1000000079));
			}

			Result result1 = result;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
			return result1;
		} catch (Throwable t) {
			// Traces the throwable and rethrows it unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, t);
			throw t;
		}
	}

	/**
	 * Method to Provision Remedy connection related data
	 */
	private Result addRemedyConnection(String nativeIdentifier, Object item) {
		// Adds group IDs to the User entry's field 104, a ";"-separated list. With field 104
		// holding "A;B;" and one Group entry whose field 106 is "G1", the field becomes "A;B;G1;".
		JoinPoint jp = Factory.makeJP(ajc$tjp_32, this, this, nativeIdentifier, item);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

			Result result = new Result(Result.Status.Committed);

			Map caMap = new HashMap();

			try {
				int fldIds[] = { 104 };
				String tearray[] = null;
				List nar = null;
				Value oldValue = null;
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_158, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "Before getEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				// Fetches only field 104 of the User entry.
				Entry e = _arServer.getEntry("User", nativeIdentifier, fldIds);
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_159, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "After getEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				Set set = e.entrySet();
				for (Iterator iter = set.iterator(); iter.hasNext();) {
					java.util.Map.Entry element = (java.util.Map.Entry) iter
							.next();
					if (((Integer) element.getKey()).intValue() == 104) {
						oldValue = (Value) element.getValue();
						Value newValue = new Value();
						// An empty Value means the field holds nothing, and tearray then stays
						// null.
						if (!oldValue.equals(newValue))
							tearray = ((Value) element.getValue()).toString()
									.split(";");
					}
				}

				List groupList = new ArrayList();
				if (tearray != null) {
					// Empty pieces are dropped, so "A;;B" gives [A, B].
					for (int n = 0; n < tearray.length; n++)
						if (!tearray[n].equalsIgnoreCase("")) {
							groupList.add(tearray[n]);
						}

				}

				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_160, null, null, groupList);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = (new StringBuilder("groupList - "))
								.append(groupList).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});

				int genId[] = { 106 };
				List<String> itemList;
				// Starts empty, so a first Group entry lacking field 106 adds an empty ID.
				String groupID = "";

				List gl = new ArrayList();
				// item is either a List of values or a single String; any other type fails the
				// cast below.
				if (item instanceof List) {
					log.debug(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_161, null, null, item);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = (new StringBuilder(
									"Multivalued Group Attribute with values :"))
									.append(item).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					});
					itemList = (List) item;
				} else {
					itemList = new ArrayList();
					itemList.add((String) item);
				}

				// Retrieves the Group entries named in itemList, reading only field 106.
				nar = _arServer.getListEntryObjects("Group", itemList, genId);

				// One group ID per returned entry; keeps the previous ID if field 106 is absent
				for (Iterator iterator1 = nar.iterator(); iterator1.hasNext(); gl
						.add(groupID)) {
					e = (Entry) iterator1.next();
					set = e.entrySet();
					for (Iterator iterator2 = set.iterator(); iterator2
							.hasNext();) {
						java.util.Map.Entry temp = (java.util.Map.Entry) iterator2.next();
						if (((Integer) temp.getKey()).intValue() == 106) {
							groupID = ((Value) temp.getValue()).toString();
							break;
						}
					}
				}

				// Existing values come first and new IDs after them, in retrieval order; repeats
				// are not removed.
				groupList.addAll(gl);
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_162, null, null, groupList);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = (new StringBuilder("groupList - "))
								.append(groupList).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				StringBuffer strgrpunq = new StringBuffer();
				int i = 0;
				// Every element is followed by ";", so the stored text always ends with one. An
				// empty list writes "".
				for (int n = groupList.size(); i < n; i++) {
					strgrpunq.append(groupList.get(i)).append(";");
				}

				String strgrpunq1 = new String(strgrpunq);
				e = new Entry();
				// The new Entry holds only field 104, so setEntry changes no other field of the
				// User entry.
				e.put(Integer.valueOf(104), new Value(strgrpunq1));
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_163, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "Before setEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				_arServer.setEntry("User", nativeIdentifier, e, null, 0);
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_164, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "After setEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});

			} catch (ARException aex) {
				// Only the cause's text goes into the message; with no cause it ends right after
				// the prefix.
				String errorMsg = "";
				if (aex.getCause() != null) {
					errorMsg = aex.getCause().toString();
				}
				final String errMsg = errorMsg;
				log.error(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_165, null, null, errMsg);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = (new StringBuilder(
								"addRemedyConnection failed with exception - "))
								.append(errMsg).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				}, aex);
				throw new ConnectorException(
						(new StringBuilder(
								"addRemedyConnection failed with exception -"))
								.append(errorMsg).toString(), aex);
			}
			Result result1 = result;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
			return result1;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, t);
			throw t;
		}
	}

}
