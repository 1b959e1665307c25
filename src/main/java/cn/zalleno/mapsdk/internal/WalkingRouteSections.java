/*
 * Splits a route's geometry into consecutive sections wherever the kind of travel changes, judged
 * only from each step's instruction text. A section is marked walking only on routes whose steps
 * carry the walking-connector notice, and is marked outside the road network when its instruction
 * says the road is unrecorded. Adjacent sections share their boundary point. lines joins runs of
 * the wanted kind into polylines.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 将驾车、未收录道路与步行段按行程顺序拆分。
 */
public final class WalkingRouteSections {
    private WalkingRouteSections() {}

    /** 返回步行接驳说明；普通路线返回空字符串。 */
    public static String notice(ZallenoRoute route) {
        if (route == null) return "";
        for (ZallenoRouteStep step : route.getSteps()) {
            String text = step.getInstruction();
            if (text.startsWith("本路线包含步行接驳")) {
                // The notice ends at the first full-width semicolon; without one, the whole
                // instruction is returned.
                int end = text.indexOf('；');
                return end < 0 ? text : text.substring(0, end);
            }
        }
        return "";
    }

    static boolean walking(String instruction) {
        String text = instruction;
        // The connector preamble is dropped up to its first full-width period, leaving the step's
        // own text. With no period, nothing remains and the step is not walking.
        if (text.startsWith("本路线包含步行接驳")) {
            int end = text.indexOf('。');
            text = end < 0 ? "" : text.substring(end + 1);
        }
        return !text.startsWith("步行结束") && (text.startsWith("步行") || text.startsWith("驾车结束")
                || text.startsWith("先步行") || text.startsWith("后续路程请步行"));
    }

    public static final class Section {
        public final boolean walking;
        public final boolean outsideRoadNetwork;
        public final boolean atStart;
        public final List<ZallenoLatLng> points;

        private Section(boolean walking, boolean outsideRoadNetwork, int start, List<ZallenoLatLng> points) {
            this.walking = walking;
            this.outsideRoadNetwork = outsideRoadNetwork;
            // points may be a subList view of the route geometry rather than a copy.
            atStart = start == 0; this.points = points;
        }
    }

    public static List<Section> inTravelOrder(ZallenoRoute route) {
        List<Section> out = new ArrayList<>();
        if (route == null || route.getGeometry().size() < 2) return out;
        List<ZallenoLatLng> geometry = route.getGeometry();
        List<ZallenoRouteStep> steps = route.getSteps();
        // A route without steps becomes one non-walking section covering the whole geometry.
        if (steps.isEmpty()) { out.add(new Section(false, false, 0, geometry)); return out; }
        boolean connectorRoute = !WalkingRouteSections.notice(route).isEmpty();
        int start = 0;
        String firstInstruction = steps.get(0).getInstruction();
        boolean walking = connectorRoute && WalkingRouteSections.walking(firstInstruction);
        boolean outside = outsideRoadNetwork(firstInstruction);
        for (ZallenoRouteStep step : steps) {
            int index = step.getGeometryIndex();
            // Steps that point behind the current start, or at the last point, cannot open a new
            // section, so they are ignored.
            if (index < start || index >= geometry.size() - 1) continue;
            String instruction = step.getInstruction();
            boolean nextWalking = connectorRoute && WalkingRouteSections.walking(instruction);
            boolean nextOutside = outsideRoadNetwork(instruction);
            if (nextWalking == walking && nextOutside == outside) continue;
            // When the change falls on start itself, no empty section is added, but the new kind
            // still takes effect from that index.
            if (index > start) out.add(new Section(walking, outside, start, geometry.subList(start, index + 1)));
            start = index; walking = nextWalking; outside = nextOutside;
        }
        out.add(new Section(walking, outside, start, geometry.subList(start, geometry.size())));
        return out;
    }

    private static boolean outsideRoadNetwork(String instruction) {
        return instruction.contains("此段道路未收录");
    }

    /** 按行程顺序合并同类分段，并在性质相反处断开。 */
    public static List<List<ZallenoLatLng>> lines(ZallenoRoute route, boolean wantedWalking) {
        List<List<ZallenoLatLng>> out = new ArrayList<>(); List<ZallenoLatLng> current = null;
        for (Section section : inTravelOrder(route)) {
            if (section.walking != wantedWalking) { current = null; continue; }
            if (current == null) { current = new ArrayList<>(section.points); out.add(current); }
            else current.addAll(section.points.subList(1, section.points.size()));
        }
        return out;
    }
}
