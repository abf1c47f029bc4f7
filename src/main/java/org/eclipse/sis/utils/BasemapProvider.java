/*
 * Supplies world basemaps for SWT map views, either as raster ImageData or as vector outlines
 * drawn onto a GC. A shared instance lazily loads a shaded-relief image and two shapefiles from
 * the classpath and keeps them for later calls. getRasterBasemapImageData treats the image as a
 * linear longitude/latitude grid over the whole globe. It crops that grid to a box, reprojects it
 * with Apache SIS unless the target is plain WGS84, scales and orients it to the requested size,
 * and converts it into cached SWT ImageData. renderVectorBasemap projects continent and
 * administrative-boundary polylines, maps them into a pixel rectangle and restores the GC's alpha
 * and clipping afterwards.
 */
package org.eclipse.sis.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.sis.coverage.grid.GridCoverage;
import org.apache.sis.coverage.grid.GridCoverageBuilder;
import org.apache.sis.coverage.grid.GridCoverageProcessor;
import org.apache.sis.geometry.DirectPosition2D;
import org.apache.sis.geometry.GeneralEnvelope;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.MathTransform;

public class BasemapProvider {
    
    /**
     * The only instance, since the constructor is private; its lazily loaded sources and the
     * raster cache are shared by every caller.
     */
    public static final BasemapProvider INSTANCE = new BasemapProvider();
    
    private static final String RASTER_BASEMAP_PATH = "/resources/basemaps/world_shaded_relief.png";
    private static final String CONTINENTS_SHP_PATH = "/resources/world-administrative-boundaries/world-continents.shp";
    private static final String ADMIN_SHP_PATH = "/resources/world-administrative-boundaries/world-administrative-boundaries.shp";
    
    /**
     * Filled on first use by the synchronized getters below. A field stays null after a missing
     * resource or failed load, so the next call tries again.
     */
    private BufferedImage sourceRasterBasemap;
    private GridCoverage sourceRasterCoverage;
    private ShpUtils.ShapeInfo continentsShape;
    private ShpUtils.ShapeInfo adminShape;
    
    /**
     * Finished raster results, keyed by CRS code, size, directions and rounded bounds. The map is
     * concurrent because the raster method is not synchronized. Entries are only ever added, and
     * every caller with the same key is handed the same ImageData object.
     */
    private final Map<String, ImageData> rasterCache = new java.util.concurrent.ConcurrentHashMap<>();
    
    private BasemapProvider() {
    }
    
    /**
     * Reads the PNG from the classpath once. A missing resource or a read error yields null, with
     * the error printed to stderr. Because null is not remembered, the lookup repeats on each
     * later call.
     */
    public synchronized BufferedImage getSourceRasterBasemap() {
        if (sourceRasterBasemap == null) {
            try (InputStream is = getClass().getResourceAsStream(RASTER_BASEMAP_PATH)) {
                if (is != null) {
                    sourceRasterBasemap = ImageIO.read(is);
                }
            } catch (Exception e) {
                System.err.println("Could not load source raster basemap: " + e.getMessage());
            }
        }
        return sourceRasterBasemap;
    }
    
    /**
     * Wraps the full basemap image as a grid coverage spanning -180..180 longitude and -90..90
     * latitude in SIS's normalized WGS84, longitude first. Returns null while the image cannot be
     * loaded.
     */
    public synchronized GridCoverage getSourceRasterCoverage() {
        if (sourceRasterCoverage == null) {
            BufferedImage img = getSourceRasterBasemap();
            if (img != null) {
                GeneralEnvelope areaOfInterest = new GeneralEnvelope(CommonCRS.WGS84.normalizedGeographic());
                areaOfInterest.setRange(0, -180.0, 180.0);
                areaOfInterest.setRange(1, -90.0, 90.0);
                // flipGridAxis(1) is needed because image row 0 is the top (the northern edge),
                // while latitude grows northward.
                sourceRasterCoverage = new GridCoverageBuilder().setValues(img).flipGridAxis(1).setDomain(areaOfInterest).build();
            }
        }
        return sourceRasterCoverage;
    }
    
    /**
     * Both shapefiles are loaded through ShpUtils on first use. Synchronizing on the instance
     * makes a second concurrent first call wait and then reuse the loaded value.
     */
    public synchronized ShpUtils.ShapeInfo getContinentsShape() {
        if (continentsShape == null) {
            continentsShape = ShpUtils.instance.loadShape(CONTINENTS_SHP_PATH);
        }
        return continentsShape;
    }
    
    public synchronized ShpUtils.ShapeInfo getAdminShape() {
        if (adminShape == null) {
            adminShape = ShpUtils.instance.loadShape(ADMIN_SHP_PATH);
        }
        return adminShape;
    }
    
    /**
     * Uses xDirection 1 and yDirection -1, the unmirrored orientation with north at the top.
     */
    public ImageData getRasterBasemapImageData(String targetCRSCode, GeneralEnvelope bbox, int width, int height) {
        return getRasterBasemapImageData(targetCRSCode, bbox, width, height, 1, -1);
    }

    /**
     * Clamps the box, checks the cache, crops the source image, reprojects unless the target is
     * plain WGS84, draws the result at width by height, then converts it through a temporary PNG.
     * Returns null when the source image is missing or any step throws. Such failures are not
     * cached, so the same request redoes the work.
     */
    public ImageData getRasterBasemapImageData(String targetCRSCode, GeneralEnvelope bbox, int width, int height, int xDirection, int yDirection) {
        if (targetCRSCode == null || targetCRSCode.isEmpty()) {
            targetCRSCode = "EPSG:4326";
        }
        // Non-positive sizes fall back to 400 by 300 rather than failing.
        if (width <= 0) width = 400;
        if (height <= 0) height = 300;
        
        double minLon = -180.0;
        double maxLon = 180.0;
        double minLat = -90.0;
        double maxLat = 90.0;
        // Only the first two ordinates are read, taken as longitude and then latitude. Each is
        // clamped to the world range, so a box from lon 170 to 200 becomes 170 to 180.
        if (bbox != null) {
            minLon = Math.max(-180.0, Math.min(180.0, bbox.getLowerCorner().getCoordinate()[0]));
            maxLon = Math.max(-180.0, Math.min(180.0, bbox.getUpperCorner().getCoordinate()[0]));
            minLat = Math.max(-90.0, Math.min(90.0, bbox.getLowerCorner().getCoordinate()[1]));
            maxLat = Math.max(-90.0, Math.min(90.0, bbox.getUpperCorner().getCoordinate()[1]));
        }
        
        // An empty or inverted range after clamping widens that axis to the whole world. For
        // example, lon 200 to 250 clamps to 180..180 and so becomes -180..180.
        if (maxLon <= minLon) {
            minLon = -180.0;
            maxLon = 180.0;
        }
        if (maxLat <= minLat) {
            minLat = -90.0;
            maxLat = 90.0;
        }
        
        // Bounds are formatted to two decimals, so boxes that round to the same hundredths share
        // one entry. A sample key is EPSG:3857_400x300_x1_y-1_-10.00_20.00_30.00_60.00.
        String cacheKey = String.format("%s_%dx%d_x%d_y%d_%.2f_%.2f_%.2f_%.2f", 
                targetCRSCode, width, height, xDirection, yDirection, minLon, maxLon, minLat, maxLat);
        ImageData cached = rasterCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        try {
            BufferedImage fullImg = getSourceRasterBasemap();
            if (fullImg == null) return null;
            
            int fullW = fullImg.getWidth();
            int fullH = fullImg.getHeight();
            
            // Degrees map linearly to source pixels, with rows counted from the north. For a 3600
            // by 1800 image with lon -10..20 and lat 30..60, this gives sx1 1700, sx2 2000, sy1
            // 300 and sy2 600. The clamps keep each start inside the image and each end between 1
            // and the full size.
            int sx1 = (int) Math.max(0, Math.min(fullW - 1, ((minLon + 180.0) / 360.0) * fullW));
            int sx2 = (int) Math.max(1, Math.min(fullW, ((maxLon + 180.0) / 360.0) * fullW));
            int sy1 = (int) Math.max(0, Math.min(fullH - 1, ((90.0 - maxLat) / 180.0) * fullH));
            int sy2 = (int) Math.max(1, Math.min(fullH, ((90.0 - minLat) / 180.0) * fullH));
            
            // Each side is at least one pixel, so getSubimage always gets a positive size that
            // stays inside the image, even for a sliver of a box.
            int cropW = Math.max(1, sx2 - sx1);
            int cropH = Math.max(1, sy2 - sy1);
            BufferedImage cropped = fullImg.getSubimage(sx1, sy1, cropW, cropH);
            
            BufferedImage processedImg = cropped;
            // Only these three spellings count as the source geographic CRS and skip reprojection.
            // Any other code, including other spellings of the same CRS, goes through SIS.
            if (!targetCRSCode.equalsIgnoreCase("EPSG:4326") && !targetCRSCode.equalsIgnoreCase("CRS:84") && !targetCRSCode.equalsIgnoreCase("epsg::4326")) {
                try {
                    GeneralEnvelope cropEnv = new GeneralEnvelope(CommonCRS.WGS84.normalizedGeographic());
                    cropEnv.setRange(0, minLon, maxLon);
                    cropEnv.setRange(1, minLat, maxLat);
                    
                    // The crop becomes its own coverage, with the clamped bounds and the same row
                    // flip as the full image, so SIS resamples only the requested area.
                    GridCoverage cropCoverage = new GridCoverageBuilder().setValues(cropped).flipGridAxis(1).setDomain(cropEnv).build();
                    CoordinateReferenceSystem targetCRS = CRS.forCode(targetCRSCode);
                    GridCoverageProcessor processor = new GridCoverageProcessor();
                    GridCoverage resampled = processor.resample(cropCoverage, targetCRS);
                    // Rendering the resampled grid's whole extent into a new ARGB image gives a
                    // BufferedImage for the scaling step, whatever image type SIS returns.
                    RenderedImage rendered = resampled.render(resampled.getGridGeometry().getExtent());
                    
                    BufferedImage bImg = new BufferedImage(rendered.getWidth(), rendered.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = bImg.createGraphics();
                    g2.drawRenderedImage(rendered, new java.awt.geom.AffineTransform());
                    g2.dispose();
                    processedImg = bImg;
                } catch (Exception ex) {
                    // If the code is unknown or resampling fails, the unprojected crop is used
                    // instead, so the caller still gets an image.
                    processedImg = cropped;
                }
            }
            
            // Stretches the processed image to exactly width by height with bilinear
            // interpolation; the aspect ratio is not kept.
            BufferedImage scaledImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = scaledImg.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // A negative xDirection starts drawing at the right edge with a negative width. A
            // positive yDirection starts at the bottom with a negative height. The defaults, 1 and
            // -1, draw from the origin with a positive size.
            int drawX = xDirection < 0 ? width : 0;
            int drawY = yDirection > 0 ? height : 0;
            int drawW = xDirection < 0 ? -width : width;
            int drawH = yDirection > 0 ? -height : height;
            
            g2d.drawImage(processedImg, drawX, drawY, drawW, drawH, null);
            g2d.dispose();
            
            // SWT ImageData is obtained by encoding the image as PNG and decoding it with SWT's
            // ImageLoader. Only the first decoded frame is kept and cached.
            File tmpFile = File.createTempFile("resampled_basemap", ".png");
            try {
                ImageIO.write(scaledImg, "PNG", tmpFile);
                ImageLoader loader = new ImageLoader();
                ImageData[] data = loader.load(tmpFile.getPath());
                if (data != null && data.length > 0) {
                    ImageData result = data[0];
                    rasterCache.put(cacheKey, result);
                    return result;
                }
            } finally {
                // Deletion of the temporary file is attempted on every path, including a failed or
                // empty load.
                tmpFile.delete();
            }
        } catch (Exception e) {
            // Any failure, including temp-file I/O, is printed and ends in a null return.
            System.err.println("Error generating raster basemap: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Uses xDirection 1 and yDirection -1, with north at the top.
     */
    public void renderVectorBasemap(GC gc, int mapX, int mapY, int mapWidth, int mapHeight,
                                    String targetCRSCode, GeneralEnvelope bbox, boolean fillLand,
                                    boolean drawCoastlines, boolean drawBorders, int alpha) {
        renderVectorBasemap(gc, mapX, mapY, mapWidth, mapHeight, targetCRSCode, bbox, fillLand, drawCoastlines, drawBorders, alpha, 1, -1);
    }

    /**
     * Uses the default border colour, a line width of 1 and a line style of 1.
     */
    public void renderVectorBasemap(GC gc, int mapX, int mapY, int mapWidth, int mapHeight,
                                    String targetCRSCode, GeneralEnvelope bbox, boolean fillLand,
                                    boolean drawCoastlines, boolean drawBorders, int alpha, int xDirection, int yDirection) {
        renderVectorBasemap(gc, mapX, mapY, mapWidth, mapHeight, targetCRSCode, bbox, fillLand, drawCoastlines, drawBorders, alpha, xDirection, yDirection, null, 1, 1);
    }

    /**
     * mapX and mapY are the top-left corner of the drawing area, as for setClipping and
     * fillRectangle. The caller keeps ownership of customBorderColor, which is
     * never disposed here. Alpha, clipping, line width and style on gc are restored before
     * returning.
     */
    public void renderVectorBasemap(GC gc, int mapX, int mapY, int mapWidth, int mapHeight,
                                    String targetCRSCode, GeneralEnvelope bbox, boolean fillLand,
                                    boolean drawCoastlines, boolean drawBorders, int alpha, int xDirection, int yDirection,
                                    org.eclipse.swt.graphics.Color customBorderColor, int lineWidth, int lineStyle) {
        // For a null or disposed GC or an empty area, nothing is drawn and the GC is left
        // untouched.
        if (gc == null || gc.isDisposed() || mapWidth <= 0 || mapHeight <= 0) return;
        
        // Clamping and fallback match the raster method, so both basemaps cover the same degrees
        // for the same bbox.
        double minLon = -180.0;
        double maxLon = 180.0;
        double minLat = -90.0;
        double maxLat = 90.0;
        if (bbox != null) {
            minLon = Math.max(-180.0, Math.min(180.0, bbox.getLowerCorner().getCoordinate()[0]));
            maxLon = Math.max(-180.0, Math.min(180.0, bbox.getUpperCorner().getCoordinate()[0]));
            minLat = Math.max(-90.0, Math.min(90.0, bbox.getLowerCorner().getCoordinate()[1]));
            maxLat = Math.max(-90.0, Math.min(90.0, bbox.getUpperCorner().getCoordinate()[1]));
        }
        
        if (maxLon <= minLon) {
            minLon = -180.0;
            maxLon = 180.0;
        }
        if (maxLat <= minLat) {
            minLat = -90.0;
            maxLat = 90.0;
        }
        
        // SWT alpha runs from 0 (transparent) to 255 (opaque). The old alpha and clipping are read
        // before they change so the finally block can restore them.
        int oldAlpha = gc.getAlpha();
        gc.setAlpha(alpha);
        
        Rectangle oldClipping = gc.getClipping();
        gc.setClipping(mapX, mapY, mapWidth, mapHeight);
        
        // These colours are created on every call and disposed in the finally block.
        org.eclipse.swt.graphics.Color oceanColor = new org.eclipse.swt.graphics.Color(gc.getDevice(), new RGB(200, 222, 240));
        org.eclipse.swt.graphics.Color landColor = new org.eclipse.swt.graphics.Color(gc.getDevice(), new RGB(232, 228, 218));
        org.eclipse.swt.graphics.Color coastColor = new org.eclipse.swt.graphics.Color(gc.getDevice(), new RGB(100, 130, 150));
        org.eclipse.swt.graphics.Color borderColor = new org.eclipse.swt.graphics.Color(gc.getDevice(), new RGB(180, 175, 165));
        
        try {
            // The ocean fills the whole area first so the land polygons drawn later cover it.
            if (fillLand) {
                gc.setBackground(oceanColor);
                gc.fillRectangle(mapX, mapY, mapWidth, mapHeight);
            }
            
            // With a geographic or empty code, transform stays null and the degree bounds serve
            // directly as projected bounds.
            MathTransform transform = null;
            double minProjX = minLon;
            double maxProjX = maxLon;
            double minProjY = minLat;
            double maxProjY = maxLat;
            if (targetCRSCode != null && !targetCRSCode.isEmpty() && !targetCRSCode.equalsIgnoreCase("EPSG:4326") && !targetCRSCode.equalsIgnoreCase("CRS:84") && !targetCRSCode.equalsIgnoreCase("epsg::4326")) {
                try {
                    CoordinateReferenceSystem sourceCRS = CommonCRS.WGS84.normalizedGeographic();
                    // Display-oriented (east, north) axes, so x and y are right for north-first CRS too.
                    CoordinateReferenceSystem targetCRS = AbstractCRS.castOrCopy(CRS.forCode(targetCRSCode)).forConvention(AxesConvention.DISPLAY_ORIENTED);
                    // If no operation is found, transform stays null. Every sample point below
                    // then throws and is skipped, the bounds stay infinite and are not adopted,
                    // and drawing uses raw degrees.
                    CoordinateOperation op = CRS.findOperation(sourceCRS, targetCRS, null);
                    if (op != null) {
                        transform = op.getMathTransform();
                    }
                    
                    // Corners plus edge midpoints are sampled because curved projections can put
                    // edge extremes between the corners. Latitude is held to ±85 as for the drawn
                    // points below, so poles give no infinite bounds. Non-finite results are
                    // ignored per axis.
                    double midLon = (minLon + maxLon) / 2.0;
                    double midLat = (minLat + maxLat) / 2.0;
                    DirectPosition2D[] positions = new DirectPosition2D[] {
                        new DirectPosition2D(minLon, minLat),
                        new DirectPosition2D(maxLon, minLat),
                        new DirectPosition2D(minLon, maxLat),
                        new DirectPosition2D(maxLon, maxLat),
                        new DirectPosition2D(midLon, minLat),
                        new DirectPosition2D(midLon, maxLat),
                        new DirectPosition2D(minLon, midLat),
                        new DirectPosition2D(maxLon, midLat)
                    };
                    double pMinX = Double.POSITIVE_INFINITY;
                    double pMaxX = Double.NEGATIVE_INFINITY;
                    double pMinY = Double.POSITIVE_INFINITY;
                    double pMaxY = Double.NEGATIVE_INFINITY;
                    for (DirectPosition2D pt : positions) {
                        try {
                            DirectPosition res = transform.transform(new DirectPosition2D(pt.x, Math.max(-85.0, Math.min(85.0, pt.y))), null);
                            double px = res.getCoordinate()[0];
                            double py = res.getCoordinate()[1];
                            if (!Double.isNaN(px) && !Double.isInfinite(px)) {
                                pMinX = Math.min(pMinX, px);
                                pMaxX = Math.max(pMaxX, px);
                            }
                            if (!Double.isNaN(py) && !Double.isInfinite(py)) {
                                pMinY = Math.min(pMinY, py);
                                pMaxY = Math.max(pMaxY, py);
                            }
                        } catch (Exception e) {
                            // skip invalid points
                        }
                    }
                    // The sampled bounds replace the degree bounds only when both axes have a
                    // positive span.
                    if (pMaxX > pMinX && pMaxY > pMinY) {
                        minProjX = pMinX;
                        maxProjX = pMaxX;
                        minProjY = pMinY;
                        maxProjY = pMaxY;
                    }
                } catch (Exception e) {
                    // A failed CRS lookup or operation search drops projection entirely, so
                    // drawing happens in degrees.
                    transform = null;
                }
            }
            
            double spanX = maxProjX - minProjX;
            double spanY = maxProjY - minProjY;
            if (spanX == 0) spanX = 360.0;
            if (spanY == 0) spanY = 180.0;
            
            // Continent paths are filled with the land colour and outlined with the coast colour,
            // both set once for the whole loop.
            ShpUtils.ShapeInfo continents = getContinentsShape();
            if (continents != null && continents.getPaths() != null) {
                gc.setBackground(landColor);
                gc.setForeground(coastColor);
                for (org.eclipse.draw2d.Polyline poly : continents.getPaths()) {
                    // Null paths and paths with fewer than two points are skipped.
                    if (poly == null || poly.getPoints() == null || poly.getPoints().size() < 2) continue;
                    int nPoints = poly.getPoints().size();
                    int[] pointArray = new int[nPoints * 2];
                    boolean valid = true;
                    for (int i = 0; i < nPoints; i++) {
                        org.eclipse.draw2d.geometry.Point pt = poly.getPoints().getPoint(i);
                        // draw2d Points hold ints, so longitude and latitude arrive as whole
                        // numbers.
                        double lon = pt.x;
                        double lat = pt.y;
                        
                        double projX = lon;
                        double projY = lat;
                        if (transform != null) {
                            try {
                                DirectPosition2D from = new DirectPosition2D(lon, Math.max(-85.0, Math.min(85.0, lat)));
                                DirectPosition to = transform.transform(from, null);
                                projX = to.getCoordinate()[0];
                                projY = to.getCoordinate()[1];
                            } catch (Exception ex) {
                                // One point that fails to project drops the whole path, rather
                                // than drawing it with a gap.
                                valid = false;
                                break;
                            }
                        }
                        
                        // Each point is normalized against the projected bounds and scaled into
                        // the pixel box. For bounds -180..180 and lon 90, normX is 0.75. With mapX
                        // 10 and mapWidth 800, px is 610, or 210 when xDirection is negative.
                        double normX = (projX - minProjX) / spanX;
                        double normY = (projY - minProjY) / spanY;
                        int px = xDirection >= 0 ? (mapX + (int) (normX * mapWidth)) : (mapX + (int) ((1.0 - normX) * mapWidth));
                        // By default north is up. With normY 0.25 and mapHeight 400, py = mapY
                        // + 300.
                        int py = yDirection <= 0 ? (mapY + (int) ((1.0 - normY) * mapHeight)) : (mapY + (int) (normY * mapHeight));
                        pointArray[i * 2] = px;
                        pointArray[i * 2 + 1] = py;
                    }
                    // Points outside the box are still passed to the GC; the clipping set above
                    // keeps them from drawing outside it.
                    if (valid) {
                        // Filling needs at least three points, so two-point paths can only be
                        // outlined.
                        if (fillLand && nPoints >= 3) {
                            gc.fillPolygon(pointArray);
                        }
                        if (drawCoastlines) {
                            gc.drawPolyline(pointArray);
                        }
                    }
                }
            }
            
            // Borders are optional and drawn last, over the land and coastlines.
            if (drawBorders) {
                ShpUtils.ShapeInfo admin = getAdminShape();
                if (admin != null && admin.getPaths() != null) {
                    org.eclipse.swt.graphics.Color effectiveBorderColor = customBorderColor != null ? customBorderColor : borderColor;
                    gc.setForeground(effectiveBorderColor);
                    
                    int oldLw = gc.getLineWidth();
                    int oldLs = gc.getLineStyle();
                    // A zero or negative lineWidth or lineStyle leaves the GC's current setting in
                    // place. Both settings are restored after the loop.
                    if (lineWidth > 0) gc.setLineWidth(lineWidth);
                    if (lineStyle > 0) gc.setLineStyle(lineStyle);
                    
                    // Projection and pixel mapping repeat the continent loop; border paths are
                    // only stroked, never filled.
                    for (org.eclipse.draw2d.Polyline poly : admin.getPaths()) {
                        if (poly == null || poly.getPoints() == null || poly.getPoints().size() < 2) continue;
                        int nPoints = poly.getPoints().size();
                        int[] pointArray = new int[nPoints * 2];
                        boolean valid = true;
                        for (int i = 0; i < nPoints; i++) {
                            org.eclipse.draw2d.geometry.Point pt = poly.getPoints().getPoint(i);
                            double lon = pt.x;
                            double lat = pt.y;
                            
                            double projX = lon;
                            double projY = lat;
                            if (transform != null) {
                                try {
                                    DirectPosition2D from = new DirectPosition2D(lon, Math.max(-85.0, Math.min(85.0, lat)));
                                    DirectPosition to = transform.transform(from, null);
                                    projX = to.getCoordinate()[0];
                                    projY = to.getCoordinate()[1];
                                } catch (Exception ex) {
                                    valid = false;
                                    break;
                                }
                            }
                            
                            double normX = (projX - minProjX) / spanX;
                            double normY = (projY - minProjY) / spanY;
                            int px = xDirection >= 0 ? (mapX + (int) (normX * mapWidth)) : (mapX + (int) ((1.0 - normX) * mapWidth));
                            int py = yDirection <= 0 ? (mapY + (int) ((1.0 - normY) * mapHeight)) : (mapY + (int) (normY * mapHeight));
                            pointArray[i * 2] = px;
                            pointArray[i * 2 + 1] = py;
                        }
                        if (valid) {
                            gc.drawPolyline(pointArray);
                        }
                    }
                    
                    gc.setLineWidth(oldLw);
                    gc.setLineStyle(oldLs);
                }
            }
        } finally {
            // Clipping and alpha are restored and the local colours disposed, even when drawing
            // throws.
            gc.setClipping(oldClipping);
            gc.setAlpha(oldAlpha);
            oceanColor.dispose();
            landColor.dispose();
            coastColor.dispose();
            borderColor.dispose();
        }
    }
    
}
