/*
 * Stand-in for GeoTools' org.geotools.data.FeatureWriter (not served by a registry): next() hands
 * out a blank feature, write() keeps it, close() stores what was kept.
 */
package org.geotools.data;

import java.io.IOException;

public interface FeatureWriter<T, F> {

    F next() throws IOException;

    void write() throws IOException;

    void close() throws IOException;
}
