package com.galtator.pay.pingme.voip

import android.content.Context
import android.content.Intent

object AppLaunchIntents {
    /**
     * The package's own launch intent, or null where it has none. Flagged to start from the
     * application context and bring the app's existing task to the front.
     */
    fun returnToApp(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
}
