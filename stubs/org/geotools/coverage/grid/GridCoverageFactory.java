/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.GridCoverageFactory (not served by a registry):
 * a coverage is a raster with its envelope; the sample ranges, units, colours and hints are not kept.
 */
package org.geotools.coverage.grid;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.WritableRaster;

import javax.measure.Unit;

import org.geotools.geometry.Envelope2D;

public class GridCoverageFactory {

    public GridCoverage2D create(CharSequence name, WritableRaster raster, Envelope2D envelope, double[] minValues,
            double[] maxValues, Unit<?> units, Color[][] colors, RenderingHints hints) {
        return new GridCoverage2D(raster, envelope);
    }
}
