// Stand-in for authlib's com.mojang.authlib.properties.PropertyMap: a profile's properties, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean putAll(PropertyMap other) {
        // Keeps duplicate properties; authlib's set-based map drops them.
        other.properties.forEach((name, values) -> properties.computeIfAbsent(name, key -> new ArrayList<>()).addAll(values));
        return !other.properties.isEmpty();
    }
}
