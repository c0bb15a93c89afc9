/*
 * Stand-in for GeoTools' org.geotools.data.simple.SimpleFeatureSource (not served by a registry):
 * the features of one store that pass a filter.
 */
package org.geotools.data.simple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public class SimpleFeatureSource {

    private final DataStore store;

    public SimpleFeatureSource(DataStore store) {
        this.store = store;
    }

    /**
     * Unlike GeoTools, where SimpleFeatureSource is an interface, this class filters all of the
     * store's features into a list held in memory.
     */
    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter filter) throws IOException {
        List<SimpleFeature> found = new ArrayList<>();
        for (SimpleFeature f : store.readFeatures()) {
            if (filter.evaluate(f)) {
                found.add(f);
            }
        }
        return new FeatureCollection<>(found);
    }
}
