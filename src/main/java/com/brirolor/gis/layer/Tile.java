package com.brirolor.gis.layer;

import com.brirolor.imageio.ImageUtils;
import com.brirolor.util.FileUtils;
import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.Lock;

/**
 * 瓦片操作
 * 
 */
public class Tile {

	private Layer layer;

	// x index
	private int tx;

	// y index
	final int ty;

	// zoom level
	final int zoom;

	/**
	 * Argument order is zoom, ty, tx, with y before x. Every internal caller relies on this order.
	 */
	Tile(Layer layer, int zoom, int ty, int tx) {
		this.layer = layer;
		this.zoom = zoom;
		this.tx = tx;
		this.ty = ty;
	}

	/**
	 * Returns the envelope of the Tile.
	 */
	public Envelope getEnvelope() {
		return layer.tileCapacity.getTileEnvelope(zoom, ty, tx);
	}

	/**
	 * Returns the image width of the Tile.
	 */
	public int getWidth() {
		return layer.tileCapacity.getTileWidth();
	}

	/**
	 * Returns the image height of the Tile.
	 */
	public int getHeight() {
		return layer.tileCapacity.getTileHeight();
	}

	/**
	 * Resolution for current raster.
	 * 
	 * @return Resolution
	 */
	public double getResolution() {
		return layer.tileCapacity.getResolution(zoom);
	}

	/**
	 * 获取代理的瓦片图像文件
	 * 
	 * @throws Exception
	 */
	public File getImageFile() throws Exception {
		// The write lock is held for the whole build and descend, so one tile is built by one
		// thread. Ancestor lookups call getImageFile recursively while it is still held.
		Lock wlock = layer.lock.writeLock();
		wlock.lock();
		try {
			File target = layer.tileSource.getTileImageFile(this);
			// An existing file, or any negative ty, is returned without building. The caller must
			// check exists().
			if (target.exists() || ty < 0) {
				return target;
			}
			layer.tileSource.buildTileImage(this, target);
			// 向下缩放瓦片
			if (layer.isAllowTileImageDescend()) {
				// The source built nothing, so derive this tile by enlarging the nearest ancestor
				// that has an image.
				if (!target.exists()) {
					int tileWidth = layer.tileCapacity.getTileWidth();
					int tileHeight = layer.tileCapacity.getTileHeight();
					Tile cur = this;
					File child = null;
					Stack<Tile> stack = new Stack<>();
					String fextname = FileUtils.getFileExtName(target.getName());
					Tile parent;
					// Walk up one zoom level per step, halving the indices rounded down, e.g.
					// (z5, y3, x7) becomes (z4, y1, x3) and x -1 stays x -1. Each ancestor is
					// resolved through getImageFile and may itself be built. The stack keeps the
					// tiles below the first ancestor found.
					while ((parent = (cur.zoom == 0 ? null
							: new Tile(cur.layer, cur.zoom - 1, cur.ty >> 1, cur.tx >> 1))) != null) {
						child = parent.getImageFile();
						if (child.exists()) {
							break;
						}
						stack.push(cur);
						cur = parent;
					}
					cur = parent;
					// If no ancestor has an image up to zoom 0, parent is null and the tile stays
					// missing.
					if (cur != null) {
						for (;;) {
							// 放大2倍
							File targetBig = File.createTempFile("ti_", fextname);
							// Enlarge the ancestor image to twice the tile size, so each quadrant
							// is one full tile.
							ImageUtils.resize(targetBig, child, tileWidth << 1, tileHeight << 1, true);

							// 裁切成四块
							File f1 = File.createTempFile("ti_", fextname);
							File f2 = File.createTempFile("ti_", fextname);
							File f3 = File.createTempFile("ti_", fextname);
							File f4 = File.createTempFile("ti_", fextname);
							// The clip offsets must pair with the tiles array below: tileHeight
							// goes with ty+1 and tileWidth with tx+1.
							ImageUtils.clip(f1, targetBig, 0, 0, tileWidth, tileHeight);
							ImageUtils.clip(f2, targetBig, 0, tileHeight, tileWidth, tileHeight);
							ImageUtils.clip(f3, targetBig, tileWidth, 0, tileWidth, tileHeight);
							ImageUtils.clip(f4, targetBig, tileWidth, tileHeight, tileWidth, tileHeight);

							// 加入到指定瓦片
							int tx = cur.tx << 1;
							int ty = cur.ty << 1;
							int tz = cur.zoom + 1;
							Tile[] tiles = new Tile[] { new Tile(cur.layer, tz, ty, tx),
									new Tile(cur.layer, tz, ty + 1, tx), new Tile(cur.layer, tz, ty, tx + 1),
									new Tile(cur.layer, tz, ty + 1, tx + 1) };
							copyToTile(tiles[0], f1);
							copyToTile(tiles[1], f2);
							copyToTile(tiles[2], f3);
							copyToTile(tiles[3], f4);

							targetBig.delete();
							f1.delete();
							f2.delete();
							f3.delete();
							f4.delete();

							if (stack.isEmpty()) {
								break;
							}

							// The next source image is the one just written for the popped tile.
							// The last pass writes target itself.
							cur = stack.pop();
							child = layer.tileSource.getTileImageFile(cur);
						}
					}
				}
			}
			if (layer.getTileCapacity().isDebugEnabled() && target.exists()) {
				ImageUtils.printText(target, String.format("%d, %d", this.getNoWrapTx(), this.ty));
			}
			return target;
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * Never overwrites an existing image, so tiles already built keep priority.
	 */
	private static void copyToTile(Tile tile, File file) throws Exception {
		File ret = tile.layer.tileSource.getTileImageFile(tile);
		if (ret.exists()) {
			return;
		}
		FileUtils.copyFile(file, ret, new FileUtils.CopyFileOption[0]);
	}

	/**
	 * 计算给定坐标在当前图层对应像素上的位置
	 * 
	 * @return 相对瓦片左上角的像素偏移 x, y；坐标不在瓦片范围内时返回 null
	 */
	public int[] atEnvelopeOffset(double x, double y) {
		Envelope e = getEnvelope();

		if (!e.contains(x, y)) {
			return null;
		}

		double x1 = x - e.getMinX();
		// Offsets are measured down from the top edge. Example: resolution 10, minX 1000, maxY
		// 5000, point (1255, 4980) gives {26, 2}.
		double y1 = e.getMaxY() - y;

		int[] ret = new int[] { 0, 0 };
		double resolution = layer.tileCapacity.getResolution(zoom);
		// contains() includes the edges, so rounding can yield the tile width or height itself.
		ret[0] = (int) Math.round(x1 / resolution);
		ret[1] = (int) Math.round(y1 / resolution);
		return ret;
	}

	/**
	 * Returns the Layer.
	 */
	public Layer getLayer() {
		return layer;
	}

	/**
	 * Returns x index.
	 */
	public int getTx() {
		return tx;
	}

	/**
	 * Returns x index wrapped into the tile matrix width.
	 */
	public int getNoWrapTx() {
		long max = layer.tileCapacity.getTileMatrixWidth(zoom);
		// Wrap into [0, matrix width), e.g. width 4: tx -1 → 3, tx 5 → 1.
		int ret = (int) (tx % max);
		if (ret < 0) {
			ret += max;
		}
		return ret;
	}

	/**
	 * Returns y index.
	 */
	public int getTy() {
		return ty;
	}

	/**
	 * Returns zoom level of the Tile.
	 */
	public int getZoom() {
		return zoom;
	}

	@Override
	public String toString() {
		return String.format("layer:[%s], zoom:%d, x:%d(%d), y:%d", layer, zoom, tx, getNoWrapTx(), ty);
	}

	@Override
	public boolean equals(Object o) {

		if (o == this) {
			return true;
		}

		if (o == null || !(o instanceof Tile)) {
			return false;
		}
		Tile t = (Tile) o;
		// Compares the raw tx, so tx -1 and tx 3 on a width-4 matrix are unequal even though they
		// share one file.
		if (!layer.equals(t.layer) || t.zoom != this.zoom || t.tx != this.tx || t.ty != this.ty) {
			return false;
		}
		return true;
	}

	/**
	 * 根据size获取TileMatrix
	 */
	public Tile[][] getMetaTiles(int size) {
		// Size must be odd and at least 3. Size 3 gives pitch 1 and a 3x3 grid centred on this
		// tile.
		if (size < 3 || size % 2 == 0) {
			throw new IllegalArgumentException();
		}

		int pitch = (size - 1) / 2;

		// 仅在缩放等级3及以上且不越界时使用
		if (zoom < 3 || ty < pitch || ty >= layer.tileCapacity.getTileMatrixHeight(zoom) - pitch) {
			return null;
		}

		long max = layer.tileCapacity.getTileMatrixWidth(zoom);

		{
			// No negative adjustment here. A negative tx gives a negative remainder and the method
			// returns null.
			int tx = (int) (this.tx % max);
			if (tx < pitch || tx >= max - pitch) {
				return null;
			}
		}

		List<Tile[]> ret = new ArrayList<>();
		int ty = this.ty - pitch;
		int tx = this.tx - pitch;
		// ret[k][l] is the tile at (ty - pitch + k, tx - pitch + l), so rows are y and columns are
		// x.
		for (int k = 0; k < size; k++) {
			int x = tx;
			List<Tile> row = new ArrayList<>();
			for (int l = 0; l < size; l++) {
				row.add(new Tile(layer, zoom, ty, x++));
			}
			ret.add(row.toArray(new Tile[row.size()]));
			ty++;
		}
		return ret.toArray(new Tile[ret.size()][]);
	}

}
