/*
 * Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffWriteParams (not served by a registry):
 * the default write settings, which carry nothing here.
 */
package org.geotools.gce.geotiff;

public class GeoTiffWriteParams {
}
