/*
 * Stand-in for the UI's sealed state: the state is URL-safe Base64 of a JSON object, read into AppianBindings.
 * The host's encryption is not rebuilt.
 */
package com.torneno.sail;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class BindingsEncryptionHelper {
    private BindingsEncryptionHelper() {
    }

    public static AppianBindings fromEncryptedSerializedState(String serializedState, String salt) {
        String json = new String(Base64.getUrlDecoder().decode(serializedState), StandardCharsets.UTF_8);
        return new AppianBindings((Dictionary) Type.DICTIONARY.fromJson(json));
    }
}
