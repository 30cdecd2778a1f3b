// Stand-in for the Baidu map SDK's route planner: hands the transit route between the two points
// to whichever map app on the phone opens a directions link.
package com.baidu.mapapi.utils.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapRoutePlan {
    public static void openBaiduMapTransitRoute(RouteParaOption option, Context context) {
        Uri uri = Uri.parse("https://maps.google.com/maps?saddr=" + option.start.latitude + "," + option.start.longitude
                + "&daddr=" + option.end.latitude + "," + option.end.longitude + "&dirflg=r");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void finish(Context context) {
    }
}
