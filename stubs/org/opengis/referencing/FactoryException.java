/*
 * Stand-in for the FactoryException that GeoTools' GeoAPI keeps in org.opengis.referencing;
 * GeoAPI 3.0.2 has it in org.opengis.util. The CRS stand-in throws it, wrapping the cause.
 */
package org.opengis.referencing;

public class FactoryException extends org.opengis.util.FactoryException {

    public FactoryException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
