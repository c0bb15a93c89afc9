/*
 * Stand-in for GeoTools' org.geotools.data.Transaction (not served by a registry).
 */
package org.geotools.data;

public interface Transaction {

    Transaction AUTO_COMMIT = new Transaction() {
    };
}
