/*
 * Stand-in for the chat SDK's query predicate (the SDK is not served): a property, an operator
 * and a value. LayerClient evaluates it.
 */
package com.layer.sdk.query;

public class Predicate {
    /**
     * EQUAL_TO: the property's value equals the value. IN: the property's value (a list, such as
     * a conversation's participants) contains the value.
     */
    public enum Operator {
        EQUAL_TO, IN
    }

    private final Property property;
    private final Operator operator;
    private final Object value;

    public Predicate(Property property, Operator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public Property getProperty() {
        return property;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }
}
