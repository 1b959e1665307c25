/*
 * Holds and validates the keyword and page-size limit for an autocomplete request.
 */
package cn.zalleno.mapsdk.services.inputtips;

public final class InputtipsQuery {
    private final String keyword;
    /**
     * Used when setLimit is never called; setLimit accepts only 1 through 50 and returns this for
     * chaining.
     */
    private int limit = 10;

    public InputtipsQuery(String keyword) { this(keyword, ""); }
    public InputtipsQuery(String keyword, String cityCode) {
        // Length is checked on the untrimmed keyword but the trimmed form is stored, so "  cafe  "
        // is kept as "cafe".
        if (keyword == null || keyword.trim().isEmpty() || keyword.length() > 200) {
            throw new IllegalArgumentException("Keyword length 1–200 required");
        }
        // City filtering is rejected rather than silently ignored.
        if (cityCode != null && !cityCode.isEmpty()) {
            throw new IllegalArgumentException("City filtering is not supported");
        }
        this.keyword = keyword.trim();
    }
    public String getKeyword() { return keyword; }
    public InputtipsQuery setLimit(int value) {
        if (value < 1 || value > 50) throw new IllegalArgumentException("Limit 1–50 required");
        limit = value;
        return this;
    }
    public int getLimit() { return limit; }
}
