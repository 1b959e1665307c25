/*
 * Turns route instruction text into a short Chinese walking prompt, and maps prompts to
 * prerecorded asset paths. `instruction` picks the prompt and `asset` finds its asset, returning
 * null where none exists.
 */
package cn.zalleno.mapsdk.internal;

/** Chinese walking prompts and the prerecorded voice assets that match them. */
public final class WalkingVoice {
  public static final String START = "开始导航。";
  public static final String REROUTE = "线路已修改";
  public static final String ARRIVAL = "已到达目的地附近，导航结束";
  public static final String WAIT = "定位信号不稳定，请留意周围环境。";
  public static final String CONTINUE = "继续沿当前道路步行。";
  private WalkingVoice() {}

  /**
   * Roundabout text passes through unchanged. Text with no turn, U-turn, straight or arrival
   * keyword but with a concise asset from NavigationCuePolicy is shortened by
   * `primaryInstruction`. Otherwise the first keyword found wins, in the order arrival, U-turn,
   * left, right, straight, so text holding both a left turn and a U-turn yields the turn-back
   * prompt. A null value throws from `startsWith`.
   */
  public static String instruction(String value) {
    if (value.startsWith("驶入环岛")) return value;
    if (!value.contains("左转") && !value.contains("右转") && !value.contains("掉头")
        && !NavigationCuePolicy.isStraight(value)
        && NavigationCuePolicy.conciseAsset(value) != null && !value.contains("到达"))
      return NavigationCuePolicy.primaryInstruction(value);
    if (value.contains("到达")) return "已到达目的地附近，导航结束";
    if (value.contains("掉头")) return "请向后转，沿路线步行。";
    if (value.contains("左转")) return "前方左转。";
    if (value.contains("右转")) return "前方右转。";
    if (value.contains("直行")) return "沿当前道路继续步行。";
    return "请沿规划路线步行。";
  }

  /**
   * Returns null for any text not listed here, including REROUTE, ARRIVAL, passed-through
   * roundabout text and NavigationCuePolicy output. A null value throws, as with any string
   * switch.
   */
  public static String asset(String value) {
    return switch (value) {
      case START -> "walking/start";
      case WAIT -> "walking/location_wait";
      case CONTINUE -> "walking/reminder";
      // Both the bare and full-stop forms share one asset.
      case "前方左转", "前方左转。" -> "walking/left";
      case "前方右转", "前方右转。" -> "walking/right";
      case "请向后转，沿路线步行。" -> "walking/uturn";
      case "沿当前道路继续步行。" -> "walking/straight";
      case "请沿规划路线步行。" -> "walking/follow";
      default -> null;
    };
  }
}
