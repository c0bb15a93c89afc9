/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureCollection (not served by a registry): the
 * features a query found.
 */
package org.geotools.feature;

import java.util.List;

public class FeatureCollection<T, F> {

    private final List<F> features;

    public FeatureCollection(List<F> features) {
        this.features = features;
    }

    public FeatureIterator<F> features() {
        return new FeatureIterator<>(features.iterator());
    }
}
