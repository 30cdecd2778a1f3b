// Stand-in for the Baidu map SDK's coordinate types: the one that the app uses.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
