/*
 * Stand-in for GeoTools' org.geotools.data.DataStoreFinder (not served by a registry): a shapefile
 * store for the "url" of a .shp file, existing or new; null for anything else.
 */
package org.geotools.data;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public final class DataStoreFinder {

    private DataStoreFinder() {
    }

    public static DataStore getDataStore(Map<String, ?> params) {
        Object url = params.get("url");
        if (!(url instanceof URL) || !"file".equals(((URL) url).getProtocol())
                || !((URL) url).getPath().toLowerCase().endsWith(".shp")) {
            return null;
        }
        try {
            return new DataStore(new File(((URL) url).toURI()));
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
