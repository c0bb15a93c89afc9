/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.JTSFactoryFinder (not served by a registry):
 * hands out one shared JTS GeometryFactory.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.GeometryFactory;

public final class JTSFactoryFinder {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private JTSFactoryFinder() {
    }

    public static GeometryFactory getGeometryFactory() {
        return FACTORY;
    }
}
