/*
 * Draws a car icon on a mapsforge map layer, turned by the car's heading, and passes taps on the
 * icon to one action. The angle field is read on every draw, so a new heading shows at the next
 * redraw. The title and info fields are only carried here, never read. Position and offsets come
 * from the Marker base class.
 */
package app.db;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A car on the offline map: a mapsforge Marker whose icon is turned by the car's heading, with
 * the car's name and the text that a tap shows.
 */
public class CarMarker extends Marker {
    /** The car's name. */
    public String title;
    /** The text shown for this position. */
    public String info;
    /** Heading in degrees, clockwise; the icon is turned by it. */
    public float angle;
    /**
     * Null until setOnTapListener is called; while it is null, onTap never takes a tap.
     */
    private Runnable tapAction;

    public CarMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, float angle) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.angle = angle;
    }

    /** Runs the action when the marker is tapped. */
    public void setOnTapListener(Runnable action) {
        tapAction = action;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        Bitmap bitmap = getBitmap();
        // A marker with no position, no bitmap or a destroyed bitmap draws nothing.
        if (getLatLong() == null || bitmap == null || bitmap.isDestroyed()) {
            return;
        }
        // Map width in pixels at this zoom: a 256-pixel tile at zoom 10 gives 262144. The car's
        // world pixel minus topLeftPoint gives its place on the canvas.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
        double pixelX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize) - topLeftPoint.x;
        double pixelY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize) - topLeftPoint.y;
        Matrix matrix = AndroidGraphicFactory.INSTANCE.createMatrix();
        // Puts the bitmap's centre, not its corner, on the car's point, moved by the marker
        // offsets. A 40x40 icon with zero offsets starts 20 pixels left of the point and 20 above
        // it.
        matrix.translate((float) pixelX - bitmap.getWidth() / 2f + getHorizontalOffset(),
                (float) pixelY - bitmap.getHeight() / 2f + getVerticalOffset());
        // The pivot is in the bitmap's own coordinates, at its centre, so the icon turns about
        // itself. angle is kept in degrees, but this Matrix takes radians.
        matrix.rotate((float) Math.toRadians(angle), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        canvas.drawBitmap(bitmap, matrix);
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // Returns true only when an action is set and Marker.contains finds the tap on the icon;
        // false leaves the tap to other layers.
        if (tapAction != null && contains(layerXY, tapXY)) {
            tapAction.run();
            return true;
        }
        return false;
    }
}
