/*
 * Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffReader (not served by a registry): reads
 * the first image of a GeoTIFF and its envelope through Apache SIS's GeoTIFF store.
 */
package org.geotools.gce.geotiff;

import java.io.File;
import java.io.IOException;

import org.apache.sis.coverage.grid.GridCoverage;
import org.apache.sis.storage.DataStore;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.DataStores;
import org.apache.sis.storage.geotiff.GeoTiffStore;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.Envelope2D;
import org.opengis.geometry.Envelope;
import org.opengis.parameter.GeneralParameterValue;

public class GeoTiffReader {

    private final File file;

    public GeoTiffReader(File file) {
        this.file = file;
    }

    public GridCoverage2D read(GeneralParameterValue[] params) throws IOException {
        try (DataStore store = DataStores.open(file.toPath())) {
            GridCoverage coverage = ((GeoTiffStore) store).components().get(0).read(null);
            Envelope e = coverage.getGridGeometry().getEnvelope();
            return new GridCoverage2D(coverage.render(null).copyData(null), new Envelope2D(e.getCoordinateReferenceSystem(),
                    e.getMinimum(0), e.getMinimum(1), e.getSpan(0), e.getSpan(1)));
        } catch (DataStoreException e) {
            throw new IOException(e);
        }
    }

    /**
     * The store is closed after each read, so nothing is left to release.
     */
    public void dispose() {
    }
}
