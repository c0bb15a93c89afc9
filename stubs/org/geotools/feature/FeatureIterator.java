/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureIterator (not served by a registry).
 */
package org.geotools.feature;

import java.util.Iterator;

public class FeatureIterator<F> implements AutoCloseable {

    private final Iterator<F> it;

    FeatureIterator(Iterator<F> it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public F next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
