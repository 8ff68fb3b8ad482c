/*
 * Stand-in for the host's RemoveSensitiveValuesFromIcf: empties the value of each property of a customization file
 * whose key contains password, secret or apiKey.
 */
package com.torneno.designdeployments.icf;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RemoveSensitiveValuesFromIcf {
    private static final Pattern PROPERTY = Pattern.compile("^(\\s*[^#!\\s][^=:]*?\\s*[=:]).*$");

    public byte[] execute(byte[] icf) {
        return emptyValues(icf, key -> {
            String lowerCaseKey = key.toLowerCase(Locale.ROOT);
            return lowerCaseKey.contains("password") || lowerCaseKey.contains("secret") || lowerCaseKey.contains("apikey");
        });
    }

    /** The customization file with the value of each property whose key matches emptied; other lines stay. */
    public static byte[] emptyValues(byte[] icf, Predicate<String> keyMatches) {
        return new String(icf, StandardCharsets.UTF_8).lines()
            .map(line -> {
                Matcher matcher = PROPERTY.matcher(line);
                return matcher.matches() && keyMatches.test(matcher.group(1)) ? matcher.group(1) : line;
            })
            .collect(Collectors.joining("\n", "", "\n"))
            .getBytes(StandardCharsets.UTF_8);
    }
}
