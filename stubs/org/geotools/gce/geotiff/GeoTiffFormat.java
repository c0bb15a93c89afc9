/*
 * Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffFormat (not served by a registry): the
 * write parameters, built with Apache SIS's ParameterBuilder, and a reader for a file path.
 */
package org.geotools.gce.geotiff;

import java.io.File;

import org.apache.sis.parameter.ParameterBuilder;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.opengis.parameter.ParameterValueGroup;

public class GeoTiffFormat extends AbstractGridFormat {

    public ParameterValueGroup getWriteParameters() {
        return new ParameterBuilder().addName("GeoTIFF").createGroup(GEOTOOLS_WRITE_PARAMS).createValue();
    }

    public GeoTiffReader getReader(String path) {
        return new GeoTiffReader(new File(path));
    }
}
