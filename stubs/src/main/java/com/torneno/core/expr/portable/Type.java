/*
 * Stand-in for the host's expression types. fromJson reads JSON into Values: objects into dictionaries (which are
 * also Records), arrays of objects into dictionary arrays, other arrays into String[], numbers, booleans and strings
 * into their Values.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.xml.namespace.QName;

public final class Type<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final Type<String> STRING = new Type<>();
    public static final Type<String[]> LIST_OF_STRING = new Type<>();
    public static final Type<Integer> DOCUMENT = new Type<>();
    public static final Type<Integer> INTEGER = new Type<>();
    public static final Type<Long> LONG = new Type<>();
    public static final Type<Double> DOUBLE = new Type<>();
    public static final Type<Boolean> BOOLEAN = new Type<>();
    public static final Type<ImmutableDictionary> DICTIONARY = new Type<>();
    public static final Type<ImmutableDictionary[]> LIST_OF_DICTIONARY = new Type<>();
    private static final Type<Record> SORT_INFO = new Type<>();

    private Type() {
    }

    public static Type getType(QName qName) {
        if (SortInfoConstants.QNAME.equals(qName)) {
            return SORT_INFO;
        }
        throw new IllegalArgumentException("Unknown type " + qName);
    }

    public Value<T> valueOf(T value) {
        return new Value<>(value);
    }

    public Object fromJson(String json) {
        try {
            return toValue(MAPPER.readTree(json)).getValue();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not JSON: " + e.getMessage(), e);
        }
    }

    private static Value<?> toValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return STRING.valueOf(null);
        }
        if (node.isObject()) {
            Map<String, Value<?>> entries = new LinkedHashMap<>();
            node.fields().forEachRemaining(e -> entries.put(e.getKey(), toValue(e.getValue())));
            return DICTIONARY.valueOf(new ImmutableDictionary(entries));
        }
        if (node.isArray()) {
            if (node.size() > 0 && StreamSupport.stream(node.spliterator(), false).allMatch(JsonNode::isObject)) {
                return LIST_OF_DICTIONARY.valueOf(StreamSupport.stream(node.spliterator(), false)
                    .map(n -> (ImmutableDictionary) toValue(n).getValue()).toArray(ImmutableDictionary[]::new));
            }
            return LIST_OF_STRING.valueOf(StreamSupport.stream(node.spliterator(), false)
                .map(JsonNode::asText).toArray(String[]::new));
        }
        if (node.isBoolean()) {
            return BOOLEAN.valueOf(node.booleanValue());
        }
        if (node.isInt()) {
            return INTEGER.valueOf(node.intValue());
        }
        if (node.isIntegralNumber()) {
            return LONG.valueOf(node.longValue());
        }
        if (node.isNumber()) {
            return DOUBLE.valueOf(node.doubleValue());
        }
        return STRING.valueOf(node.asText());
    }
}
