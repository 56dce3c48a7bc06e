/*
 * Turns each message that mesNativeAdapter queues into one call on the current mesActivity. It
 * runs on the thread whose Looper was current when the handler was built, picks the call by
 * msg.what, and takes its arguments from arg1, arg2 and obj.
 */
package org.lorvetro

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message

@SuppressLint("HandlerLeak")
class CallbackHandler : Handler() {

    override fun handleMessage(msg: Message)
    {
        // With no activity attached the message is dropped; nothing is kept for later.
        var activity = mesActivity.bridge.activity ?: return
        if (msg.what == mesNativeAdapter.openBrowserMessage) {
            activity.openUrl(msg.obj as String)
        } else if (msg.what == mesNativeAdapter.sendFeedbackMessage) {
            val feedbackEmail = msg.obj as mesNativeAdapter.FeedbackEmail
            activity.shareEmail(feedbackEmail.recipient, feedbackEmail.subject, feedbackEmail.body)
        } else if (msg.what == mesNativeAdapter.openKeyboardMessage) {
            val textWithSelection = msg.obj as mesNativeAdapter.TextWithSelection
            // arg1 holds the layout and arg2 is 1 for multiline, as onOpenKeyboardNativeCallback
            // packs them; the strings come from that method's non-null parameters.
            activity.showEditor(msg.arg1, textWithSelection.text!!, textWithSelection.selectedText!!, textWithSelection.suffix!!, msg.arg2 != 0)
        } else if (msg.what == mesNativeAdapter.closeKeyboardMessage) {
            activity.hideEditor()
        } else if (msg.what == mesNativeAdapter.enableRotationMessage) {
            activity.setSensorListening(msg.arg1)
        } else if (msg.what == mesNativeAdapter.setIdleTimerMessage) {
            activity.setKeepScreenOn(msg.arg1)
        } else if (msg.what == mesNativeAdapter.alertSoundMessage) {
            activity.playDefaultRingtone()
        } else if (msg.what == mesNativeAdapter.showSystemBarsMessage) {
            activity.setSystemUiMode(2)
        } else if (msg.what == mesNativeAdapter.hideSystemBarsMessage) {
            // onHideSystemBars puts 1 in arg1 for immersive, so immersive passes 0 and anything
            // else passes 1.
            activity.setSystemUiMode(if (msg.arg1 != 1) 1 else 0)
        } else if (msg.what == mesNativeAdapter.moveToBackMessage) {
            activity.moveTaskToBack(true)
        }
    }
}
