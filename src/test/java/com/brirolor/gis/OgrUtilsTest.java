/*
 * Before each test, ogr2ogr makes a three-point shapefile from GeoJSON in a temporary folder. The
 * tests open it through OgrUtils, select features with box filters, save them to a new shapefile
 * and read them back, checking the copy with ogrinfo. ogr2ogr and ogrinfo must be on the shell
 * path.
 */
package com.brirolor.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirolor.util.ExecCmd;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.geotools.data.DataStore;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;

public class OgrUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File shp;

    @Before
    public void makeShapefile() throws Exception {
        File json = new File(tmp.getRoot(), "in.geojson");
        // Points a (1.5,1.5), b (5,5) and c (2,3), each with a name and an integer n.
        Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.5,1.5]},\"properties\":{\"name\":\"a\",\"n\":1}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[5,5]},\"properties\":{\"name\":\"b\",\"n\":2}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[2,3]},\"properties\":{\"name\":\"c\",\"n\":3}}]}")
                .getBytes());
        shp = new File(tmp.getRoot(), "pts.shp");
        // The tool output is collected and ignored.
        ExecCmd.exec2(String.format("ogr2ogr -f \"ESRI Shapefile\" \"%s\" \"%s\"", shp, json), new StringBuilder());
    }

    @Test
    public void findFeaturesInABox() throws Exception {
        DataStore ds = OgrUtils.openDataStore(shp);
        // The type name is the file's base name.
        assertEquals("pts", ds.getTypeNames()[0]);
        Locale locale = Locale.getDefault();
        // The German locale stays in force while the filter is built and run, so decimal commas
        // must not break it; the finally block puts the old locale back.
        Locale.setDefault(Locale.GERMANY);
        List<SimpleFeature> found;
        try {
            // The box x 1..2, y 1..3 takes a and c, with c lying on its corner, and leaves out b.
            found = OgrUtils.findAllFeature(ds, "pts", OgrUtils.makeBoxFilter(1, 1, 2, 3));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(2, found.size());
        assertEquals("a", found.get(0).getAttribute("name"));
        assertEquals("POINT (2 3)", GeoUtils.writeWkt((com.vividsolutions.jts.geom.Geometry) found.get(1).getAttribute("the_geom")));
        // A GeoJSON file gives null, not a store.
        assertNull(OgrUtils.openDataStore(new File(tmp.getRoot(), "in.geojson")));
    }

    @Test
    public void saveAndReadBack() throws Exception {
        List<SimpleFeature> all = OgrUtils.findAllFeature(OgrUtils.openDataStore(shp), "pts", OgrUtils.makeBoxFilter(0, 0, 10, 10));
        File copy = new File(tmp.getRoot(), "out/copy.shp");
        // The parent folder is created before a store is opened for a file that does not exist
        // yet.
        copy.getParentFile().mkdirs();
        // Saving into the new store writes all three features.
        OgrUtils.saveToDataStore(OgrUtils.openDataStore(copy), all.toArray(new SimpleFeature[0]));

        StringBuilder info = new StringBuilder();
        ExecCmd.exec2("ogrinfo -al \"" + copy + "\"", info);
        // ogrinfo must see 3 features and a String name field.
        assertTrue(info.toString(), info.toString().contains("Feature Count: 3") && info.toString().contains("name (String)"));
        // The copy's type name follows its own file name.
        List<SimpleFeature> back = OgrUtils.findAllFeature(OgrUtils.openDataStore(copy), "copy", OgrUtils.makeBoxFilter(4, 4, 6, 6));
        assertEquals(1, back.size());
        assertEquals("b", back.get(0).getAttribute("name"));
        // n comes back as a Long.
        assertEquals(2L, back.get(0).getAttribute("n"));
        assertEquals("POINT (5 5)", GeoUtils.writeWkt((com.vividsolutions.jts.geom.Geometry) back.get(0).getAttribute("the_geom")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void savingNothingThrows() throws Exception {
        // Saving with no features is refused.
        OgrUtils.saveToDataStore(OgrUtils.openDataStore(shp));
    }
}
