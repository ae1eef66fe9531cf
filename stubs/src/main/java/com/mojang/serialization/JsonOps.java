// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps: the Gson JSON format.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps instanceof DelegatingOps<U> delegating) return convertTo(delegating.delegate, input);
        if (outOps instanceof JsonOps) return (U) input;
        // Any format other than JSON, reached directly or through delegating ops, throws in this
        // stub, while the real JsonOps converts into any DynamicOps.
        throw new UnsupportedOperationException("Only JSON is supported by the stand-in: " + outOps);
    }
}
