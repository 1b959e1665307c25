/*
 * Survey callbacks, each an empty default, covering start, accepted and rejected samples, and the
 * finished track.
 */
package cn.zalleno.mapsdk.api;

public interface ZallenoSurveyListener {
    default void onSurveyStarted(long surveyId) {}

    default void onSampleAccepted(int count, double distanceMeters) {}

    default void onSampleRejected(String reason) {}

    default void onSurveyFinished(ZallenoSurveyTrack track) {}
}
