package com.ixrotia.ratemyplate.util

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Util {
    private const val DATE = "dd/MM/yyyy"
    private const val TIME = "HH:mm"

    val dateNow: String
        get() = format(DATE, Date())

    val timeNow: String
        get() = format(TIME, Date())

    /**
     * Starts an e-mail to the address, with the body and subject when they are given.
     */
    fun sendEmail(activity: Activity, to: String, body: String = "", subject: String = "") {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        activity.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * A date picker that writes the picked date into the view, as dateToEpoch(text, true) reads it.
     */
    fun onDatePickerClick(textView: TextView, activity: Activity) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            textView.text = format(DATE, calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * A 24-hour time picker that writes the picked time into the view.
     */
    fun onTimePickerClick(textView: TextView, activity: Activity) {
        val calendar = Calendar.getInstance()
        TimePickerDialog(activity, { _, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            textView.text = format(TIME, calendar.time)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
    }

    /**
     * Epoch seconds of a picked date, or of "<date> <time>" when dateOnly is false.
     */
    fun dateToEpoch(text: String, dateOnly: Boolean): Long {
        val pattern = if (dateOnly) DATE else "$DATE $TIME"
        return SimpleDateFormat(pattern, Locale.US).parse(text)!!.time / 1000
    }

    fun epochToDate(epoch: Int): String = epochToDate(epoch.toLong())

    fun epochToDate(epoch: Long): String = format(DATE, Date(epoch * 1000))

    /**
     * The date and the time of epoch seconds, joined by one space.
     */
    fun epochToDateAndTime(epoch: Long): String = format("$DATE $TIME", Date(epoch * 1000))

    /**
     * Turns the bitmap upright by the EXIF orientation of the file at path.
     */
    fun modifyOrientation(bitmap: Bitmap, path: String): Bitmap {
        val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun format(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.US).format(date)
}
