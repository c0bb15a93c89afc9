/*
 * Runs an external triangulation tool on a set of 2-D points and turns its output into triangle
 * polygons. triangulate writes the points to a node file in tempDir and runs the tool from
 * toolsDir. It treats the presence of the .1.ele file as success, then builds one closed JTS
 * polygon per listed triangle from the caller's own Coordinate objects.
 */
package com.brirolor.gis;

import com.brirolor.util.ExecCmd;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.apache.commons.io.IOUtils;
import org.geotools.geometry.jts.JTSFactoryFinder;

public class Triangulation
{
	private final String toolsDir;
	private final String tempDir;

	public Triangulation(String toolsdir, String tempdir){
		this.toolsDir = toolsdir;
		this.tempDir = tempdir;
	}

	public Geometry[] triangulate(Coordinate... coords) throws Exception{
		int i = 0;
		StringBuilder sb = new StringBuilder();
		// Points are numbered from 0 in input order, so the vertex indices the tool writes back
		// index straight into coords.
		for(Coordinate c: coords){
			sb.append(i++);
			sb.append(' ');
			sb.append(c.x);
			sb.append(' ');
			sb.append(c.y);
			sb.append(" 0\n");
		}
		//输入node文件用于二维三角化
		String polyName = tempDir + "/pts_" + Thread.currentThread().getId();
		// The thread id in the file name keeps threads that share one tempDir from overwriting
		// each other's files.
		try(FileOutputStream fos = new FileOutputStream(polyName + ".node")){
			IOUtils.write(String.format("%d 2 1 0\n", coords.length) + sb.toString(), fos);
		}
		
		//输出文件
		File eleFile = new File(polyName + ".1.ele");
		//确保文件不存在
		if(eleFile.exists())
			eleFile.delete();

		//执行Triangle命令, stdout重定向到sb
		sb.setLength(0);
		ExecCmd.exec2(String.format("\"%s/triangle\" -NQ \"%s.node\"", toolsDir, polyName), sb);
		// The output file's presence is the only success signal, which is why a stale one is
		// deleted first. On failure, the captured console output goes into the exception message.
		if(!eleFile.exists()){
			throw new Exception("Triangulate fault: " + sb.toString());
		}
		
		//解析结果
		Geometry[] triList = null;
		try(BufferedReader br = new BufferedReader(new FileReader(eleFile))){		
			GeometryFactory gf = JTSFactoryFinder.getGeometryFactory();
			
			i = 0;
			String line;
			while((line = br.readLine()) != null){
				line = line.trim();
				if(line.length() == 0 || line.charAt(0) == '#')
					continue;
				String[] pos = line.split(" +");
				// The first data line is a header whose first field is the triangle count, and it
				// sizes the array. For an ele line "0 0 1 2" the polygon is coords[0], coords[1],
				// coords[2], closed by repeating coords[0]. triList stays null if the file holds
				// no data lines.
				if(triList == null){
					triList = new Geometry[Integer.parseInt(pos[0])];
					continue;
				}
				Coordinate[] part = new Coordinate[4];
				part[0] = coords[Integer.parseInt(pos[1])];
				part[1] = coords[Integer.parseInt(pos[2])];
				part[2] = coords[Integer.parseInt(pos[3])];
				part[3] = part[0];
				triList[i++] = gf.createPolygon(part);
			}
		}
		//删除文件
		new File(polyName + ".node").delete();
		eleFile.delete();
		
		return triList;
	}
}
