package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Drains the road upload queue from the job scheduler, asking for a reschedule when draining fails. */
public final class RoadUploadJob extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        // Draining runs off the main thread, and a failed drain asks the scheduler to retry.
        NavigationTrackRecorder.UPLOAD.execute(() -> jobFinished(parameters, !RoadUploadQueue.drain(this)));
        return true;
    }
    /**
     * An interrupted job is always rescheduled.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
