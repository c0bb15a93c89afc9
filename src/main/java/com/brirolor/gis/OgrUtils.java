/*
 * Helpers for GeoTools vector data: open a store from a file, read every feature of one type that
 * matches a filter into a list, build a bounding-box filter, and write features into a store.
 * saveToDataStore creates the schema from the first feature and then drives copyFeature, which
 * fills each feature the writer supplies attribute by attribute.
 */
package com.brirolor.gis;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.filter.text.ecql.ECQL;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public class OgrUtils
{
	/**
	 * DataStoreFinder tries each registered factory against the single url parameter and returns
	 * null when none accepts it, so callers must check the result.
	 */
	public static DataStore openDataStore(File file) throws IOException{
		Map<String, Object> params = new HashMap<>();
		params.put("url", file.toURI().toURL());
		
		return DataStoreFinder.getDataStore(params);
	}
	
	public static List<SimpleFeature> findAllFeature(DataStore ds, String typeName, Filter filter) throws IOException{
		FeatureCollection<SimpleFeatureType, SimpleFeature> features = ds.getFeatureSource(typeName).getFeatures(filter);
		
		List<SimpleFeature> fs = new ArrayList<>();
		
		// All matching features are held in memory at once; try-with-resources closes the iterator
		// even if next throws, which releases the store's reader.
		try(FeatureIterator<SimpleFeature> it = features.features()){
			while(it.hasNext()){
				fs.add(it.next());
			}
		}
		
		return fs;
	}
	
	public static Filter makeBoxFilter(double minx, double miny, double maxx, double maxy) throws Exception{
		// The geometry attribute must be named the_geom. %f writes six decimals with a dot in any
		// locale, e.g. 1.5 becomes 1.500000.
		return ECQL.toFilter(String.format(Locale.ROOT, "BBOX(the_geom, %f, %f, %f, %f)", minx, miny, maxx, maxy));
	}
	
	/**
	 * The schema comes only from the first feature, and createSchema runs before the writer opens.
	 * The writer appends to whichever type name the store lists first. A null or empty array
	 * throws before the store is touched.
	 */
	public static void saveToDataStore(DataStore dataStore, SimpleFeature... features) throws IOException{
		if(features == null || features.length == 0)
			throw new IllegalArgumentException();
		SimpleFeatureType ft = features[0].getFeatureType();

		FeatureWriter<SimpleFeatureType, SimpleFeature> writer = null;
		try{
			dataStore.createSchema(ft);
			writer = dataStore.getFeatureWriterAppend(dataStore.getTypeNames()[0], Transaction.AUTO_COMMIT);
			for(SimpleFeature f: features){
				copyFeature(f, writer);
			}
		}finally{
			if(writer != null)
				writer.close();
		}
	}

	/**
	 * On an append writer, next yields a fresh feature of the store's type. Attributes are copied
	 * by the target's own names, so source attributes the target lacks are left out. write then
	 * stores the feature under auto-commit.
	 */
	private static void copyFeature(SimpleFeature f, FeatureWriter<SimpleFeatureType, SimpleFeature> writer) throws IOException {
		SimpleFeature f2 = writer.next();
		
		int n = f2.getType().getAttributeCount();
		for(int i = 0; i < n; ++i){
			String an = f2.getType().getDescriptor(i).getLocalName();
			f2.setAttribute(an, f.getAttribute(an));
		}
		if(f.getUserData().size() > 0)
			f2.getUserData().putAll(f.getUserData());
		
		writer.write();
	}
}
