/*
 * Wraps Apache SIS for coordinate reference systems. One method builds a map of every EPSG CRS the
 * authority factory can create. The other two carry an integer rectangle from one CRS to another
 * by transforming it as an envelope.
 */
package org.eclipse.sis.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.sis.geometry.Envelopes;
import org.apache.sis.geometry.GeneralEnvelope;
import org.apache.sis.metadata.iso.extent.Extents;
import org.apache.sis.referencing.CRS;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.sis.Activator;
import org.opengis.metadata.extent.Extent;
import org.opengis.metadata.extent.GeographicBoundingBox;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

public class CRSUtils {

	/**
	 * A code that fails to build is logged through the plug-in log and left out. Any other failure
	 * is printed, and the map built so far is returned, possibly empty.
	 */
	public static Map<String, CoordinateReferenceSystem> getAllEpsgCRS() {
		final Map<String, CoordinateReferenceSystem> epsgCRSList = new HashMap<>(100);
		try {
			CRSAuthorityFactory authorityFactory = CRS.getAuthorityFactory("EPSG");
			Set<String> codes = authorityFactory.getAuthorityCodes(CoordinateReferenceSystem.class);
			for (String code : codes) {
				try {
					// Keys use the epsg:: prefix, so a caller looks up epsg::4326, not EPSG:4326.
					final String epsgCode = "epsg::" + code;
					epsgCRSList.put(epsgCode, CRS.forCode(epsgCode));
				} catch (FactoryException e) {
					Activator.getDefault().getLog().error(e.getLocalizedMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return epsgCRSList;
	}
	
	/**
	 * The rectangle built next spans latitude -90..90 and longitude -180..180.
	 */
	public Rectangle getMaxEnvellopeBbox(String fromCRS, String toCRS) throws TransformException, FactoryException {
		// x, y, width and height in EPSG:4326's own axis order, latitude first.
		Rectangle epsg4326MaxRect = new Rectangle(-90, -180, 180, 360);
		// The world box is first expressed in fromCRS and that result is then carried to toCRS, so
		// integer truncation applies after each step.
		Rectangle fromCrsMaxRect = applyTransformation("EPSG:4326", fromCRS, epsg4326MaxRect);
		return applyTransformation(fromCRS, toCRS, fromCrsMaxRect);
	}
	
	public Rectangle applyTransformation(String fromCRS, String toCRS, Rectangle sourceBbox) throws TransformException, FactoryException {
		CoordinateReferenceSystem sourceCRS = CRS.forCode(fromCRS);
		CoordinateReferenceSystem targetCRS = CRS.forCode(toCRS);
		
		// --- Retrieve WGS84 domain of validity ---
		Extent targetExtent = targetCRS.getDomainOfValidity();
		// The operation is chosen for the target CRS's domain of validity, given as a geographic
		// bounding box.
		GeographicBoundingBox targetBBox = Extents.getGeographicBoundingBox(targetExtent);
		
		CoordinateOperation op = CRS.findOperation(sourceCRS, targetCRS, targetBBox);

	    // sourceBbox is x, y, width and height in the source CRS's own axis order, as returned below.
	    GeneralEnvelope areaOfInterest = new GeneralEnvelope(sourceCRS);
	    areaOfInterest.setEnvelope(new double[]{sourceBbox.x, sourceBbox.y, sourceBbox.x + (double) sourceBbox.width, sourceBbox.y + (double) sourceBbox.height});
	    // The transformed envelope follows the target CRS's axis order, which is also the order of
	    // the returned rectangle.
	    GeneralEnvelope transformed = Envelopes.transform(op, areaOfInterest);
	    
	    double minX = transformed.getLowerCorner().getCoordinate()[0];
		double minY = transformed.getLowerCorner().getCoordinate()[1];
		double maxX = transformed.getUpperCorner().getCoordinate()[0];
		double maxY = transformed.getUpperCorner().getCoordinate()[1];

		// The int casts truncate toward zero, so a min of -12.7 becomes -12 and a width of 25.4
		// becomes 25. NaN becomes 0, and values beyond the int range saturate.
		return new Rectangle((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
	}

}
