/*
 * Places labels in screen space beside anchor points so that they never overlap anything placed
 * earlier. Each reserved box is stored in a spatial hash of square cells, once for every cell it
 * touches, so fits() only checks boxes in the cells a candidate covers, and it also rejects any
 * candidate outside the viewport. placeAround and retainSide test the four sides of a point, while
 * place chooses between right and below by comparing how much reserved area lies near each. Each
 * successful placement reserves its box, so earlier calls claim space first, and the code provides
 * no way to release a reservation.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Greedy label placement over a grid of reserved boxes: a label keeps its
 * previous side when that side still fits, and the complete label plus
 * marker rectangle is reserved together.
 */
final class CompactLabelPlacement {
    /** Axis-aligned hitbox. */
    static final class Box {
        final float left;
        final float top;
        final float right;
        final float bottom;
        Box(float left, float top, float right, float bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
        /**
         * The comparisons are strict, so boxes that only share an edge, such as x-ranges [0,10]
         * and [10,20], do not overlap.
         */
        boolean overlaps(Box other) {
            return left < other.right && right > other.left && top < other.bottom && bottom > other.top;
        }
    }

    /**
     * Maps a cell key to every reserved box touching that cell. A box that spans several cells
     * appears in each of their lists.
     */
    private final Map<Long, List<Box>> cells = new HashMap<>();
    private final float cell;
    private final float gap;
    private final float clearance;
    /**
     * Reserved boxes must lie entirely inside the viewport. expandViewport replaces it and does
     * not merge the old and new bounds.
     */
    private Box viewport;

    /**
     * All distances are converted to pixels here. At density 3 the cell is 192 px, the gap 6 px
     * and the clearance 30 px.
     */
    CompactLabelPlacement(float left, float top, float right, float bottom, float density) {
        viewport = new Box(left, top, right, bottom);
        cell = 64f * density;
        gap = 2f * density;
        clearance = 10f * density;
    }

    /**
     * Only later fits() checks use the new bounds; boxes already reserved are kept.
     */
    void expandViewport(Box bounds) {
        viewport = bounds;
    }

    /**
     * Puts the column in the high 32 bits and the row in the low 32. Masking y keeps a negative
     * row from sign-extending over the column, so (-1,0) and (0,-1) get distinct keys.
     */
    private long key(int x, int y) {
        return ((long) x << 32) ^ (y & 0xffffffffL);
    }

    /**
     * Uses floor so negative coordinates land in the right cell: with 192 px cells, a box from -10
     * to 200 is listed in columns -1 through 1. Nothing is checked here, so reserving the same box
     * twice lists it twice.
     */
    void reserve(Box box) {
        for (int x = (int) Math.floor(box.left / cell); x <= (int) Math.floor(box.right / cell); x++) {
            for (int y = (int) Math.floor(box.top / cell); y <= (int) Math.floor(box.bottom / cell); y++) {
                cells.computeIfAbsent(key(x, y), k -> new ArrayList<>()).add(box);
            }
        }
    }

    /**
     * The viewport test uses the unpadded box, so a box may touch the edge. The overlap test pads
     * by gap: with a 6 px gap, a box ending at x=100 rejects a neighbour starting at 105 but
     * accepts one starting at 106.
     */
    boolean fits(Box box) {
        if (box.left < viewport.left || box.top < viewport.top
                || box.right > viewport.right || box.bottom > viewport.bottom) return false;
        Box padded = new Box(box.left - gap, box.top - gap, box.right + gap, box.bottom + gap);
        for (int x = (int) Math.floor(padded.left / cell); x <= (int) Math.floor(padded.right / cell); x++) {
            for (int y = (int) Math.floor(padded.top / cell); y <= (int) Math.floor(padded.bottom / cell); y++) {
                for (Box other : cells.getOrDefault(key(x, y), Collections.emptyList())) {
                    if (padded.overlaps(other)) return false;
                }
            }
        }
        return true;
    }

    boolean reserveIfFits(Box box) {
        if (!fits(box)) return false;
        reserve(box);
        return true;
    }

    /**
     * A previous side of -1 means no side is preferred.
     */
    int placeAround(float x, float y, float width, float height, float offset) {
        return placeAround(x, y, width, height, offset, -1);
    }

    int placeAround(float x, float y, float width, float height, float offset, int previousSide) {
        return placeAround(x, y, width, height, offset, previousSide, null);
    }

    /** Includes the marker hitbox, when given, in every candidate rectangle. */
    int placeAround(float x, float y, float width, float height, float offset,
                    int previousSide, Box markerBox) {
        // The marker must fit on its own, or nothing is placed. Each candidate is then grown to
        // cover both label and marker, so one reservation holds both. The previous side is tried
        // first, then right (0), below (1), above (3) and left (2), skipping the side already
        // tried.
        if (markerBox != null && !fits(markerBox)) return -1;
        Box[] candidates = around(x, y, width, height, offset);
        if (markerBox != null) {
            for (int i = 0; i < candidates.length; i++) {
                candidates[i] = combine(candidates[i], markerBox);
            }
        }
        if (previousSide >= 0 && previousSide < candidates.length
                && reserveIfFits(candidates[previousSide])) return previousSide;
        for (int side : new int[]{0, 1, 3, 2}) {
            if (side != previousSide && reserveIfFits(candidates[side])) return side;
        }
        return -1;
    }

    /**
     * Tries to reserve only the given side and never falls back to another. A side outside 0..3
     * reserves nothing and returns false.
     */
    boolean retainSide(float x, float y, float width, float height, float offset,
                       int side, Box markerBox) {
        if (side < 0 || side >= 4) return false;
        Box candidate = around(x, y, width, height, offset)[side];
        return reserveIfFits(markerBox == null ? candidate : combine(candidate, markerBox));
    }

    /**
     * Returns the bounding box of the two boxes; for example, label (20,0,60,10) and marker
     * (0,-5,16,16) give (0,-5,60,16).
     */
    private static Box combine(Box a, Box b) {
        return new Box(Math.min(b.left, a.left), Math.min(b.top, a.top),
                Math.max(b.right, a.right), Math.max(b.bottom, a.bottom));
    }

    /**
     * Only tests the candidates and reserves nothing; there is no marker box here.
     */
    boolean canPlaceAround(float x, float y, float width, float height, float offset) {
        for (Box box : around(x, y, width, height, offset)) {
            if (fits(box)) return true;
        }
        return false;
    }

    /**
     * Builds four boxes offset from the anchor: 0 right and vertically centred, 1 below, 2 left, 3
     * above. With x=100, y=50, width=40, height=10 and offset=8, right is (108,45,148,55) and
     * below is (80,58,120,68).
     */
    private Box[] around(float x, float y, float width, float height, float offset) {
        return new Box[] {
                new Box(x + offset, y - height / 2f, x + offset + width, y + height / 2f),
                new Box(x - width / 2f, y + offset, x + width / 2f, y + offset + height),
                new Box(x - offset - width, y - height / 2f, x - offset, y + height / 2f),
                new Box(x - width / 2f, y - offset - height, x + width / 2f, y - offset)
        };
    }

    /** Returns 0=right,1=below,-1=dropped. */
    int place(float x, float y, float width, float height, float offset) {
        return place(x, y, width, height, offset, false);
    }

    /** Estimate how much already-placed geometry sits near a side. */
    private double crowding(Box box) {
        // Grows the box by clearance and adds up its overlap area with each reserved box in the
        // covered cells. The identity set counts a box that spans several cells only once. For
        // example, a 20×10 overlap adds 200.
        Box near = new Box(box.left - clearance, box.top - clearance, box.right + clearance, box.bottom + clearance);
        Set<Box> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        double score = 0;
        for (int x = (int) Math.floor(near.left / cell); x <= (int) Math.floor(near.right / cell); x++) {
            for (int y = (int) Math.floor(near.top / cell); y <= (int) Math.floor(near.bottom / cell); y++) {
                for (Box other : cells.getOrDefault(key(x, y), Collections.emptyList())) {
                    if (!visited.add(other)) continue;
                    score += Math.max(0, Math.min(near.right, other.right) - Math.max(near.left, other.left))
                            * Math.max(0, Math.min(near.bottom, other.bottom) - Math.max(near.top, other.top));
                }
            }
        }
        return score;
    }

    /**
     * Only right and below are considered. When both fit, the less crowded side wins; a tie goes
     * below only when preferBelow is set and otherwise to the right. The chosen box is reserved,
     * and the result is 0 for right, 1 for below, or -1 when neither fits.
     */
    int place(float x, float y, float width, float height, float offset, boolean preferBelow) {
        Box right = new Box(x + offset, y - height / 2f, x + offset + width, y + height / 2f);
        Box below = new Box(x - width / 2f, y + offset, x + width / 2f, y + offset + height);
        boolean rightFits = fits(right);
        boolean belowFits = fits(below);
        if (!rightFits && !belowFits) return -1;
        boolean chooseBelow = !rightFits;
        if (rightFits && belowFits) {
            double rightCrowd = crowding(right);
            double belowCrowd = crowding(below);
            chooseBelow = belowCrowd < rightCrowd
                    || (belowCrowd == rightCrowd && preferBelow);
        }
        reserve(chooseBelow ? below : right);
        return chooseBelow ? 1 : 0;
    }
}
