package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

/**
 * Lotus Domino connector.
 */
public class LotusDomino extends AbstractIQserviceConnector
{

	private Session session;
	private String userFullName;
	
	/**
	 * Logger for general logging.
	 */
	private static ConnectorLogger log;

	@Override
	public ProvisioningResult provision(final ProvisioningPlan plan) throws ObjectNotFoundException
	{
		final ProvisioningResult result = new ProvisioningResult();
		List<ProvisioningPlan.AbstractRequest> objects;
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		try
		{
			// A null plan does no work and returns the committed result.
			if(null != plan)
			{
				// The masking below edits only this deep copy, so the log never shows the secret
				// values while the plan that is provisioned keeps them.
				final ProvisioningPlan planCopy = (ProvisioningPlan)getConnectorServices().deepCopy(plan);
				final List<ProvisioningPlan.AbstractRequest> requests = planCopy.getAllRequests();
				if(Util.size(requests) > 0)
				{
					for(final ProvisioningPlan.AbstractRequest req: requests)
					{
						final List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
						if(attrRequests != null && attrRequests.size() > 0)
						{
							final ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrRequests
									.listIterator();
							// Making sure password value in AttributeRequest
							// object is hidden in logs
							ProvisioningPlan.AttributeRequest attrReq;
							while(iterator.hasNext())
							{
								attrReq = iterator.next();
								// Names are compared whole, ignoring case; any other attribute
								// name is logged as is.
								if("password".equalsIgnoreCase(attrReq.getName())
										|| "*password*".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
									if(null != attrReq.getArgs() &&
										attrReq.getArgs().containsKey("currentPassword"))
									{
										attrReq.getArgs().put("currentPassword", "*****");
									}
								}
								if("UserIDFilePassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("CertifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}

								if("AC_certifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}

								if("AC_currentCertifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("IDFilePassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("AC_targetCertifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("IDFileCurrentPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
							}
							// Replacing the plain password with ****
							// Send it as a whole to log only if debug is
							// enabled
						}
					}
				}
				final String planToXML = planCopy.toXml();
				log.debug(() -> "Provisioning plan: " + planToXML);
				// Provisioning reads the original plan, not the masked copy, so the real passwords
				// reach the target.
				objects = plan.getAllRequests();
				log.debug(() -> "Before init");
				init(); // initialize connection
				if(Util.size(objects) > 0)
				{
					boolean setFlag = false;
					final List<String> groupList = new ArrayList<String>();
					ProvisioningPlan.ObjectOperation operation = null;
					for(final ProvisioningPlan.AbstractRequest obj: objects)
					{
						ProvisioningPlan.AbstractRequest object = null;
						try
						{
							object = obj.cloneRequest();
							operation = object.getOp();

							// Every operation other than Create first looks up the existing
							// object; if it is missing, the whole plan is aborted.
							if(!operation.equals(ProvisioningPlan.ObjectOperation.Create))
							{
								// look up the existing object
								if(object.isAccountRequest())
								{
									getObject("account", object.getNativeIdentity(), null);
								}
								else if(object.isGroupRequest())
								{
									getObject("group", object.getNativeIdentity(), null);
								}
							}

							// checks if the attribute request contains
							// group name.
							final ProvisioningPlan.AttributeRequest attrReq = object.getAttributeRequest("Groups");

							if(null != attrReq)
							{
								if(operation.equals(ProvisioningPlan.ObjectOperation.Create))
								{
									create(object);
								}
								else if(attrReq.getOp().equals(ProvisioningPlan.Operation.Set))
								{
									log.debug(() -> "Set Operation");
									// Set requests are not applied here. Their values are pooled
									// in groupList across all requests and applied once, after the
									// loop.
									setFlag = true;

									final List<ProvisioningPlan.AttributeRequest> attrReqList = object
											.getAttributeRequests();
									ProvisioningPlan.AttributeRequest attrRequest = null;
									if(null != attrReqList)
									{
										final ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrReqList
												.listIterator();

										while(iterator.hasNext())
										{
											attrRequest = iterator.next();

											// iterating over list of
											// requests and getting value
											final String check = (String)attrRequest.getValue();
											if(check != null)
											{
												groupList.add((String)attrRequest.getValue());
											}
										}
										log.debug(() -> "Size of groupList - " + groupList.size());
									}
								}
								else
								{
									// Any request with a Groups attribute that is neither Create
									// nor Set must be an account request.
									handleGroupRequest(((ProvisioningPlan.AccountRequest)object));

									// Other attributes go through the generic handler only if the
									// request still has any.
									if(!object.isEmpty())
									{
										handleObjectRequest(object);
									}

								}
							}
							else
							{
								handleObjectRequest(object);
							}
							if(operation.equals(ProvisioningPlan.ObjectOperation.Create))
							{

								// A failed follow-up modify after a create only adds a warning, so
								// the create stays committed.
								try
								{
									log.debug(() -> "Before modify operation");
									modify(object);
									log.debug(() -> "After modify operation");
								}
								catch(final Exception e)
								{
									result.addWarning(e.getMessage());
								}

								if(object.isAccountRequest())
								{
									// setting the created account on the result
									result.setObject(getObjectFullName("account", userFullName, null));
								}
							}

						}
						catch(final ObjectNotFoundException e)
						{
							final String message = e.getMessage();
							log.debug(() -> e.getMessage() + message);
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							// Rethrowing ends the loop, so later requests are skipped; the outer
							// catch records the error and decides on retry.
							throw new ObjectNotFoundException("Object does not exist");
						}
						catch(final Exception e)
						{
							// Putting retry logic through this exception
							log.debug(() -> e.getMessage() + e);
							result.addError(e.toString());
							shouldRetry(e, null, result);
						}
						// Every original request gets the same shared result object, so each one
						// shows the status of the whole plan.
						obj.setResult(result);
					}

					if(setFlag)
					{
						// Bulk process with the final list of groups
						handleSetRequest(userFullName, groupList);
					}
				}
			}
		}
		catch(final Exception e)
		{
			log.error(() -> e.getMessage() + e);
			result.addError(e.toString());
			shouldRetry(e, null, result);
		}
		finally
		{
			try
			{

				// The session is released on every path, including failures before or during
				// provisioning.
				if(null != session)
				{
					session.recycle();
					log.debug(() -> "Session closed successfully");
				}
			}
			catch(final NotesException e)
			{
				log.error(
						() -> "Notes Exception occurred closing  session for Provisioing operation " + e.text);
			}
			catch(final Exception e)
			{
				log.error(() -> "Exception occurred closing session for Provisioing operation " + e);
			}
		}
		return result;
	}
}
