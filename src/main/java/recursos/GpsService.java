/*
 * Reads the last known position, trying GPS first and then the network provider, and keeps it in
 * static fields shared by every instance, which the static getters return.
 */
package recursos;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's position, from the last fix that its location providers know. */
public class GpsService {

    /**
     * Both start as "" and change only when a fix is found, so a failed lookup leaves the previous
     * position in place.
     */
    private static String latitud = "";
    private static String longitud = "";
    private final LocationManager manager;

    public GpsService(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        obtenerCoordenadas();
    }

    /** "latitude,longitude" of the last known fix, or "" when there is none. */
    public String obtenerCoordenadas() {
        Location location = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (location == null) {
                    location = manager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            location = null;
        }
        if (location == null) {
            return "";
        }
        latitud = String.valueOf(location.getLatitude());
        longitud = String.valueOf(location.getLongitude());
        return latitud + "," + longitud;
    }

    public static String getLatitud() {
        return latitud;
    }

    public static String getLongitud() {
        return longitud;
    }
}
