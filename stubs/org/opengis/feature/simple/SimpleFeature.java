/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature (not served by a registry): the
 * attribute values of one feature, in the order of its type.
 */
package org.opengis.feature.simple;

import java.util.HashMap;
import java.util.Map;

public class SimpleFeature {

    private final SimpleFeatureType type;
    private final Object[] values;
    private final Map<Object, Object> userData = new HashMap<>();

    public SimpleFeature(SimpleFeatureType type) {
        this.type = type;
        this.values = new Object[type.getAttributeCount()];
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    public SimpleFeatureType getType() {
        return type;
    }

    /** Null for a name the type lacks. */
    public Object getAttribute(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : values[i];
    }

    public void setAttribute(String name, Object value) {
        int i = type.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No attribute " + name);
        }
        values[i] = value;
    }

    public Map<Object, Object> getUserData() {
        return userData;
    }
}
