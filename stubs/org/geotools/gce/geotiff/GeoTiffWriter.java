/*
 * Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffWriter (not served by a registry): writes
 * the coverage through Apache SIS's GeoTIFF store, replacing an existing file.
 */
package org.geotools.gce.geotiff;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.sis.coverage.grid.GridExtent;
import org.apache.sis.coverage.grid.GridGeometry;
import org.apache.sis.coverage.grid.GridOrientation;
import org.apache.sis.storage.DataStore;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.DataStores;
import org.apache.sis.storage.geotiff.GeoTiffStore;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;

public class GeoTiffWriter {

    private final File file;

    public GeoTiffWriter(File file) {
        this.file = file;
    }

    /**
     * The params argument is ignored here, so write settings such as compression never take
     * effect, unlike GeoTools' GeoTiffWriter, which applies the parameters it is given.
     */
    public void write(GridCoverage2D coverage, GeneralParameterValue[] params) throws IOException {
        BufferedImage image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false,
                false, Transparency.OPAQUE, coverage.getRaster().getDataBuffer().getDataType()), coverage.getRaster(), false, null);
        Envelope2D e = coverage.getEnvelope2D();
        GridGeometry grid = new GridGeometry(new GridExtent(image.getWidth(), image.getHeight()),
                new org.apache.sis.geometry.Envelope2D(e.getCoordinateReferenceSystem(), e.getX(), e.getY(), e.getWidth(), e.getHeight()),
                GridOrientation.REFLECTION_Y);
        Files.deleteIfExists(file.toPath());
        try (DataStore store = DataStores.openWritable(file.toPath(), "GeoTIFF")) {
            ((GeoTiffStore) store).append(image, grid, null);
        } catch (DataStoreException e2) {
            throw new IOException(e2);
        }
    }

    /**
     * The store is closed after each write, so nothing is left to release.
     */
    public void dispose() {
    }
}
