/*
 * Keeps a process-wide registry of layers, keyed by group and then by layer name, where each name
 * holds its dated versions newest first. Changes take the write lock and queries take the read
 * lock. tileMatrixSets is a separate concurrent map that getTileCapabilities reads without the
 * lock. findAllTiles and getOverlayLayers both go through collectLayers, which applies the two
 * once-only predicates, so both predicates must be set before those queries reach a group that has
 * layers, or the call throws NullPointerException.
 */
package com.brirolor.gis.layer;

import com.brirolor.gis.GeoUtils;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class LayerManager {
	/**
	 * group-name-layer
	 */
	private static final Map<String, Map<String, List<Layer>>> groups = new HashMap<String, Map<String, List<Layer>>>();
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Holds one matrix-set XML fragment per group; removeLayer leaves these entries in place.
	 */
	private static final Map<String, String> tileMatrixSets = new ConcurrentHashMap<String, String>();

	interface PairVisitor<T, U> {
		void accept(T t, U u);
	}

	static Predicate<Object> layerAccessTest; // par = (Layer/String(layerName))
	static Predicate<Object[]> layerSelectTest; // par{groupName, index,
												// Layer}

	public static Layer addLayer(String groupName, final String layername,
			String ymd, TileSource tileSource, TileCapacity cap)
			throws Exception {
		Lock lock = LayerManager.lock.writeLock();
		lock.lock();
		try {
			// The Layer constructor parses ymd, so a bad date throws here before any map is
			// changed.
			Layer layer = new Layer(layername, ymd, cap, tileSource);
			layer.setProperty("groupName", groupName);

			Map<String, List<Layer>> group = groups.get(groupName);
			if (group == null) {
				group = new HashMap<String, List<Layer>>();
				groups.put(groupName, group);
			}

			List<Layer> item = group.get(layername);
			if (item == null) {
				item = new ArrayList<Layer>();
				group.put(layername, item);
			}

			item.add(layer);
			// All layers in one list share the same name, so the name comparison always ties and
			// the order is by ymd descending with null last. For ymd values "a", "c", null and ""
			// the list becomes c, a, "", null, because the empty string compares lowest.
			Collections.sort(item, new Comparator<Layer>() {
				@Override
				public int compare(Layer a, Layer b) {
					// name正序 ymd倒序 无ymd在后
					int cmp = a.name.compareTo(b.name);
					if (cmp != 0)
						return cmp;
					if (a.ymd == null || b.ymd == null)
						return a.ymd == b.ymd ? 0 : a.ymd == null ? 1 : -1;
					return -a.ymd.compareTo(b.ymd);
				}
			});

			// Only the first layer added to a group sets its matrix set; capacities of later
			// layers in the same group are ignored.
			if (!tileMatrixSets.containsKey(groupName))
				tileMatrixSets.put(groupName, cap.getTileMatrixSet(groupName));

			return layer;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 从管理器中移除图层
	 * 
	 * @param layer
	 */
	public static void removeLayer(Layer layer) {
		if (layer == null)
			return;

		Lock lock = LayerManager.lock.writeLock();
		lock.lock();
		try {
			// The group is read from the property that addLayer set. A missing group or name
			// throws, but a layer absent from an existing list is passed over, because List.remove
			// then returns false.
			String groupName = (String) layer.getProperty("groupName");

			Map<String, List<Layer>> group = groups.get(groupName);
			if (group == null)
				throw new IllegalArgumentException("Not found layer=" + layer);

			List<Layer> item = group.get(layer.name);
			if (item == null)
				throw new IllegalArgumentException("Not found layer=" + layer);

			// List.remove uses Layer.equals, so it drops the first entry with an equal tile
			// source. An emptied name list is removed, while the group map itself stays even when
			// empty.
			item.remove(layer);
			if (item.size() == 0)
				group.remove(layer.name);
		} finally {
			lock.unlock();
		}
	}

	interface Visitor<T> {
		void accept(T v);
	}

	/**
	 * 根据分组/层号/行列号查询所有Tile
	 * 
	 * @param groupName
	 * @param zoom
	 * @param ty
	 * @param tx
	 * @return
	 */
	public static List<Tile> findAllTiles(String groupName, final int zoom,
			final int ty, final int tx) {
		Lock lock = LayerManager.lock.readLock();
		lock.lock();
		try {
			final List<Tile> list = new ArrayList<Tile>();

			Visitor<Layer> visitor = new Visitor<Layer>() {
				@Override
				public void accept(Layer layer) {
					// A layer whose boundary misses the tile gives null and is left out, so the
					// list may be shorter than the set of layers visited.
					Tile tile = layer.getTile(zoom, ty, tx);
					if (tile != null)
						list.add(tile);
				}
			};

			for (Layer layer : collectLayers(groupName))
				visitor.accept(layer);

			return list;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 根据经纬度查找图层
	 * 
	 * @param longitude
	 * @param latitude
	 */
	public static List<Layer> getOverlayLayers(String groupName,
			final double longitude, final double latitude) {
		Lock lock = LayerManager.lock.readLock();
		lock.lock();
		try {
			final List<Layer> list = new ArrayList<Layer>();
			// The point is built with longitude first. Layers without a boundary are never
			// disjoint, so they always join the list.
			final Point point = GeoUtils
					.createPoint(new double[] { longitude, latitude })[0];

			Visitor<Layer> visitor = new Visitor<Layer>() {
				@Override
				public void accept(Layer layer) {
					if (layer.disjoint(point))
						return;
					list.add(layer);
				}
			};

			for (Layer layer : collectLayers(groupName))
				visitor.accept(layer);

			return list;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Both callers hold the read lock when calling this. It returns at most one layer per layer
	 * name, in the group map's iteration order, and an empty list for an unknown group.
	 */
	private static List<Layer> collectLayers(String groupName) {
		final List<Layer> list = new ArrayList<>();
		Map<String, List<Layer>> items = groups.get(groupName);
		// One args array is reused for every select test in this call, so the predicate must read
		// it during the call and not keep it.
		final Object[] selectArgs = new Object[3];
		if (items != null) {
			PairVisitor<String, List<Layer>> groupVisitor = new PairVisitor<String, List<Layer>>() {
				@Override
				public void accept(String layerName, List<Layer> layers) {
					// A name that fails the access test hides all of its dates; otherwise each
					// dated layer is checked on its own.
					if (!layerAccessTest.test(layerName)) // 没权限
						return;

					List<Layer> accessed = new ArrayList<Layer>();
					for (Layer layer : layers) {
						if (layerAccessTest.test(layer)) // 有权限
							accessed.add(layer);
					}

					// The first accessed layer that the select test accepts wins. If none does,
					// index 0 is taken, which is the newest date given the sort in addLayer.
					// Example: with accessed [newer, older] and a test accepting only index 1,
					// older is returned.
					boolean selected = false;
					for (int i = 0; i < accessed.size(); i++) {
						selectArgs[0] = groupName;
						selectArgs[1] = i;
						selectArgs[2] = accessed.get(i);

						if (layerSelectTest.test(selectArgs)) {
							selected = true;
							list.add(accessed.get(i));
							break;
						}
					}

					if (!selected && accessed.size() > 0)
						list.add(accessed.get(0));
				}
			};

			for (Map.Entry<String, List<Layer>> entry : items.entrySet()) {
				groupVisitor.accept(entry.getKey(), entry.getValue());
			}
		}
		return list;
	}

	/**
	 * 从管理器里获取指定名称，日期的图层
	 * 
	 * @param layerName
	 * @param dateymd
	 * @return
	 */
	public static Layer getLayer(String groupName, String layerName,
			String dateymd) {
		Lock lock = LayerManager.lock.readLock();
		lock.lock();
		try {
			Map<String, List<Layer>> layers = groups.get(groupName);
			if (layers == null)
				return null;

			List<Layer> list = layers.get(layerName);
			if (list == null)
				return null;

			for (Layer layer : list) {
				// dateymd must not be null. Matching is by exact string, so a layer stored with a
				// null ymd cannot be found here, and among equal dates the first in sort order is
				// returned.
				if (dateymd.equals(layer.ymd))
					return layer;
			}

			return null;
		} finally {
			lock.unlock();
		}
	}

	public static Predicate<Object> getLayerAccessTest() {
		return layerAccessTest;
	}

	/**
	 * Each predicate may be set only once; a second call or a null argument throws
	 * IllegalAccessError.
	 */
	public static void setLayerAccessTest(Predicate<Object> test) {
		if (layerAccessTest != null)
			throw new IllegalAccessError("layerAccessTest already set");
		if (test == null)
			throw new IllegalAccessError("layerAccessTest is null");

		layerAccessTest = test;
	}

	public static Predicate<Object[]> getLayerSelectTest() {
		return layerSelectTest;
	}

	public static void setLayerSelectTest(Predicate<Object[]> test) {
		if (layerSelectTest != null)
			throw new IllegalAccessError("layerSelectTest already set");
		if (test == null)
			throw new IllegalAccessError("layerSelectTest is null");

		layerSelectTest = test;
	}

	public static interface Predicate<T> {
		boolean test(T o);
	}

	/*
	 * 返回GetCapabilities内容
	 */
	public static String getTileCapabilities() {
		String layersString = "";
		String matrixSetString = "";

		// Each group yields one Layer element that uses the group name as title, identifier and
		// matrix-set link, with PNG format and a fixed WGS84 box. All matrix-set fragments are
		// appended after the Layer elements. Iterating the concurrent map needs no lock but may
		// miss groups added meanwhile.
		for (Map.Entry<String, String> entry : tileMatrixSets.entrySet()) {
			String groupName = entry.getKey();
			layersString += "<Layer>" + "<ows:Title>" + groupName
					+ "</ows:Title>" + "<ows:WGS84BoundingBox>"
					+ "<ows:LowerCorner>112.38091 22.647434</ows:LowerCorner>"
					+ "<ows:UpperCorner>113.38663 23.57798</ows:UpperCorner>"
					+ "</ows:WGS84BoundingBox>" + "<ows:Identifier>"
					+ groupName + "</ows:Identifier>"
					+ "<Style isDefault=\"true\">" + "<ows:Identifier/>"
					+ "</Style>" + "<Format>image/png</Format>"
					+ "<TileMatrixSetLink>" + "<TileMatrixSet>" + groupName
					+ "</TileMatrixSet>" + "</TileMatrixSetLink>" + "</Layer>";

			matrixSetString += tileMatrixSets.get(groupName);
		}

		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" "
				+ "xmlns:ows=\"http://www.opengis.net/ows/1.1\" "
				+ "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:gml=\"http://www.opengis.net/gml\" "
				+ "xsi:schemaLocation=\"http://www.opengis.net/wmts/1.0"
				+ " http://schemas.opengis.net/wmts/1.0/wmtsGetCapabilities_response.xsd\" "
				+ "version=\"1.0.0\"><Contents>" + layersString
				+ matrixSetString + "</Contents></Capabilities>";
	}
}
