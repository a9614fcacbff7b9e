package eldevan.connector.workday.utility;

import java.util.Iterator;

import javax.xml.namespace.QName;

import eldevan.ConnectorConfig;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBBean;

/**
 * Utility class to invoke the SOAP operations using Axis2 API.
 *
 */
public class SoapServiceInvokeUtility {

	public SoapServiceInvokeUtility() {
	}

	/**
	 * Returns the Workday header to use for the configured service version.
	 * Currently no header is built and null is always returned.
	 * @param config
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public static ADBBean getWorkdayCommonHeaderAsPerVersion( ConnectorConfig config ) throws Exception {
		ADBBean workdayHeader = null;

		// Currently this utility is not supported and always returns null.
		return workdayHeader;
	}

	/**
	 * Invokes the given SOAP operation through the axis2 API and returns the response as OMElement.
	 * @param _serviceClient Pass initialized ServiceClient
	 * @param soapRequest 
	 * @param operation
	 * @param soapHeader
	 * @return OMElement
	 */
	public static OMElement invokeSoapOperation( ADBBean soapRequest, ADBBean soapHeader, ServiceClient _serviceClient,  String operation, String nameSpaceURI,
			String action  ) throws Exception {
		MessageContext _messageContext = null;
		OMElement returnElement;
		SOAPEnvelope _returnEnv = null;
		try {
			OperationClient _operationClient = _serviceClient.createClient(new QName(nameSpaceURI , operation));
			_operationClient.getOptions().setAction( action );
			// A SOAP fault in the response is raised as AxisFault instead of being returned as an
			// envelope.
			_operationClient.getOptions().setExceptionToBeThrownOnSOAPFault( true );
			_operationClient.getOptions().setProperty("whttp:queryParameterSeparator", "&" );

			_messageContext = new MessageContext();
			SOAPEnvelope env = null;

			env = toEnvelope(getFactory(_operationClient.getOptions().getSoapVersionURI()), soapRequest, false, new QName(nameSpaceURI , operation));
			// Forces the whole envelope tree to be built before headers are added to it.
			env.build();

			if ( soapHeader != null ) {
				// Adding header to the envelop 
				OMElement omElementHeader = soapHeader.getOMElement(
						(QName) soapHeader.getClass().getField("MY_QNAME").get(soapHeader),
						org.apache.axiom.om.OMAbstractFactory.getOMFactory());
				// mustUnderstand is false, so the receiver may ignore this header.
				addHeader(omElementHeader, env, false );
			}

			_serviceClient.addHeadersToEnvelope(env);

			_messageContext.setEnvelope(env);
			_operationClient.addMessageContext(_messageContext);
			// Blocks until the response has arrived.
			_operationClient.execute(true);
			MessageContext _returnMessageContext = _operationClient.getMessageContext("In");
			_returnEnv = _returnMessageContext.getEnvelope();
			if (_returnEnv.getBody() != null && _returnEnv.getBody().getFirstElement() != null ) {
				// Reparsing the first body element from its string gives a standalone element that
				// no longer depends on the response message context.
				returnElement = AXIOMUtil.stringToOM(_returnEnv.getBody().getFirstElement().toString());
			} else {
				// With an empty body the whole response envelope is returned instead.
				returnElement = AXIOMUtil.stringToOM(_returnEnv.toString());
			}
		} catch (org.apache.axis2.AxisFault axisFault) {
			throw axisFault;
		} catch( org.apache.axiom.om.OMException omE) {
			throw omE;
		} catch( java.lang.IllegalArgumentException illegalArgumentE ) {
			throw illegalArgumentE;
		} catch( java.lang.IllegalAccessException illegalAccessE ) {
			throw illegalAccessE;
		} catch( java.lang.NoSuchFieldException noSuchFieldE ) {
			throw noSuchFieldE;
		} catch( java.lang.SecurityException securityE ) {
			throw securityE;
		} finally {
			// Transport cleanup runs on success and failure alike, and only once an outgoing
			// transport has been set.
			if( _messageContext != null && 
					_messageContext.getTransportOut() != null ) {
				_messageContext.getTransportOut().getSender().cleanup( _messageContext );
			}
		}


		return returnElement;
	}

	/*
	 * Helper routine to convert OMElement into SOAPHeaderBlock.
	 * @param omElementToadd
	 * @param envelop
	 * @param mustUnderstand
	 */
	protected static void addHeader(OMElement omElementToadd, SOAPEnvelope envelop,
			boolean mustUnderstand) {
		SOAPHeaderBlock soapHeaderBlock = envelop.getHeader().addHeaderBlock(
				omElementToadd.getLocalName(), omElementToadd.getNamespace());
		soapHeaderBlock.setMustUnderstand(mustUnderstand);

		// now move over children, attributes and namespaces. No need to worry
		// about adding namespaces. That is taken care of automatically
		OMNode omNode = null;

		Iterator childIterator = omElementToadd.getChildren();
		while (childIterator.hasNext()) {
			omNode = (OMNode) childIterator.next();
			// Removing each child through the iterator before adding it to the header block moves
			// it without breaking the iteration, so the source element is left with no children.
			childIterator.remove();
			soapHeaderBlock.addChild(omNode);
		}

		// now add all the attributes
		childIterator = null;
		Iterator attribIterator = omElementToadd.getAllAttributes();
		while (attribIterator.hasNext()) {
			OMAttribute oMAttribute = (OMAttribute) attribIterator.next();
			soapHeaderBlock.addAttribute(oMAttribute);
		}

	}

	/**
	 * Returns the SOAP factory matching the given SOAP version URI.
	 * @param soapVersionURI
	 * @return
	 */
	protected static SOAPFactory getFactory(String soapVersionURI) {
		// Only the SOAP 1.1 and 1.2 envelope namespaces are accepted; any other value, null
		// included, throws RuntimeException.
		if (org.apache.axiom.soap.SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI
				.equals(soapVersionURI)) {
			return org.apache.axiom.om.OMAbstractFactory.getSOAP11Factory();
		} else if (org.apache.axiom.soap.SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI
				.equals(soapVersionURI)) {
			return org.apache.axiom.om.OMAbstractFactory.getSOAP12Factory();
		} else {
			throw new RuntimeException(
					org.apache.axis2.i18n.Messages.getMessage("unknownsoapversion"));
		}
	}
	
	/**
	 *
	 * This method generates a default SOAPEnvelope whose body holds the given ADBBean.
	 *
	 * @param factory
	 * @param dataBinding
	 * @param optimizeContent
	 * @param qname
	 *
	 * @return SOAPEnvelop
	 */
	private static SOAPEnvelope toEnvelope(SOAPFactory factory,
			org.apache.axis2.databinding.ADBBean dataBinding,
			boolean optimizeContent, javax.xml.namespace.QName qname)
			throws org.apache.axis2.AxisFault,
			org.apache.axiom.om.OMException,
			java.lang.IllegalArgumentException,
			java.lang.IllegalAccessException,
			java.lang.NoSuchFieldException,
			java.lang.SecurityException {
		SOAPEnvelope emptyEnvelope = null;
		try {
			emptyEnvelope = factory.getDefaultEnvelope();
			// The body root is named by the bean's MY_QNAME field, not by the qname argument.
			emptyEnvelope
					.getBody()
					.addChild(
							dataBinding.getOMElement(
									(javax.xml.namespace.QName) dataBinding
											.getClass()
											.getField("MY_QNAME")
											.get(dataBinding),
											factory));
		} catch (org.apache.axis2.databinding.ADBException e) {
			// Binding errors reach the caller as AxisFault.
			throw org.apache.axis2.AxisFault.makeFault(e);
		}
		return emptyEnvelope;
	}

}
