/*
 * Sends break-in records by email as a scheduled background job. UploadJobScheduler schedules job
 * 101 only when auto-send to mail is on and no job with that id is pending; the job needs any
 * network, waits at least 15 s, backs off exponentially from 30 s and is persisted. onStartJob
 * runs the upload on its own thread. If sender and recipient addresses are both set and the
 * database has records needing upload, it builds an HTML body with one block per record, attaches
 * every picture path and sends the mail. The job asks to be rescheduled while records still need
 * upload after the attempt.
 */
package com.lanlera.easyapplocker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.AnalyticsTracker;
import app.api.AppPrefs;

import app.breakin.MailSender;

import app.util.AppLog;
import app.util.TimeFormat;

public class MyJobService extends JobService {
	/**
	 * Kept so that onStopJob can interrupt the worker thread.
	 */
	Thread jobThread;
	/**
	 * Set in onCreate and read from the worker thread.
	 */
	private AppPrefs settings;
	public MyJobService() {
		// androidx.work builder call; its result is not used
		new androidx.work.Configuration.Builder().setJobSchedulerJobIdRange(0, 1000);
	}
	private void sendLogEmail() {
		AppLog.logError("MyJobService", "doSendLogEmail");
		List<BreakInItem> items = DBAdapter.instance(getApplicationContext()).getAllNeedUploadBreakInItems();
		if(items!=null&&items.size()!=0) {
			List<String> pathFiles = new ArrayList<>();
			StringBuffer sb = new StringBuffer();
			for(BreakInItem item :items) {
				sb.append( getString(R.string.start_time)+ " : "+ TimeFormat.formatTime(item.startTime)+"<br/>");
				sb.append(getString(R.string.end_time)+" : "+TimeFormat.formatTime(item.endTime)+"<br/>");
				sb.append(getString(R.string.app) + ":" + item.appName +"<br/>");
				if(item.unlock == 1 ) {
					sb.append(getString(R.string.unlock) + ":" + getString(R.string.success)+"<br/>");
				} else {
					sb.append(getString(R.string.unlock) + ":" + getString(R.string.failure)+"<br/>");
				}
				sb.append(getString(R.string.failure_count) + ":" + item.failedCount+"<br/>");
				sb.append(item.picFile+"<br/>");
				sb.append("<br/>");
				// picFile may hold several paths joined by ';', and each becomes its own
				// attachment. For example, "a.jpg;b.jpg" adds two attachments.
				Collections.addAll(pathFiles, item.picFile.split(";"));
			}
			String msg = sb.toString();
			String subject = getString(R.string.app_name)+" " +getString(R.string.break_in);
			String[] attachments = new String[pathFiles.size()];
			pathFiles.toArray(attachments);
			AnalyticsTracker.getInstance(getApplicationContext()).logEvent(AnalyticsTracker.EVENT_SEND_BREAKIN_EMAIL);
			MailSender sender = new MailSender(getApplicationContext(), settings.getSenderEmail(), settings.getRecipientEmail());
			if(sender.testConnection()) {
				if(sender.sendMail(subject,msg, attachments)) {
					AnalyticsTracker.getInstance(getApplicationContext()).logEvent(AnalyticsTracker.EVENT_SEND_BREAKIN_EMAIL_SUCCESS);
					// After a successful send, setBreakInItemsUpload receives the first record's
					// id. If sending fails, nothing is marked and the records stay pending for the
					// next run.
					DBAdapter.instance(getApplicationContext()).setBreakInItemsUpload(items.get(0).id);
				}
				// disconnect runs only after testConnection succeeded.
				sender.disconnect();
			}

		}
	}
	public static class UploadJobScheduler {
		private Context context;
		public UploadJobScheduler(Context context) {
			this.context = context;
		}
		public void schedule() {
			JobScheduler jobScheduler = (JobScheduler) context
							.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			List<JobInfo> pendingJobs = jobScheduler
							.getAllPendingJobs();
			if (pendingJobs != null) {
				for (JobInfo info : pendingJobs) {
					// Id 101 is the id onStartJob and onStopJob check, so while it is pending no
					// second job is scheduled.
					if (info.getId() == 101) {
						AppLog.logError(getClass().getName(), "uploadJob exist");
						return;
					}
				}
			}

			if (AppPrefs.getInstance(context)
							.isAutoSendToMail()) {
				JobInfo uploadJob = new JobInfo.Builder(101,
								new ComponentName(context,
												MyJobService.class))
								.setMinimumLatency(15 * 1000)
								.setRequiredNetworkType(
												JobInfo.NETWORK_TYPE_ANY)
								.setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
								.setPersisted(true).build();
				try {
					// The result is RESULT_SUCCESS or RESULT_FAILURE and is only logged.
					int result = jobScheduler.schedule(uploadJob);
					AppLog.logError(getClass().getName(), "scheduleUploadJob " + result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private boolean canUploadBreakInItems() {
		// Both addresses must be non-empty, and at least one record must need upload.
		if(TextUtils.isEmpty(settings.getSenderEmail()) || TextUtils.isEmpty(settings.getRecipientEmail())) {
			return false;
		}
		List<BreakInItem> entries = DBAdapter.instance(getApplicationContext()).getAllNeedUploadBreakInItems();
		if(entries!=null&&entries.size()!=0) {
			return true;
		}
		return false;
	}
	@Override public void onCreate() {
		super.onCreate();
		settings = AppPrefs.getInstance(getApplicationContext());
	}
	@Override public boolean onStartJob(final JobParameters params) {
		Context context = getApplicationContext();
		int id =params.getJobId();
		AppLog.logError(getClass().getName(), "onStartJob " + id);
		// Only job 101 starts work.
		if (id == 101) {
			jobThread = new Thread() {
				@Override
				public void run() {
					try {
						if(canUploadBreakInItems()) {
							sendLogEmail();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Re-checks after the attempt: true asks JobScheduler to retry with the
						// backoff set when scheduling, so records left unsent or unmarked cause
						// another run.
						jobFinished(params, canUploadBreakInItems());
					}
				}
			};
			jobThread.start();
		}
		// Returning true tells JobScheduler the work continues on the thread and ends through
		// jobFinished.
		return true;
	}
	@Override
	public boolean onStopJob(JobParameters params) {
		int jobID = params.getJobId();
		AppLog.logError(getClass().getName(), "onStopJob " + jobID);
		if(jobThread!=null) {
			jobThread.interrupt();
		}
		// For job 101, returning true asks for the job to be rescheduled after it is stopped.
		return jobID == 101;
	}
}
