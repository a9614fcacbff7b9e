/*
 * Collects an endpoint configuration, a starting offset and a page size through chained setters.
 * Each setter stores one value and returns the same builder, and a subclass's build turns the
 * stored values into the processor.
 */
package connector.sdk.webservices.paging.impl;

import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.paging.BasePagingProcessor;

/**
 * Fluent builder of a paging processor for one endpoint.
 */
public abstract class PagingProcessorBuilder {

    protected EndpointConfig endpointConfig;
    /**
     * Both ints stay 0 until their setters run, and build sees whatever value was set last.
     */
    protected int pageInitialOffset;
    protected int pageSize;

    protected PagingProcessorBuilder() {
    }

    public PagingProcessorBuilder endpointConfig(EndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
        return this;
    }

    public PagingProcessorBuilder pageInitialOffset(int pageInitialOffset) {
        this.pageInitialOffset = pageInitialOffset;
        return this;
    }

    public PagingProcessorBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public abstract BasePagingProcessor build();
}
