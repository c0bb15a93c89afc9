/*
 * Stand-in for GeoTools' shapefile org.geotools.data.DataStore (not served by a registry): one
 * shapefile, its type name the file's base name, its geometry attribute "the_geom". Features are
 * read and written by the ogr2ogr program (gdal-bin), with GeoJSON between.
 */
package org.geotools.data;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.geojson.GeoJsonReader;
import com.vividsolutions.jts.io.geojson.GeoJsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureSource;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class DataStore {

    private static final String GEOMETRY = "the_geom";

    /** Keeps the shapefile's field order. */
    private static final ContainerFactory ORDERED = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new LinkedHashMap<>();
        }

        @Override
        public List creatArrayContainer() {
            return new ArrayList<>();
        }
    };

    private final File shp;
    private SimpleFeatureType schema;

    DataStore(File shp) {
        this.shp = shp;
    }

    public String[] getTypeNames() {
        String name = shp.getName();
        return new String[] {name.substring(0, name.length() - 4)};
    }

    /**
     * Any type name is accepted here, whereas the GeoTools shapefile store throws IOException for
     * a name it does not hold.
     */
    public SimpleFeatureSource getFeatureSource(String typeName) {
        return new SimpleFeatureSource(this);
    }

    /** The shapefile is written, with this schema, when the feature writer closes. */
    public void createSchema(SimpleFeatureType type) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < type.getAttributeCount(); i++) {
            names.add(type.getDescriptor(i).getLocalName());
        }
        schema = new SimpleFeatureType(names);
    }

    public List<SimpleFeature> readFeatures() throws IOException {
        Map<?, ?> collection;
        try {
            collection = (Map<?, ?>) new JSONParser().parse(ogr2ogr("-f", "GeoJSON", "/vsistdout/", shp.getPath()), ORDERED);
        } catch (org.json.simple.parser.ParseException e) {
            throw new IOException(e);
        }
        List<SimpleFeature> features = new ArrayList<>();
        SimpleFeatureType type = null;
        GeoJsonReader reader = new GeoJsonReader();
        for (Object o : (List<?>) collection.get("features")) {
            Map<?, ?> f = (Map<?, ?>) o;
            Map<?, ?> properties = (Map<?, ?>) f.get("properties");
            // The attributes come from the first feature's properties, so an empty shapefile
            // yields no type here; GeoTools reads the fields from the .dbf header instead.
            if (type == null) {
                List<String> names = new ArrayList<>();
                names.add(GEOMETRY);
                for (Object key : properties.keySet()) {
                    names.add((String) key);
                }
                type = new SimpleFeatureType(names);
            }
            SimpleFeature feature = new SimpleFeature(type);
            try {
                Object geometry = f.get("geometry");
                feature.setAttribute(GEOMETRY, geometry == null ? null : reader.read(JSONValue.toJSONString(geometry)));
            } catch (ParseException e) {
                throw new IOException(e);
            }
            for (Map.Entry<?, ?> p : properties.entrySet()) {
                feature.setAttribute((String) p.getKey(), p.getValue());
            }
            features.add(feature);
        }
        return features;
    }

    /**
     * typeName and transaction are ignored here, unlike in GeoTools.
     */
    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction transaction) {
        final List<SimpleFeature> kept = new ArrayList<>();
        return new FeatureWriter<SimpleFeatureType, SimpleFeature>() {
            private SimpleFeature current;

            @Override
            public SimpleFeature next() {
                current = new SimpleFeature(schema);
                return current;
            }

            @Override
            public void write() {
                kept.add(current);
            }

            @Override
            public void close() throws IOException {
                writeFeatures(kept);
            }
        };
    }

    private void writeFeatures(List<SimpleFeature> features) throws IOException {
        GeoJsonWriter writer = new GeoJsonWriter();
        writer.setEncodeCRS(false);
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (SimpleFeature f : features) {
            Map<String, Object> properties = new LinkedHashMap<>();
            Object geometry = null;
            for (int i = 0; i < schema.getAttributeCount(); i++) {
                String name = schema.getDescriptor(i).getLocalName();
                // The geometry is recognised by the class of the value, not by the schema's
                // attribute type as in GeoTools.
                if (f.getAttribute(name) instanceof Geometry) {
                    geometry = f.getAttribute(name);
                } else {
                    properties.put(name, f.getAttribute(name));
                }
            }
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"type\":\"Feature\",\"geometry\":")
                    .append(geometry == null ? "null" : writer.write((Geometry) geometry))
                    .append(",\"properties\":").append(JSONValue.toJSONString(properties)).append('}');
        }
        File tmp = File.createTempFile("features_", ".geojson");
        try {
            Files.write(tmp.toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            ogr2ogr("-f", "ESRI Shapefile", "-overwrite", shp.getPath(), tmp.getPath());
        } finally {
            tmp.delete();
        }
    }

    /** Runs ogr2ogr and returns what it printed; its messages go to this process's error stream. */
    private static String ogr2ogr(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("ogr2ogr");
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("ogr2ogr failed: " + cmd);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out;
    }
}
