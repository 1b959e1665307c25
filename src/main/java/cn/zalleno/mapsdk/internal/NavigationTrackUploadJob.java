/*
 * Drains recorded navigation tracks on the recorder's upload executor instead of the main thread,
 * and asks the scheduler to retry when drain returns false or the job is stopped.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NavigationTrackUploadJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        NavigationTrackRecorder.UPLOAD.execute(() -> jobFinished(
                parameters, !NavigationTrackRecorder.drain(this)));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
