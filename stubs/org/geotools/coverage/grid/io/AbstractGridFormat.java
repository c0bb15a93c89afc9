/*
 * Stand-in for GeoTools' org.geotools.coverage.grid.io.AbstractGridFormat (not served by a
 * registry): the write-parameters descriptor, built with Apache SIS's ParameterBuilder.
 */
package org.geotools.coverage.grid.io;

import org.apache.sis.parameter.ParameterBuilder;
import org.opengis.parameter.ParameterDescriptor;

public abstract class AbstractGridFormat {

    public static final ParameterDescriptor<Object> GEOTOOLS_WRITE_PARAMS =
            new ParameterBuilder().addName("WriteParameters").create(Object.class, null);
}
