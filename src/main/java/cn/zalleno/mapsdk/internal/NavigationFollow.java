/*
 * Decides whether automatic camera following is paused. It is paused while held, while a touch is
 * active, or until the delay (15000 by default) has passed since the last touch or inspect call.
 */
package cn.zalleno.mapsdk.internal;

public final class NavigationFollow {
  private final long delayMillis;
  private boolean touching;
  private boolean held;
  private long resumeAt;

  public NavigationFollow() {
    this(15_000);
  }

  public NavigationFollow(long delayMillis) {
    if (delayMillis < 0) throw new IllegalArgumentException("Negative delay");
    this.delayMillis = delayMillis;
  }

  public void touch(boolean active, long now) {
    touching = active;
    // Ending a touch at 1000 with the default delay keeps paused true until 16000.
    resumeAt = now + delayMillis;
  }

  public void inspect(long now) {
    resumeAt = now + delayMillis;
  }

  public void cancelTouch(long now) {
    if (touching) touch(false, now);
  }

  public void hold() {
    held = true;
  }

  public boolean isHeld() {
    return held;
  }

  public boolean paused(long now) {
    return held || touching || now < resumeAt;
  }

  public void reset() {
    touching = false;
    held = false;
    resumeAt = 0;
  }
}
