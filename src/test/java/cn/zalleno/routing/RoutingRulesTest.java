/*
 * Checks NavigationRules, which allows or refuses a move at a point from an arrival heading to a
 * departure heading. It also checks WalkingProgress, which follows fixes along a corridor of
 * points, hands out cues until they are acknowledged, judges fixes stale or unreliable, asks for a
 * reroute after the walker stays off the route, and reports arrival.
 */
package cn.zalleno.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules the offline router and walking navigation rest on. */
public class RoutingRulesTest {
    @Test
    public void turnRulesApplyOnlyAtTheirPointAndHeading() {
        NavigationRules rules = new NavigationRules(true, List.of(
                new NavigationRules.Turn(21.670, 100.012, 90, "no_left_turn"),
                new NavigationRules.Turn(21.672, 100.012, 0, "u_turn")));
        // Heading east (90) and leaving north (0) is a left turn, refused at the no_left_turn
        // point; leaving south (180) is a right turn and allowed.
        assertFalse(rules.allows(21.670, 100.012, 90, 0));
        assertTrue(rules.allows(21.670, 100.012, 90, 180));
        // Arriving from another direction, or far from the point, the rule does not apply.
        assertTrue(rules.allows(21.670, 100.012, 270, 0));
        // 21.680 is 0.01 degrees of latitude, about 1.1 km, north of the rule's point.
        assertTrue(rules.allows(21.680, 100.012, 90, 0));
        // noUTurn forbids a U-turn, marked or by its angle; a marked U-turn is reported where the rule stands.
        assertFalse(rules.allows(21.672, 100.012, 0, 180, true));
        // From 90 to 270 the heading reverses by 180 degrees, so the move is refused even away
        // from any rule.
        assertFalse(rules.allows(21.680, 100.012, 90, 270));
        assertTrue(rules.markedUTurn(21.672, 100.012, 0));
        assertFalse(rules.markedUTurn(21.670, 100.012, 90));
        assertEquals("{}", NavigationRules.EMPTY.toJson());
    }

    @Test
    public void walkingProgressRequestsARerouteOffTheRouteAndArrives() {
        List<WalkingProgress.Point> corridor = List.of(new WalkingProgress.Point(21.670, 100.010),
                new WalkingProgress.Point(21.670, 100.012), new WalkingProgress.Point(21.672, 100.012));
        WalkingProgress progress = new WalkingProgress(corridor,
                List.of(new WalkingProgress.Cue("walk-0", "左转，进入东街", 1)), corridor.get(2));
        // 100.0115 lies on the first segment, between 100.010 and 100.012, with 5 m accuracy and
        // equal third and fourth arguments, so the fix is fresh, on the route and gets the first
        // cue.
        WalkingProgress.Update start = progress.update(new WalkingProgress.Point(21.670, 100.0115), 5, 1_000, 1_000);
        assertTrue(start.accepted && start.reliable && !start.offRoute);
        assertEquals("walk-0", start.cue.id);
        progress.acknowledge("walk-0");
        // Once acknowledged, walk-0 is not handed out again on the next fix.
        assertNull(progress.update(new WalkingProgress.Point(21.670, 100.0116), 5, 2_000, 2_000).cue);
        // A stale fix is not used; a poor one is not reliable.
        assertFalse(progress.update(new WalkingProgress.Point(21.670, 100.0116), 5, 2_000, 20_000).accepted);
        // An accuracy of 80 m makes the fix unreliable.
        assertFalse(progress.update(new WalkingProgress.Point(21.670, 100.0116), 80, 3_000, 3_000).reliable);

        // About 133 m north of the first segment and about 155 m west of the second.
        WalkingProgress.Point away = new WalkingProgress.Point(21.6712, 100.0105);
        WalkingProgress.Update first = progress.update(away, 5, 4_000, 4_000);
        assertTrue(first.offRoute && !first.requestReroute);
        // The same off-route position 6 s later triggers the reroute request that the first
        // off-route fix did not.
        assertTrue(progress.update(away, 5, 10_000, 10_000).requestReroute);

        // 0.00005 degrees of latitude, about 5.6 m, short of the destination counts as arrived.
        WalkingProgress.Update end = progress.update(new WalkingProgress.Point(21.67195, 100.012), 5, 11_000, 11_000);
        assertTrue(end.arrived);
        assertFalse(end.withoutLocation().reliable);
    }
}
