/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType (not served by a registry): a
 * type name and its attribute names, the geometry attribute first.
 */
package org.opengis.feature.simple;

import java.util.List;

public class SimpleFeatureType {

    /** The attribute descriptor, known by its name. */
    public static final class Descriptor {
        private final String localName;

        Descriptor(String localName) {
            this.localName = localName;
        }

        public String getLocalName() {
            return localName;
        }
    }

    private final String typeName;
    private final List<String> names;

    public SimpleFeatureType(String typeName, List<String> names) {
        this.typeName = typeName;
        this.names = names;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getAttributeCount() {
        return names.size();
    }

    public Descriptor getDescriptor(int index) {
        return new Descriptor(names.get(index));
    }

    int indexOf(String name) {
        return names.indexOf(name);
    }
}
