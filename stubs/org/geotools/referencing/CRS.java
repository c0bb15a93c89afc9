/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS (not served by a registry): only the members
 * this project calls, handing the work on to Apache SIS. Axis order is as the authority defines.
 */
package org.geotools.referencing;

import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public final class CRS {

    private CRS() {
    }

    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.forCode(code);
        } catch (org.opengis.util.FactoryException e) {
            throw new FactoryException(e);
        }
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target)
            throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.findOperation(source, target, null).getMathTransform();
        } catch (org.opengis.util.FactoryException e) {
            throw new FactoryException(e);
        }
    }

    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.fromWKT(wkt);
        } catch (org.opengis.util.FactoryException e) {
            throw new FactoryException(e);
        }
    }
}
