// Stand-in for the Baidu map SDK's route parameters: start, end and the transit strategy.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    public enum EBusStrategyType {
        bus_recommend_way
    }

    LatLng start;
    LatLng end;
    EBusStrategyType busStrategy;

    public RouteParaOption startPoint(LatLng start) {
        this.start = start;
        return this;
    }

    public RouteParaOption endPoint(LatLng end) {
        this.end = end;
        return this;
    }

    public RouteParaOption busStrategyType(EBusStrategyType busStrategy) {
        this.busStrategy = busStrategy;
        return this;
    }
}
