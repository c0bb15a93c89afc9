/*
 * Maps each tile to a PNG file under one directory and holds an optional boundary geometry.
 * Building a tile image does nothing here, so Tile.getImageFile then tries to scale an ancestor
 * tile down when the layer allows it.
 */
package com.brirolor.gis.layer;

import com.vividsolutions.jts.geom.Geometry;

import java.io.File;

/**
 * 瓦片数据源
 * 
 */
public class TileSource {

	private final File tiledir;

	// 边界范围
	Geometry boundary;

	public TileSource(File tiledir) {
		this.tiledir = tiledir;
	}

	/**
	 * 生成瓦片，如果该方法为空操作，则将缩放后一级瓦片代理
	 * 
	 * @throws Exception
	 */
	public void buildTileImage(Tile tile, File target) throws Exception {
	}

	/**
	 * 获取瓦片文件路径
	 * 
	 * @throws Exception
	 */
	public File getTileImageFile(Tile tile) throws Exception {
		// The path is zoom/x/y.png with x taken from getNoWrapTx, so wrapped columns share a file;
		// with a matrix 4 wide, tx -1 and tx 3 both use column 3.
		return new File(tiledir, String.format("%d/%d/%d.png", tile.zoom, tile.getNoWrapTx(), tile.ty));
	}

	/**
	 * 获取图层边界
	 */
	public Geometry getBoundary() {
		return boundary;
	}

	/**
	 * 设置边界
	 */
	public void setBoundary(Geometry boundary) {
		this.boundary = boundary;
	}

	/**
	 * 获取瓦片路径
	 */
	public File getTiledir() {
		return tiledir;
	}

}
