/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.GridCoverage2D (not served by a registry):
 * a raster whose first row lies at the top of its envelope.
 */
package org.geotools.coverage.grid;

import java.awt.image.WritableRaster;

import org.geotools.geometry.Envelope2D;

public class GridCoverage2D {

    private final WritableRaster raster;
    private final Envelope2D envelope;

    public GridCoverage2D(WritableRaster raster, Envelope2D envelope) {
        this.raster = raster;
        this.envelope = envelope;
    }

    public WritableRaster getRaster() {
        return raster;
    }

    public Envelope2D getEnvelope2D() {
        return envelope;
    }

    /**
     * The raster lives on the heap alone, so nothing is left to release.
     */
    public void dispose(boolean force) {
    }
}
