/*
 * Loads a shapefile resource into draw2d polylines, one per polygon record, and keeps them with
 * the file header in a ShapeInfo. getWorldMapAsAnImage then plots every path vertex as a white
 * pixel on a grey 360 by 180 image, one pixel per whole unit of longitude and latitude. A map
 * therefore needs a ShapeInfo from loadShape first, and the shared instance field gives a ready
 * object for both calls.
 */
package org.eclipse.sis.utils;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.shp.ShpHeader;
import com.esri.shp.ShpReader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Polyline;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.TransformException;

public class ShpUtils {

	public static ShpUtils instance = new ShpUtils();
	 /**
	  * Convert polygon to polyline
	  */
	 public Polyline createPolyline(Polygon shpPolygon) {
		        Polyline polyline = new Polyline();

		        for (int i = 0; i < shpPolygon.getPointCount(); i++) {
		            Point polygonVertex = shpPolygon.getPoint(i);
		            // Vertices are copied in order into draw2d points, whose coordinates are ints,
		            // so only whole values reach the image.
		            polyline.addPoint(new org.eclipse.draw2d.geometry.Point(polygonVertex.getX(), polygonVertex.getY()));
		        }
		        return polyline;
		    }
	 
    public Image getWorldMapAsAnImage(ShapeInfo geoInfos,CoordinateOperation... crsOperations)
    		  throws MismatchedDimensionException, TransformException {

        // Palette index 0 is the grey background and index 1 is the white used for vertices.
        RGB[] rgbs = {new RGB(200,200,200), new RGB(255, 255, 255)};
            PaletteData paletteData = new PaletteData(rgbs);
            int width = 360;
            int height = 180;
            ImageData imgData = new ImageData (width, height, 8, paletteData);
            
            for(int x=0;x<width;x++) {
            	for(int y=0;y<height;y++) {
                     imgData.setPixel (x,y,0);
            	}
            }
          

            for(Polyline path : geoInfos.getPaths()) {
            	
                  for(int index = 0; index < path.getPoints().size();index++) {
                	  org.eclipse.draw2d.geometry.Point pos  = path.getPoints().getPoint(index);
                	  
                	  int x = pos.x;
                	  int y = pos.y;
                	  
                	  // shift longitude/latitude into image coordinates
                	  x = x +180;
                	  // Example: longitude -180 gives column 0, while latitude 90 gives 180, which
                	  // the clamps below pull back to 179.
                	  y = y +90;
                	  
                	  x = Math.min(x, width-1);
                	  x = Math.max(x, 0);
                	 
                	  y= Math.min(y, height-1);
                	  y= Math.max(y, 0);
                	  
                	  // Rows are flipped so latitude grows upward: y 179 lands on row 0 at the top
                	  // and y 0 on the bottom row.
                	  imgData.setPixel (x,height-1-y,1);
                  }
                  
            }
            
        return new Image(Display.getDefault(),imgData);
    }
    
    
    
    /**
     * Inner class, so each instance needs an enclosing ShpUtils object, as loadShape supplies.
     */
    public class ShapeInfo {
    	
    	public List<Polyline> paths;

		public ShpHeader shpReader;



		public ShapeInfo(ShpHeader shpHeader, List<Polyline> paths) {			
			this.shpReader = shpHeader;
			this.paths = paths;
		}



		public List<Polyline> getPaths() {
			return paths;
		}



		public ShpHeader getShpHeader() {
			return shpReader;
		}
    	
    	
    }
    
    public ShapeInfo loadShape(String shapefile) {
    	
    	List<Polyline> polygonsList = new ArrayList<>();
    	
    	// getResourceAsStream resolves a path without a leading slash against this class's
    	// package.
    	InputStream inputStream = getClass().getResourceAsStream(shapefile);
        ShpReader shpReader;
		// Any exception while reading is only printed, and the method then returns null, so
		// callers must check the result.
		try (DataInputStream dataInputStream = new DataInputStream(inputStream)) {
			shpReader = new ShpReader(dataInputStream);
			 
	        while (shpReader.hasMore()) {
	            // Each record is read as a polygon, and its vertices become one polyline in file
	            // order.
	            Polygon shpPolygon = shpReader.readPolygon();
	            polygonsList.add(createPolyline(shpPolygon));
	        }
	        
	        return new ShapeInfo(shpReader.getHeader(), polygonsList);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
    	
    }
}
