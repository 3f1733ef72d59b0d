package com.elvenor.helpers;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/** Leaves the fields marked with TOSExcludeFromGson out of the helpers' saved state. */
public class TOSGsonExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(TOSExcludeFromGson.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
