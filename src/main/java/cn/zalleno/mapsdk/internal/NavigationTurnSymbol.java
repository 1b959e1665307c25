/*
 * Maps an instruction's primary part to one arrow glyph. A null instruction or an unmatched one
 * gives the straight-up arrow. Exact and prefix matches for slight, back and U-turn phrasing come
 * before the generic substring checks, so their order decides the symbol.
 */
package cn.zalleno.mapsdk.internal;

public final class NavigationTurnSymbol {
    private NavigationTurnSymbol() {
    }

    public static String of(String instruction) {
        if (instruction == null) return "↑";
        instruction = NavigationCuePolicy.primaryInstruction(instruction);
        if (instruction.contains("向左前方") || instruction.equals("走左侧道路")
            || instruction.equals("沿当前道路向左转弯")) return "↖";
        if (instruction.contains("向右前方") || instruction.equals("走右侧道路")
            || instruction.equals("沿当前道路向右转弯")) return "↗";
        if (instruction.startsWith("向右后方行驶")) return "↘";
        if (instruction.startsWith("向左后方行驶")) return "↙";
        if (instruction.startsWith("掉头") || instruction.equals("请在允许掉头的位置掉头")) return "↶";
        if (instruction.equals("正在确认行驶方向，请留意路线")) return "…";
        // Reached only after the specific phrases above fail, so a text containing both a
        // right-turn word and a later U-turn word shows the right-turn arrow.
        if (instruction.contains("右转")) return "↱";
        if (instruction.contains("左转")) return "↰";
        if (instruction.contains("掉头")) return "↶";
        if (instruction.contains("到达")) return "◎";
        return "↑";
    }
}
