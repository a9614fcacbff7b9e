/*
 * Runs as an Axis2 handler on incoming fault messages. It logs the envelope at diagnostic level,
 * marks every header block as not requiring understanding, and lets the handler chain continue.
 * The class logger and the tracing aspect are set up in the static initializer. The constructor
 * and invoke report entry, exit and thrown errors to that aspect, and the logging lambda has a
 * descriptor of its own for the same purpose.
 */
package eldevan.connector.Epic;

import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.util.Iterator;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class EpicSOAPinFaultHandler extends AbstractHandler {
    private static final ConnectorLogger LOGGER;

    private static transient ConnectorTracingAspect tracingAspectInstance;

    /**
     * ajc$tjp_0 describes static initialization, ajc$tjp_1 the constructor, ajc$tjp_2 invoke and
     * ajc$tjp_3 the diag lambda; all are assigned in preClinit before any use.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    private static JoinPoint.StaticPart ajc$tjp_1;

    private static JoinPoint.StaticPart ajc$tjp_2;

    private static JoinPoint.StaticPart ajc$tjp_3;

    static {
        preClinit();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.Epic.EpicSOAPinFaultHandler");
        // An ExceptionInInitializerError from getLogger is rethrown as it is. Any other Throwable
        // still reaches initLogger before being rethrown, so the static-initialization trace is
        // recorded whether or not a logger was obtained.
        try {
            LOGGER = ConnectorLogger.getLogger(EpicSOAPinFaultHandler.class);
        } catch (Throwable th) {
            if (th instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) th;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
            throw th;
        }
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
    }


    public EpicSOAPinFaultHandler() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, th);
            throw th;
        }
    }


    /**
     * The only change made to the message is to header flags. The result is always CONTINUE unless
     * something throws, and in that case the Throwable is traced and rethrown to Axis2.
     */
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, msgContext);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            SOAPEnvelope soapEnvelope = msgContext.getEnvelope();
            // The message text is built inside the lambda, so the envelope is turned into a string
            // only if the logger calls it. The lambda has its own trace, with the envelope as its
            // argument and the message as its result.
            LOGGER.diag(() -> {
                JoinPoint diagJoinPoint = Factory.makeJP(ajc$tjp_3, null, null, soapEnvelope);
                try {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(diagJoinPoint);
                    String message = new StringBuilder("Incoming fault envelope: ").append(soapEnvelope.toString()).toString();
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(diagJoinPoint, message);
                    return message;
                } catch (Throwable th) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(diagJoinPoint, th);
                    throw th;
                }
            });
            // Clear mustUnderstand on every header block so unprocessed headers do not break fault handling
            SOAPHeader soapHeader = soapEnvelope.getHeader();
            // An envelope without a header skips the loop, since there is nothing to clear.
            if (soapHeader != null) {
                Iterator iterator = soapHeader.examineAllHeaderBlocks();
                while (iterator.hasNext()) {
                    // The iterator is raw, so each element is cast. A ClassCastException here
                    // would be traced by the outer catch and rethrown.
                    SOAPHeaderBlock soapHeaderBlock = (SOAPHeaderBlock) iterator.next();
                    soapHeaderBlock.setMustUnderstand(false);
                }
            }
            // CONTINUE lets the following handlers in the chain process the message.
            InvocationResponse response = Handler.InvocationResponse.CONTINUE;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, response);
            return response;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }

    /**
     * Exposes the aspect instance created in the static initializer to the traced members of this
     * class.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return tracingAspectInstance;
    }

    /**
     * Must run before the aspect is used, because initLogger and every makeJP call read these
     * descriptors. The last one names the method that holds the diag lambda's body.
     */
    private static void preClinit() {
        Factory factory = new Factory("EpicSOAPinFaultHandler.java", EpicSOAPinFaultHandler.class);
        ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.Epic.EpicSOAPinFaultHandler"), 23);
        ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.Epic.EpicSOAPinFaultHandler", "", "", ""), 21);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "invoke", "eldevan.connector.Epic.EpicSOAPinFaultHandler", "org.apache.axis2.context.MessageContext", "msgContext", "org.apache.axis2.AxisFault", "org.apache.axis2.engine.Handler$InvocationResponse"), 26);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$0", "eldevan.connector.Epic.EpicSOAPinFaultHandler", "org.apache.axiom.soap.SOAPEnvelope", "arg0", "", "java.lang.Object"), 28);
    }
}
