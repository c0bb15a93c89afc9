/*
 * Stand-in for GeoTools' org.opengis.filter.Filter (not served by a registry): a test on a feature.
 */
package org.opengis.filter;

public interface Filter {

    boolean evaluate(Object feature);
}
