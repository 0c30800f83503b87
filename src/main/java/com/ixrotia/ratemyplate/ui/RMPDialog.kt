package com.ixrotia.ratemyplate.ui

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity

object RMPDialog {

    /**
     * A message in dialog_message with an OK button that only closes it.
     */
    fun defaultDialog(activity: FragmentActivity, message: String) {
        builder(activity, message).setPositiveButton(activity.getString(R.string.ok), null).show()
    }

    /**
     * The log-out question: OK logs the user out, Cancel closes the dialog.
     */
    fun defaultConditionDialog(activity: FragmentActivity, message: String) {
        builder(activity, message)
            .setPositiveButton(activity.getString(R.string.ok)) { _, _ -> (activity as MainActivity).startLoginActivity() }
            .setNegativeButton(activity.getString(R.string.cancel), null)
            .show()
    }

    /**
     * The notice shown on the moderation request form, titled with that form's name.
     */
    fun requestModerationDialog(activity: FragmentActivity, message: String) {
        builder(activity, message)
            .setTitle(activity.getString(R.string.moderation_request))
            .setPositiveButton(activity.getString(R.string.ok), null)
            .show()
    }

    private fun builder(activity: FragmentActivity, message: String): AlertDialog.Builder {
        val view = activity.layoutInflater.inflate(R.layout.dialog_message, null)
        view.findViewById<CustomFontTextView>(R.id.dialog_mess).text = message
        return AlertDialog.Builder(activity).setView(view)
    }
}
