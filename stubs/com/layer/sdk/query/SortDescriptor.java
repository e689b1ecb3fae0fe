/*
 * Stand-in for the chat SDK's sort descriptor (the SDK is not served): a property and an order.
 */
package com.layer.sdk.query;

public class SortDescriptor {
    public enum Order {
        ASCENDING, DESCENDING
    }

    private final Property property;
    private final Order order;

    public SortDescriptor(Property property, Order order) {
        this.property = property;
        this.order = order;
    }

    public Property getProperty() {
        return property;
    }

    public Order getOrder() {
        return order;
    }
}
