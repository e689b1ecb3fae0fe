/*
 * Stand-in for the chat SDK's query property type (the SDK is not served): the common type of
 * Conversation.Property and Message.Property, which predicates test and sort descriptors order by.
 */
package com.layer.sdk.query;

public interface Property {
}
