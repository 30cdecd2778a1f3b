// Stand-in for the Baidu map: keeps the centre, zoom and markers that it is told, so they can be read back.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public LatLng center;
    public float zoom;
    public final List<MarkerOptions> markers = new ArrayList<>();

    public void animateMapStatus(MapStatusUpdate update) {
        center = update.target;
        zoom = update.zoom;
    }

    public void addOverlay(MarkerOptions options) {
        markers.add(options);
    }
}
