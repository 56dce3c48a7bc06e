/*
 * Routes Firebase messaging callbacks to the app. When mRayCompanion.instance holds no
 * mesActivity, it only schedules a background job. Otherwise it posts the notification text and
 * data fields to the activity's native adapter on the UI thread, and also schedules the job unless
 * mRayCompanion.isPaused is set. New tokens go straight to mesNativeAdapter.
 */
package org.lorvetro

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class mesFirebaseMessagingService : FirebaseMessagingService() {
	companion object {
		private val TAG = "mesFBMService"
	}

	/**
	 * Runs later on the UI thread, so the non-null assertion and cast rely on the instance and
	 * activity that onMessageReceived checked still being there.
	 */
	private fun notifyActivity(remoteMessage:RemoteMessage) {
		val app = mRayCompanion.instance!!
		val activity = app.savedContext as mesActivity
		val title:String
		val body:String
		// Without a notification, empty strings are passed as title and body.
		if (remoteMessage.notification != null) {
			title = remoteMessage.notification!!.title
			body = remoteMessage.notification!!.body
		} else {
			title = ""
			body = ""
		}
		// A missing "item" key passes through as null, while "wakeup" only counts as a presence
		// flag.
		activity.nativeAdapter.onNativeDidReceiveNotification(title, body,
				remoteMessage.data["item"], mRayCompanion.isPaused, remoteMessage.data["wakeup"] != null)
	}

	override fun onMessageReceived(remoteMessage:RemoteMessage) {
		Log.i("MES", "onMessageReceived, foreground:${mRayCompanion.isPaused}")

		val app = mRayCompanion.instance
		if (app == null || !(app.savedContext is mesActivity)) {
			Log.i( "MES", "mRay not started scheduling job, wakeup:${remoteMessage.data["wakeup"]}")
			mesActivity.bridge.scheduleBackgroundJob()
		} else {
			val activity = app.savedContext as mesActivity
			if (activity.nativeAdapter != null) {
				Log.i("MES", "onMessageReceived, calling activity")
				activity.runOnUiThread { notifyActivity(remoteMessage) }
			}
			if (!mRayCompanion.isPaused) {
				Log.i( "MES", "scheduling background job, wakeup:${remoteMessage.data["wakeup"]}")
				mesActivity.bridge.scheduleBackgroundJob()
			}
		}
	}

	override fun onNewToken(token:String) {
		Log.d(TAG, "Refreshed token: $token")

		mesNativeAdapter.onNativeNewTokenReceived(token)
	}
}
