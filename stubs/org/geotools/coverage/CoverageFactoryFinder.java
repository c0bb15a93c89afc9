/*
 * Stand-in for GeoTools' org.geotools.coverage.CoverageFactoryFinder (not served by a registry).
 */
package org.geotools.coverage;

import java.awt.RenderingHints;

import org.geotools.coverage.grid.GridCoverageFactory;

public final class CoverageFactoryFinder {

    private CoverageFactoryFinder() {
    }

    public static GridCoverageFactory getGridCoverageFactory(RenderingHints hints) {
        return new GridCoverageFactory();
    }
}
