package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Credits of the host's map sources, plus the satellite imagery credit while imagery shows. */
final class MapAttributionPresentation {
    /** The attribution of the collection-imagery raster source. */
    static final String IMAGERY = "Esri, Maxar, Earthstar Geographics";

    private MapAttributionPresentation() {}

    /** One line for the map badge; "" when there is nothing to credit. */
    static String compact(List<String> attributions, boolean satellite) {
        return String.join(" · ", credits(attributions, satellite));
    }

    /** One credit a line, for the sources dialog. */
    static String details(List<String> attributions, boolean satellite) {
        return String.join("\n", credits(attributions, satellite));
    }

    private static List<String> credits(List<String> attributions, boolean satellite) {
        Set<String> credits = new LinkedHashSet<>();
        for (String value : attributions) {
            if (value != null && !value.isBlank()) credits.add(value.trim());
        }
        if (satellite) credits.add(IMAGERY);
        return new ArrayList<>(credits);
    }
}
