/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS (not served by a registry): only the members
 * this project calls, handing the work on to Apache SIS. Axis order is as the authority defines.
 * parseWKT gives a WKT1 datum that is EPSG 6326 (gdalsrsinfo's WGS_1984) and has no TOWGS84 a zero
 * TOWGS84, so that SIS takes it as WGS 84, as GeoTools matches it by name, and another datum's
 * TOWGS84 shift to it applies.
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
            if (!wkt.contains("TOWGS84")) {
                wkt = wkt.replaceFirst("AUTHORITY\\[\"EPSG\",\\s*\"6326\"\\]", "TOWGS84[0,0,0,0,0,0,0],$0");
            }
            return org.apache.sis.referencing.CRS.fromWKT(wkt);
        } catch (org.opengis.util.FactoryException e) {
            throw new FactoryException(e);
        }
    }
}
