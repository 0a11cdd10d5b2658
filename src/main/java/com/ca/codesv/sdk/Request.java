/*
 * Engine-side request with an operation name and four list-valued multimaps. It can be copied for
 * parsing and compared by value.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;

/**
 * A request in the engine's form. The multimaps are mutable so that protocols and request parsers
 * can fill them. Equality is by value: the engine finds a parsed copy again by transforming the raw
 * request a second time.
 */
public class Request {

    private final String operation;
    /**
     * ArrayListMultimap keeps duplicate values and their insertion order per key, so putting id=1
     * twice yields two entries under id.
     */
    private final ListMultimap<String, String> arguments = ArrayListMultimap.create();
    private final ListMultimap<String, String> attributes = ArrayListMultimap.create();
    private final ListMultimap<String, String> meta = ArrayListMultimap.create();
    private final ListMultimap<String, String> templateMap = ArrayListMultimap.create();

    public Request(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public ListMultimap<String, String> getArguments() {
        return arguments;
    }

    public ListMultimap<String, String> getAttributes() {
        return attributes;
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public ListMultimap<String, String> getTemplateMap() {
        return templateMap;
    }

    /**
     * The copy has its own multimaps holding the same entries, so a parser adding entries to the
     * copy leaves this request unchanged.
     */
    public Request createCopy() {
        Request copy = new Request(operation);
        copy.arguments.putAll(arguments);
        copy.attributes.putAll(attributes);
        copy.meta.putAll(meta);
        copy.templateMap.putAll(templateMap);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request that = (Request)o;
        // Operation is compared null-aware. ListMultimap equality compares each key's value list
        // in order, so the same values in another order are unequal.
        return (operation == null ? that.operation == null : operation.equals(that.operation))
            && arguments.equals(that.arguments)
            && attributes.equals(that.attributes)
            && meta.equals(that.meta)
            && templateMap.equals(that.templateMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares; mutating a multimap after storing this
        // Request in a hash-based collection changes its hash.
        return Arrays.hashCode(new Object[] {operation, arguments, attributes, meta, templateMap});
    }
}
