/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType (not served by a registry): the
 * attribute names of a type, the geometry attribute first.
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

    private final List<String> names;

    public SimpleFeatureType(List<String> names) {
        this.names = names;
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
