/*
 * Logs each received broadcast and asks mesNativeAdapter to refresh its external directory,
 * without checking the intent's action.
 */
package org.lorvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class mesStorageMountReceiver
		extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.i("MES", "Storage has changed!");
		mesNativeAdapter.Companion.updateExternalDirectory();
	}
}
