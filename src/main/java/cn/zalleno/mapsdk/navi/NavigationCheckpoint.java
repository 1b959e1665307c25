/*
 * Holds travelled distance, fix time and a copied list of spoken entries as an immutable value. It
 * rejects non-finite or negative distance, a non-positive time, a null list or more than 100,000
 * entries.
 */
package cn.zalleno.mapsdk.navi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Persistable snapshot of navigation state.
 */
public final class NavigationCheckpoint {
  public final double travel;
  public final long fixTime;
  public final List<String> spoken;

  public NavigationCheckpoint(double travel, long fixTime, List<String> spoken) {
    if (!Double.isFinite(travel) || travel < 0 || fixTime <= 0 || spoken == null
        || spoken.size() > 100_000) throw new IllegalArgumentException("Invalid navigation checkpoint");
    this.travel = travel;
    this.fixTime = fixTime;
    // The copy keeps later changes to the caller's list out of the checkpoint.
    this.spoken = Collections.unmodifiableList(new ArrayList<>(spoken));
  }
}
