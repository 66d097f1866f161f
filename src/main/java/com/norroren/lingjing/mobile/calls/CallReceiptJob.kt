/*
 * Delivers pending call receipts through CallStore.flush, once immediately and again through a
 * JobScheduler job that needs a network and backs off exponentially. Both paths use the receipts
 * executor, so flushes started here run one at a time.
 */
package com.norroren.lingjing.mobile.calls

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import java.util.concurrent.Executors

class CallReceiptJob : JobService() {
  companion object {
    val executor = Executors.newSingleThreadExecutor()
    private val receipts = Executors.newSingleThreadExecutor()

    fun schedule(context: Context) {
      // A fixed job id means rescheduling replaces any pending job instead of adding another.
      context.getSystemService(JobScheduler::class.java).schedule(
        JobInfo.Builder(
          47021,
          ComponentName(context, CallReceiptJob::class.java),
        )
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .build(),
      )
      receipts.execute {
        try {
          CallStore.flush(context.applicationContext)
        } catch (_: Exception) {
        }
      }
    }
  }

  override fun onStartJob(parameters: JobParameters): Boolean {
    receipts.execute {
      val retry = try {
        CallStore.flush(this)
        false
      } catch (error: CallHttpError) {
        // Retries on server errors and 429 only, ends on other HTTP statuses, and retries on any
        // other failure.
        error.status >= 500 || error.status == 429
      } catch (_: Exception) {
        true
      }
      jobFinished(parameters, retry)
    }
    // Returning true keeps the job open until jobFinished is called from the executor.
    return true
  }

  override fun onStopJob(parameters: JobParameters): Boolean = true
}
