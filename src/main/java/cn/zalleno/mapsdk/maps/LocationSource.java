package cn.zalleno.mapsdk.maps;

import android.location.Location;

/** A host's own position feed for the my-location layer, active while the map shows it. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
