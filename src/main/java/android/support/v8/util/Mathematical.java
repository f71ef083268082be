package android.support.v8.util;

import android.location.Location;

public class Mathematical {
    private Mathematical() {}

    /**
     * Returns {distance in metres, initial bearing in degrees} from the first point to the second.
     */
    public static double[] calculateDistanceAndBearing(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return new double[] {results[0], results[1]};
    }

    /**
     * Rounds half up to two decimals: 1.256 gives 1.26.
     */
    public static double RoundTwoDecimals(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
