/*
 * Represents one dated tile layer: a name, an optional yyMMdd date, a tile grid and a tile source
 * whose optional boundary decides which tiles and geometries belong to it. getTile checks the
 * index, builds the tile and drops it when its envelope lies wholly outside the boundary, and
 * locateTile first maps longitude and latitude to an index. LayerManager builds layers and stores
 * their group name as a property. Equality depends only on the tile source, and lockAndDo holds
 * the write side of the layer's lock.
 */
package com.brirolor.gis.layer;

import com.vividsolutions.jts.geom.Geometry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.geotools.geometry.jts.JTS;

/**
 * 栅格图层
 */
public final class Layer
{
	/**
	 * name and ymd are package-visible so that LayerManager can sort and match on them directly.
	 */
	final String name;
	final String ymd;
	private String longDateYmd;
	
	public final String getLongDateymd(){
		return longDateYmd;
	}
	
	final TileCapacity tileCapacity;
	final TileSource tileSource;
	
	final ReadWriteLock lock = new ReentrantReadWriteLock();
	
	Layer(String name, String ymd, TileCapacity tileCapacity, TileSource tileSource) throws ParseException{
		this.name = name;
		this.ymd = ymd;
		this.tileCapacity = tileCapacity;
		this.tileSource = tileSource;
		
		// A six-digit yyMMdd date is reformatted as yyyy-MM-dd. A null or empty ymd gives an empty
		// long date, and an unparseable one makes the constructor throw ParseException.
		if(ymd != null && ymd.length() > 0)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
			Date date = dateFormat.parse(ymd);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			longDateYmd = dateFormat.format(date);
		}
		else
			longDateYmd = "";
	}

	/**
	 * 根据层号、四叉树索引找一个Tile
	 * @param zoom
	 * @param ty 所属行号
	 * @param tx 所属列号
	 * @return 找不到返回null
	 */
	public final Tile getTile(int zoom, int ty, int tx){
		tileCapacity.validTileIndex(zoom, ty, tx);
		
		// With no boundary, every index that passes the check yields a tile. Otherwise the tile
		// envelope is turned into a polygon and tested against the boundary.
		Tile tile = new Tile(this, zoom, ty, tx);

		//判断瓦片地图边界是否与瓦片范围不相交
		if(tileSource.boundary != null && tileSource.boundary.disjoint(JTS.toGeometry(tile.getEnvelope())))
			return null;
		
		return tile;
	}

	/**
	 * 根据经纬度查找Tile
	 * @param zoom
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @return 找不到返回null
	 */
	public final Tile locateTile(int zoom, double longitude, double latitude){
		int[] tyx = tileCapacity.getTileIndex(zoom, longitude, latitude);
		// getTileIndex returns the column first, so element 0 goes in as tx and element 1 as ty.
		return getTile(zoom, tyx[1], tyx[0]);
	}

	/**
	 * 判断一个几何体是否与图层边界不相交
	 * @param geometry 几何体
	 * @return 如果图层没有边界或者与边界相交，返回false
	 */
	public final boolean disjoint(Geometry geometry){
		if(tileSource.boundary != null && tileSource.boundary.disjoint(geometry))
			return true;
		return false;
	}
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so setProperty with a null name or value
	 * throws NullPointerException.
	 */
	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	public final Object getProperty(String name){
		return properties.get(name);
	}

	public final void setProperty(String name, Object value){
		properties.put(name, value);
	}
	
	@Override
	public final String toString(){
		return String.format("group: %s, name: %s, date: %s", getProperty("groupName"), name, ymd);
	}

	public final String getName() {
		return name;
	}

	public final String getDateymd() {
		return ymd;
	}

	public final TileCapacity getTileCapacity() {
		return tileCapacity;
	}

	public final TileSource getTileSource() {
		return tileSource;
	}
	
	@Override
	public final boolean equals(Object other){
		if (other == this)
			return true;
		
		if (other == null || !(other instanceof Layer))
			return false;
		Layer o = (Layer) other;
		
		// Only the tile source is compared, so two layers with different names or dates but the
		// same source are equal. List.remove in LayerManager.removeLayer matches layers by this
		// test.
		if(tileSource == o.tileSource)
			return true;
		
		if(tileSource == null || o.tileSource == null)
			return false;
		
		return tileSource.equals(o.tileSource);
	}

	/**
	 * Runs r while holding this layer's write lock, so no tile image is built alongside.
	 */
	public final void lockAndDo(Runnable r){
		Lock lock = this.lock.writeLock();
		lock.lock();
		try{
			r.run();
		}finally{
			lock.unlock();
		}
	}
	
	private boolean allowTileImageDescend;
	
	/**
	 * 是否允许从父层复制Image到子层
	 */
	public final boolean isAllowTileImageDescend() {
		return allowTileImageDescend;
	}

	public final void setAllowTileImageDescend(boolean allowTileImageDescend) {
		this.allowTileImageDescend = allowTileImageDescend;
	}
}
