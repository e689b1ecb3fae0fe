/*
 * Stand-in for the chat SDK's query (the SDK is not served): which type to look for
 * (Conversation or Message), an optional predicate, sort descriptor and limit. LayerClient runs
 * it with executeQuery.
 */
package com.layer.sdk.query;

public class Query<T> {
    /** OBJECTS gives the matching objects; COUNT gives one Long, the number of matches. */
    public enum ResultType {
        OBJECTS, COUNT
    }

    private final Class<T> queryClass;
    private final Predicate predicate;
    private final SortDescriptor sortDescriptor;
    private final Long limit;

    private Query(Builder<T> builder) {
        this.queryClass = builder.queryClass;
        this.predicate = builder.predicate;
        this.sortDescriptor = builder.sortDescriptor;
        this.limit = builder.limit;
    }

    public static <T> Builder<T> builder(Class<T> queryClass) {
        return new Builder<>(queryClass);
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /** The predicate, or null to match everything. */
    public Predicate getPredicate() {
        return predicate;
    }

    /** The sort descriptor, or null to keep the store's order. */
    public SortDescriptor getSortDescriptor() {
        return sortDescriptor;
    }

    /** The most objects to return, or null for no limit. */
    public Long getLimit() {
        return limit;
    }

    public static class Builder<T> {
        private final Class<T> queryClass;
        private Predicate predicate;
        private SortDescriptor sortDescriptor;
        private Long limit;

        private Builder(Class<T> queryClass) {
            this.queryClass = queryClass;
        }

        public Builder<T> predicate(Predicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder<T> sortDescriptor(SortDescriptor sortDescriptor) {
            this.sortDescriptor = sortDescriptor;
            return this;
        }

        public Builder<T> limit(long limit) {
            this.limit = limit;
            return this;
        }

        public Query<T> build() {
            return new Query<>(this);
        }
    }
}
