package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

public class ForestUtil {
	private static ConnectorLogger _log;
	private ADLDAPConnector _connectorInstance;

	/**
	 * Gets the memberOf values of the foreign security principals matching the
	 * given SIDs in the FSP containers of the identity's base DNs.
	 *
	 * @param sidsInlifeTime SIDs to look up as foreign security principals
	 * @param identity the identity whose FSP group membership is fetched
	 * @return List<String> of group DNs
	 * @throws ConnectorException
	 */
	public List<String> getFSPGroupMembership(List<String> sidsInlifeTime, String identity) throws ConnectorException {
		// A null set of base DNs skips the search entirely, and an empty list is returned.
		Set<String> baseDns = getFSPGroupBaseDNs(identity);
		List<String> groups = new ArrayList<String>();
		boolean groupNativeIdentityGUID = false;
		// The GUID flag stays false when the application has no group schema, so the extended DN
		// control is then never added.
		if (this.getApplication().getSchema("group") != null) {
			groupNativeIdentityGUID = ADUtil.isNativeIdentityGUID(_connectorInstance.getSchema("group"));
		}
		try {
			if (baseDns != null) {
				// A pageSize of zero or less falls back to 500 entries per page.
				_connectorInstance.setPageSize((_connectorInstance.getIntAttribute("pageSize") <= 0)
						? 500 : _connectorInstance.getIntAttribute("pageSize"));
				// This caps how many cookie-bearing pages in a row may return no entries before
				// the loop for a base DN stops. A value of zero or less means 100.
				int emptyEnumerationCount = _connectorInstance
						.getIntAttribute("maxEmptyEnumerationCount") > 0
								? _connectorInstance.getIntAttribute("maxEmptyEnumerationCount")
								: 100;
				Iterator<String> baseDnIterator = baseDns.iterator();
				// The context is declared outside the base DN loop, so a context opened or
				// replaced for one base DN stays in use for later pages and later base DNs.
				LdapContext ldapContext = null;
				String searchString = null;
				// The same search controls and filter are reused for every base DN and every page.
				SearchControls ctls = _connectorInstance.getSearchControls("ForeignSecurityPrincipals", null);
				if (searchString == null) {
					// This builds one OR filter over all SIDs. For SIDs "S-1-5-21-1" and
					// "S-1-5-21-2" it yields
					// "(&(objectClass=foreignSecurityPrincipal)(|(CN=S-1-5-21-1)(CN=S-1-5-21-2)))".
					// An empty or null SID list yields an empty "(|)" clause.
					List<String> sidFilter = new ArrayList<String>();
					Iterator<String> iterator = Util.safeIterable(sidsInlifeTime).iterator();
					while (iterator.hasNext()) {
						String sid = iterator.next();
						sidFilter.add("(CN=" + sid + ")");
					}
					searchString = "(&(objectClass=foreignSecurityPrincipal)(" + "|" + String.join("", sidFilter)
							+ "))";
				}
				while (baseDnIterator.hasNext()) {
					String baseDn = baseDnIterator.next();
					// Null means paging support has not been probed yet for this base DN. It is
					// probed once, on the first page.
					Boolean isPageControlFound = null;
					NamingEnumeration results = null;
					// A null cookie requests the first page. Later pages send back the cookie
					// taken from the previous response.
					byte[] cookie = null;
					// Exit loop when there is no next page
					boolean hasMore = false;
					// Count the number of retries with empty pages
					int emptyPageCount = 0;
					CompositeName name = null;
					do {
						try {
							// Use the per-domain context when domain settings are defined
							if (_connectorInstance.isDomainSettingDefined()) {
								_log.debug(() -> get_requestID() + "Fetching FSPs for: " + identity
										+ ", getting the context from _domainContextMap");
								// The per-domain context may be null. The next check then falls
								// back to the shared membership connection.
								ldapContext = _connectorInstance.getContextFromMembershipContextMap(baseDn);
							}
							if (ldapContext == null) {
								ldapContext = _connectorInstance.getMembershipConnection();
							}

							baseDn = new StringBuilder("CN=ForeignSecurityPrincipals,").append(baseDn).toString();
							name = getCompositeName(baseDn, ldapContext);

							if (ldapContext != null) {
								// check if pageControl is supported or not
								if (isPageControlFound == null) {
									isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
								}
								if (isPageControlFound != null && isPageControlFound.booleanValue()) {
									// Setting the paged control replaces all request controls.
									// That is why the extended DN control has to be appended again
									// after it on every page.
									ldapContext.setRequestControls(new Control[] {
											new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true) });
								}

								// Add the extended DN control when the group native identity is a GUID
								if (groupNativeIdentityGUID) {
									// Existing controls, including the paged one, are copied so
									// the extended DN control is added to them rather than
									// replacing them.
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											(Control[]) controlList.toArray(new Control[controlList.size()]));
								}
								results = _connectorInstance.performSearch(ldapContext, name, searchString, ctls);
							}
						} catch (CommunicationException ce) {
							_log.info(() -> get_requestID() + " Caught  CommunicationException in getGroupMembership: "
									+ ce.getMessage());

							// Create new context since the channel is closed
							_log.debug(() -> get_requestID() + " Creating ldap context again");
							// Each recovery branch follows the same order. It tries a DN-specific
							// context, closes and drops the failed one, falls back to a plain
							// connect, and rethrows the original exception only when no context
							// can be had.
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ce;
							} else {
								ldapContext = tempLdapContext;

								// A fresh context carries none of the earlier request controls, so
								// the extended DN control is added again before retrying.
								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											(Control[]) controlList.toArray(new Control[controlList.size()]));
								}

								// The current cookie is passed along, so the retry resumes at the
								// same page instead of restarting.
								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);
							}

						} catch (ServiceUnavailableException ce) {
							// Close the context and create another one if the connection
							// is not valid
							final String loggingbaseDN = baseDn;
							final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
							_log.info(() -> get_requestID() + " Caught ServiceUnavailableException while trying"
									+ " to read from : " + loggingbaseDN + " - " + loggingUrl + " - "
									+ ce.getMessage());

							// Create new context since the channel may be closed
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ce;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											(Control[]) controlList.toArray(new Control[controlList.size()]));
								}

								// retry with the new connection
								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);

							}
						} catch (NoInitialContextException ce) {
							// Close the context and create another one if the connection
							// is not valid
							_log.info(() -> get_requestID() + " Caught NoInitialContextException in getGroupMembership: "
									+ ce.getMessage());

							// Create new context since the channel may be closed
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ce;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											(Control[]) controlList.toArray(new Control[controlList.size()]));
								}

								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);

							}
						} catch (OperationNotSupportedException ex) {
							// This is only logged, not rethrown. The results variable is not
							// reassigned here.
							_log.error(() -> get_requestID() + " Caught Exception: " + ex.getMessage()
									+ " during fetching the group membership for " + identity);

						} catch (InvalidSearchFilterException ex) {
							final String loggingbaseDN = baseDn;
							final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
							_log.info(() -> get_requestID() + " Exception while reading from : " + loggingbaseDN
									+ " - " + loggingUrl + " for group type : " + "ForeignSecurityPrincipals"
									+ " reason is : " + ex.getMessage());
							// This RuntimeException is caught by the outer handler and surfaces as
							// a ConnectorException.
							throw new RuntimeException("Exception : " + ex.getMessage()
									+ ". Please check configuration of " + "group schema :"
									+ "ForeignSecurityPrincipals");

						} catch (NullPointerException ne) {
							// Close the context and create another one if the connection
							// is not valid
							_log.info(() -> get_requestID() + " Caught NullPointerException in getGroupMembership for"
									+ " setRequestControls: " + ne.getMessage());

							// Create new context since the channel may be closed
							LdapContext tempLdapContext = createContextForDN(baseDn);
							// A NullPointerException is treated like a broken connection and goes
							// through the same reconnect and retry path.
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ne;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											(Control[]) controlList.toArray(new Control[controlList.size()]));
								}

								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);

							}

						} catch (Exception e) {
							final String loggingbaseDN = baseDn;
							final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
							_log.info(() -> get_requestID() + " Exception in reading from : " + loggingbaseDN + " - "
									+ loggingUrl + " - " + e.getMessage());
							// if retry is enabled retry, otherwise throw
							if (_connectorInstance.shouldRetry(e, null, null)) {
								_log.debug(() -> get_requestID() + " Retrying connection");
								LdapContext tempLdapContext = createContextForDN(baseDn);
								_connectorInstance.closeContext(ldapContext);
								ldapContext = null;
								if (tempLdapContext == null) {
									tempLdapContext = _connectorInstance.connect();
								}

								// Throw the exception if no connection can be created
								if (tempLdapContext == null) {
									throw e;
								} else {
									ldapContext = tempLdapContext;

									if (groupNativeIdentityGUID) {
										List<Control> controlList = new ArrayList<Control>();
										if (ldapContext.getRequestControls() != null
												&& !Util.isEmpty(ldapContext.getRequestControls())) {
											controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
										}
										controlList.add(ExtendedDN.getExtendedDNControl());
										ldapContext.setRequestControls(
												(Control[]) controlList.toArray(new Control[controlList.size()]));
									}

									results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
											searchString, ctls, cookie);

								}

							} else {
								throw new RuntimeException(get_requestID() + " Exception in reading changes for : " + name
										+ " - " + _connectorInstance.getURLFromContext(ldapContext) + " - "
										+ e.getMessage(), e);
							}
						}
						// if entries are not empty, parse entries
						if (results != null) {
							// Process the entries
							while (hasMore = _connectorInstance.hasMore(results)) {
								// Any entry read resets the counter, so only consecutive pages
								// with no entries count toward the limit.
								emptyPageCount = 0;
								SearchResult sr = (SearchResult) results.next();
								// With the extended DN control, the returned name can carry extra
								// components. The plain DN taken from it is what range retrieval
								// needs.
								ExtendedDN uid = new ExtendedDN(sr.getNameInNamespace());
								String uDN = uid.getDn();

								Attribute attr = null;
								String value = null;

								if (sr != null) {
									Attributes attrs = sr.getAttributes();
									if (attrs != null)

										attr = attrs.get("memberOf");
								}

								if (attr != null) {
									int size = attr.size();
									final int loggingsize = size;
									_log.debug(() -> get_requestID() + " Got memberOf as " + loggingsize);

									List list = new ArrayList(loggingsize);
									// Several values are enumerated. For a single value, get()
									// reads it directly.
									if (loggingsize > 1) {
										NamingEnumeration values = attr.getAll();

										if (values != null) {
											while (values.hasMore()) {
												Object ob = values.next();

												if (ob != null) {
													final Object loggingobject = ob;
													_log.debug(() -> get_requestID() + " Added " + loggingobject
															+ "to list");
													list.add(ob);
												}
											}
										}
									} else {
										try {
											// When get() finds no value, it throws
											// NoSuchElementException. This is treated as memberOf
											// having been returned in ranged form, and the values
											// are re-read by range for this entry's DN.
											value = Util.otos(attr.get());
											list.add(value);
											final String loggingValue = value;
											_log.debug(() -> get_requestID() + " Added " + loggingValue + "to list");
										} catch (NoSuchElementException e) {
											// too many values: fall back to range based retrieval of memberOf
											if (attr.getID().equalsIgnoreCase("member")
													|| attr.getID().equalsIgnoreCase("memberOf")) {
												_log.info(() -> " Vals for member attribute exceeded maxValsRange. Using range based retrieval");
												if (attr.getID().equalsIgnoreCase("memberOf")) {
													list = _connectorInstance.retrieveAttrValUsingRanger(uDN,
															"memberOf");
												}
											}
										}
									}
									// Range retrieval may return null, and then nothing is added
									// for this entry.
									if (list != null)
										groups.addAll(list);
								}

							}
							// If hasMore then check the cookie
							Control[] controls = ldapContext.getResponseControls();
							if (controls != null) {
								for (int i = 0; i < controls.length; i++) {
									if (controls[i] instanceof PagedResultsResponseControl) {
										PagedResultsResponseControl pageResultResponseCtrl = (PagedResultsResponseControl) controls[i];
										// A non-null cookie means the server has another page. It
										// also counts as one more page toward the empty-page
										// limit, unless entries on the next page reset the
										// counter.
										cookie = pageResultResponseCtrl.getCookie();
										if (cookie != null) {
											hasMore = true;
											emptyPageCount++;
										} else {
											_log.debug(() -> get_requestID()
													+ " Page response control returned null cookie.");
											hasMore = false;
										}
									}
								}
							} else {
								// Without a response control the server did not page the result,
								// so this base DN is finished after one pass.
								_log.debug(() -> "No response control  found.");
								hasMore = false;
							}
						} else {
							final String loggingDN = baseDn;
							_log.debug(() -> get_requestID() + " No groups found for  " + identity + " in "
									+ loggingDN);
							// A null result, for example after an unsupported operation on the
							// first page, ends paging for this base DN.
							hasMore = false;
						}
						int loggingCount = emptyPageCount;
						if (emptyPageCount > 1) {
							_log.debug(() -> "Empty page count: " + loggingCount);
						}
					} while (hasMore && emptyPageCount < emptyEnumerationCount);

				}
			}
		} catch (NamingException e) {
			// Every failure, including the RuntimeExceptions thrown above, reaches the caller as a
			// ConnectorException.
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		return groups;
	}

}
