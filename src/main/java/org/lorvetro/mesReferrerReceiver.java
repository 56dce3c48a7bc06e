/*
 * Stores the "referrer" string extra from each received broadcast in a static field, which
 * getReferrer and the Companion return.
 */
package org.lorvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class mesReferrerReceiver
		extends BroadcastReceiver
{
	private static String referrer;
	public static final Companion Companion = new Companion(null);

	public static final String getReferrer()
	{
		return referrer;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Bundle extras = intent.getExtras();
		String extra = null;
		if (extras != null)
		{
			extra = extras.getString("referrer");
		}

		// Assigned even when the bundle or extra is missing, so each broadcast replaces the
		// previous value, possibly with null.
		referrer = extra;
		if (extra != null)
		{
			Log.w("MES", "Referrer is: " + referrer);
		}
	}

	public static final class Companion
	{
		private Companion()
		{
		}

		public Companion(final DefaultConstructorMarker marker)
		{
			this();
		}


		public final String getReferrer()
		{
			return mesReferrerReceiver.getReferrer();
		}
	}
}
