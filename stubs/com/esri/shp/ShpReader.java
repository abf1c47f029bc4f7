/*
 * Stand-in for com.esri.shp.ShpReader, which no registry serves: a small working replacement that
 * reads the records of an ESRI shapefile into esri-geometry polygons, one path a part.
 */
package com.esri.shp;

import com.esri.core.geometry.Polygon;

import java.io.DataInputStream;
import java.io.IOException;

public class ShpReader {

	private final DataInputStream in;
	private final ShpHeader header;
	/** Bytes read so far, the 100-byte header included. */
	private long position = 100;

	public ShpReader(DataInputStream in) throws IOException {
		this.in = in;
		this.header = new ShpHeader(in);
	}

	public ShpHeader getHeader() {
		return header;
	}

	public boolean hasMore() {
		return position < header.fileLength * 2L;
	}

	/**
	 * Reads the next record: big-endian record number and content length, then the little-endian
	 * shape type, box, part and point counts, part starts and x/y points. A null shape gives an
	 * empty polygon; bytes past the x/y points (z and m values) are skipped.
	 */
	public Polygon readPolygon() throws IOException {
		in.readInt(); // record number
		int contentBytes = in.readInt() * 2;
		position += 8 + contentBytes;
		Polygon polygon = new Polygon();
		int read = 4;
		if (readInt() != 0) {
			in.skipNBytes(32); // box
			int numParts = readInt();
			int numPoints = readInt();
			int[] parts = new int[numParts];
			for (int i = 0; i < numParts; i++) {
				parts[i] = readInt();
			}
			int part = 0;
			for (int i = 0; i < numPoints; i++) {
				double x = readDouble();
				double y = readDouble();
				if (part < numParts && parts[part] == i) {
					polygon.startPath(x, y);
					part++;
				} else {
					polygon.lineTo(x, y);
				}
			}
			read += 40 + 4 * numParts + 16 * numPoints;
		}
		in.skipNBytes(contentBytes - read);
		return polygon;
	}

	private int readInt() throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private double readDouble() throws IOException {
		return Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
	}
}
