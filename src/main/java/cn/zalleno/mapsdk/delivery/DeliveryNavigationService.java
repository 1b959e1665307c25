/*
 * Runs delivery navigation inside the inherited foreground navigation service. prepareDelivery
 * validates the task parameters, reads the service URL and dataset from manifest metadata, sets
 * language and voice, and calls the inherited prepareOnline. It then keeps the parameters and, if
 * journey recording is requested, a track recorder. The journey, raw location and diagnostic hooks
 * forward to that recorder only while one exists. Navigation errors are wrapped as DeliveryError
 * and passed to every observer registered with observeErrors. Location fixes come from this
 * service's DeliveryLocationHub.
 */
package cn.zalleno.mapsdk.delivery;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.mapsdk.services.core.AndroidSdkClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Foreground navigation service for delivery tasks with revision checks. */
public final class DeliveryNavigationService extends NavigationForegroundService {
    /**
     * Null until the first successful prepareDelivery. It is assigned only after prepareOnline
     * returns, so a call that throws keeps the previous parameters.
     */
    private DeliveryNaviParams params;
    private NavigationTrackRecorder recorder;
    /**
     * The set ignores duplicate registrations and notifies observers in the order they were added.
     */
    private final Set<Consumer<DeliveryError>> errorObservers =
            new LinkedHashSet<>();

    public DeliveryNaviParams getDeliveryParams() { return params; }

    void observeErrors(Consumer<DeliveryError> observer) {
        errorObservers.add(observer);
    }

    void detachErrors(Consumer<DeliveryError> observer) {
        errorObservers.remove(observer);
    }

    @Override
    protected void onNavigationError(String code, String message) {
        DeliveryError error = new DeliveryError(code, message);
        // Iterates over a copy, so an observer may detach itself during the callback without a
        // ConcurrentModificationException.
        for (Consumer<DeliveryError> observer : new ArrayList<>(errorObservers)) {
            observer.accept(error);
        }
    }

    @Override
    protected ZallenoLocationClient createLocationClient() {
        return new ZallenoLocationClient(
                DeliveryLocationHub.get(this).source());
    }

    public double getAssistedBearing() {
        return DeliveryLocationHub.get(this).assistedBearing();
    }

    void prepareDelivery(
            DeliveryNaviParams value,
            ZallenoRoute route,
            ZallenoLocationSample initial,
            String version) {
        // Checks run before any state changes: vehicle support first, then revision ordering for
        // the same task.
        if (!ZallenoNaviPage.supportsVehicle(value.vehicleType)) {
            throw new IllegalArgumentException("UNSUPPORTED_VEHICLE");
        }
        // An older revision of the current task is rejected; a different taskId is never compared.
        if (params != null && params.taskId.equals(value.taskId)
                && value.revision < params.revision) {
            throw new IllegalArgumentException("STALE_TASK_REVISION");
        }
        // An equal revision is accepted only if sameTask matches; re-preparing identical
        // parameters passes.
        if (params != null && params.taskId.equals(value.taskId)
                && value.revision == params.revision && !params.sameTask(value)) {
            throw new IllegalArgumentException("TASK_REVISION_CONFLICT");
        }
        // Manifest metadata, with a built-in fallback when the key is absent.
        String server = AndroidSdkClient.metadata(
                this, "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
        String dataset = AndroidSdkClient.metadata(
                this, "cn.zalleno.maps.DATASET_ID", "town");
        setLanguage(value.language);
        setVoiceLanguage(value.getEffectiveVoiceLanguage());
        prepareOnline(server, dataset, route, value.destination.toLatLng(),
                value.destinationName, initial, "TIME", null, version);
        this.params = value;
        setVoiceEnabled(value.voiceEnabled);
        // The recorder is replaced on each prepare; null turns every recording hook below into a
        // no-op.
        recorder = value.recordJourney
                ? new NavigationTrackRecorder(this, server)
                : null;
    }

    @Override
    protected void onJourneyStarted(
            String phase, ZallenoRoute route) {
        if (recorder != null) recorder.start(phase, route);
    }

    @Override
    protected void onJourneyFinished(String reason) {
        if (recorder != null) recorder.finish(reason);
    }

    @Override
    protected void onRawLocation(
            ZallenoLocationSample fix,
            ZallenoRoute route) {
        if (recorder != null) recorder.accept(fix, route);
    }

    @Override
    protected void onDiagnostic(
            String type, String text, int cueId, Map<String, Double> metrics) {
        if (recorder != null) {
            // Diagnostics carry no value for the extra fields, so an empty string and nulls are
            // passed.
            recorder.detailed(type, text, cueId, "", null, null, metrics);
        }
    }
}
