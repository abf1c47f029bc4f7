/*
 * Stand-in for com.esri.shp.ShpHeader, which no registry serves: a small working replacement that
 * reads the 100-byte main file header of an ESRI shapefile, with only what this project needs.
 */
package com.esri.shp;

import java.io.DataInputStream;
import java.io.IOException;

public class ShpHeader {

	/** Length of the whole file in 16-bit words, as the header gives it (big-endian, byte 24). */
	public final int fileLength;

	public ShpHeader(DataInputStream in) throws IOException {
		in.skipNBytes(24);
		fileLength = in.readInt();
		in.skipNBytes(72); // version, shape type and the bounding box of the file
	}
}
