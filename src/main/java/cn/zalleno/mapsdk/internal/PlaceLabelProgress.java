/*
 * Chooses which place labels to publish on each update and serializes them as GeoJSON. A desired
 * label is shown only once its image is uploaded. Until then, any label already shown for that id
 * stays if its own image is uploaded, and the number of ids appearing for the first time is capped
 * by a per-call budget.
 */
package cn.zalleno.mapsdk.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/** Progressive place labels: immediate when cached, never a blank update when new artwork is still painting. */
final class PlaceLabelProgress {
    static final class Label {
        final String image;
        /**
         * Holds the label's GeoJSON Feature text, which `geoJson` inserts verbatim.
         */
        final String feature;
        final int side;

        Label(String image, String feature, int side) {
            this.image = image;
            this.feature = feature;
            this.side = side;
        }
    }

    /** Publishes at most {@code newLabels} labels that were absent from {@code shown}. */
    static Map<String, Label> ready(Map<String, Label> desired,
            Map<String, Label> shown,
            Set<String> uploaded,
            int newLabels) {
        Map<String, Label> result = new LinkedHashMap<>();
        for (Map.Entry<String, Label> entry : desired.entrySet()) {
            String id = entry.getKey();
            Label desiredLabel = entry.getValue();
            Label current = shown.get(id);
            // A label with no uploaded image keeps its currently shown label only if that image is
            // uploaded. Otherwise the id is left out.
            if (!uploaded.contains(desiredLabel.image)) {
                if (current != null && uploaded.contains(current.image)) result.put(id, current);
                continue;
            }
            // Only ids absent from `shown` use the budget; replacing a shown label is free. With a
            // budget of 2 and three new uploaded ids, the first two in `desired` order are kept.
            if (current == null && newLabels <= 0) continue;
            result.put(id, desiredLabel);
            if (current == null) newLabels--;
        }
        return result;
    }

    static String geoJson(Map<String, Label> labels) {
        StringJoiner features = new StringJoiner(",",
                "{\"type\":\"FeatureCollection\",\"features\":[", "]}");
        // Sorting by id keeps the output identical regardless of map order.
        labels.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> features.add(entry.getValue().feature));
        return features.toString();
    }
}
