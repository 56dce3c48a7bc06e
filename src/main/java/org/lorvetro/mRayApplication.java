/*
 * Loads the native library "mes" when the application is created, then publishes the application
 * context and itself in static fields that the Companion exposes, along with a static pause flag
 * and a lookup for the native adapter.
 */
package org.lorvetro;

import android.app.Application;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class mRayApplication
		extends Application
{
	public static final Companion Companion = new Companion(null);

	private static volatile Context appContext;
	private static mRayApplication instance;
	private static boolean paused;

	private Context savedContext;

	public static final class Companion
	{
		private Companion()
		{
		}

		public Companion(final DefaultConstructorMarker marker)
		{
			this();
		}

		public final void resume()
		{
			paused = false;
		}

		public final void pause()
		{
			paused = true;
		}

		public final Context getAppContext()
		{
			return appContext;
		}

		public final boolean isPaused()
		{
			return paused;
		}

		public final mRayApplication getInstance()
		{
			return instance;
		}

		public final mesNativeAdapter getNativeAdapter()
		{
			// Restoration is tried only when no current adapter exists; callers in the background
			// service still check the result for null.
			mesNativeAdapter adapter = mesNativeAdapter.Companion.getInstance();
			if (adapter == null)
			{
				adapter = mesNativeAdapter.Companion.restoreInstance();
			}
			return adapter;
		}
	}

	public final Context getSavedContext()
	{
		return this.savedContext;
	}

	public final void setSavedContext(final Context context)
	{
		this.savedContext = context;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// the engine stand-in, before any start (activity, job, push) reaches it
		System.loadLibrary("mes");
		// Assigned after loadLibrary, so if the load throws, appContext and instance stay null.
		appContext = this.getApplicationContext();
		instance = this;
	}
}
