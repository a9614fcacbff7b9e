package connector.common.velocity;

import org.apache.velocity.VelocityContext;

/** The Velocity context in which the connectors render their request templates. */
public class InternalVelocityContext extends VelocityContext {

    public InternalVelocityContext() {
        super();
    }
}
