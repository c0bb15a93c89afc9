/*
 * Stand-in for JAI's javax.media.jai.RasterFactory (not served by a registry): hands on to
 * java.awt.image.Raster.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public final class RasterFactory {

    private RasterFactory() {
    }

    public static WritableRaster createBandedRaster(int dataType, int width, int height, int bands, Point location) {
        return Raster.createBandedRaster(dataType, width, height, bands, location);
    }
}
