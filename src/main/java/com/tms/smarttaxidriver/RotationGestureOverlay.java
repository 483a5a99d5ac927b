/*
 * An overlay that draws nothing and turns the map with two fingers: touch events on the map go to
 * a RotationGestureDetector, and each rotation step it reports is added to the map's orientation.
 * Both angles are clockwise on screen, so the map turns with the fingers. A disabled overlay
 * leaves the orientation alone.
 */
package com.tms.smarttaxidriver;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class RotationGestureOverlay extends Overlay implements RotationGestureDetector.RotationListener {

    private final RotationGestureDetector mRotationDetector;
    private final MapView mMapView;

    public RotationGestureOverlay(Context context, MapView mapView) {
        super(context);
        mMapView = mapView;
        mRotationDetector = new RotationGestureDetector(this);
    }

    @Override
    public void draw(Canvas c, MapView osmv, boolean shadow) {
        // Nothing to draw: the overlay only listens to touches.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (isEnabled())
            mRotationDetector.onTouch(event);
        return super.onTouchEvent(event, mapView);
    }

    @Override
    public void onRotate(float rotation) {
        mMapView.setMapOrientation(mMapView.getMapOrientation() + rotation);
    }
}
