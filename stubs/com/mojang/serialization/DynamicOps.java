// Stand-in for DataFixerUpper's DynamicOps: a format that values are written in. The stand-in's only
// format is Gson's JSON (JsonOps, or RegistryOps over it), so an ops just maps its values to and from
// JSON (these two methods are the stand-in's own).
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    T fromJson(JsonElement json);

    JsonElement toJson(T value);
}
