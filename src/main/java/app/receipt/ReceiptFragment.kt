/*
 * Shows a receipt passed in the fragment arguments and lets the user share it as a JPEG image.
 * onCreateView reads the arguments and sets the host's drawer, menu and back button according to
 * whether the screen was reached from refuelling. onActivityCreated turns the receipt text into
 * the text view, an optional QR image and an optional checksum line, then zooms the ZoomLayout and
 * wires the share button. Sharing captures the receipt layout onto a white bitmap, writes it to
 * cache/images, exposes it through the FileProvider and opens a chooser with per-app targets, led
 * by a save-to-gallery entry. A back key press either opens the stations tabs or pops the back
 * stack, using the same refuel flag.
 */
package app.receipt

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import androidmads.library.qrgenearator.QRGEncoder

import com.zenvoto.mobile_terminal.activities.SaveToGalleryActivity
import app.host.DrawerHost
import app.host.NavigationCallback
import com.otaliastudios.zoom.ZoomLayout
import com.polsat.stacjeneso.BuildConfig
import com.polsat.stacjeneso.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import com.google.zxing.WriterException

import app.station.select.StationsTabsFragment
import app.util.PaymentState
import app.util.Preferences

class ReceiptFragment : Fragment() {
    private var receiptStartDate: String? = null
    private var receiptEndDate: String? = null
    private var receiptText: String? = null
    /**
     * Declared nullable but set to a non-null value in onCreateView, where getBoolean gives false
     * for a missing key; the later !! uses rely on onCreateView having run first.
     */
    private var comesFromRefuel: Boolean? = false

    /**
     * Fragment lifecycle events overridden functions
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val transactionGuid = requireArguments().getString("transactionGuid")
        val transactionFlag = requireArguments().getString("transactionFlag")
        receiptStartDate = requireArguments().getString("receiptStartDate")
        receiptEndDate = requireArguments().getString("receiptEndDate")
        receiptText = requireArguments().getString("receipt")
        comesFromRefuel = requireArguments().getBoolean("comesFromRefuel")

        val paymentType: String? =
            Preferences.getString(context, "payment_type_value")
        val otherPayment = paymentType == PaymentState.PaymentType.OTHER_PAYMENT.name

        // After refuelling the drawer is enabled and the back button hidden; otherwise the back
        // button shows and the drawer is locked. Menu item 1 is checked in both cases, except on
        // the partnerBrand flavor when coming from refuelling.
        if (comesFromRefuel!!) {
            (activity as DrawerHost).setDrawerEnabled(true, true)
            if (BuildConfig.FLAVOR != "partnerBrand") {
                (activity as DrawerHost).setMenuItemChecked(1, true)
            }
            (activity as DrawerHost).setBackButtonVisibility(View.GONE)
        } else {
            (activity as DrawerHost).setBackButtonVisibility(View.VISIBLE)
            (activity as DrawerHost).setDrawerEnabled(false, false)
            (activity as DrawerHost).setMenuItemChecked(1, true)
        }

        return inflater.inflate(R.layout.receipt_details_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With a null receipt no text is set, so the views keep their layout defaults.
        receiptText?.let{ text ->
            var receiptString: String = text
            // The marker is searched in the whole text, but only the first line is dropped,
            // whether or not the marker sits on it.
            if (receiptString.contains("{FONT")) {
                val firstLine = receiptString.substringBefore("\n")
                // Only the first line is swapped, not other occurrences of its text. If the receipt
                // has no newline, the whole text becomes a single space.
                receiptString = receiptString.replaceFirst(firstLine, " ")
            }
            // Example: "Total 10\n{QR:ABC}\nX" gives payload "ABC", shown text "Total 10\n" and
            // checksum "\nX". If "QR:" is not preceded by "{", substringBefore returns the whole
            // string, so the full text is shown above the QR image.
            if (receiptString.contains("QR:")) {
                val qr = receiptString.substringAfter("QR:")
                val qrPayload = qr.substringBefore("}")
                requireView().findViewById<RelativeLayout>(R.id.promo_code_layout).visibility =
                    View.VISIBLE
                val text = receiptString.substringBefore("{QR")
                requireView().findViewById<TextView>(R.id.text_receipt).text = text
                showQrCode(qrPayload)
                val checksum = receiptString.substringAfter("$qrPayload}")
                // The first condition alone decides, so a checksum of only whitespace, such as a
                // lone newline, still counts and is shown.
                if (checksum.isNotEmpty() || checksum.isNotBlank()) {
                    requireView().findViewById<TextView>(R.id.text_checksum).text = checksum
                    requireView().findViewById<TextView>(R.id.text_checksum).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.text_checksum).visibility = View.GONE
                }
            } else {
                requireView().findViewById<TextView>(R.id.text_receipt).text = receiptString
            }
        }

        // scale zoom layout with delay
        Handler().postDelayed({
            val zoomLayout = requireView().findViewById<ZoomLayout>(R.id.zoom_layout)
            zoomLayout.zoomTo(0.9f, true)
        }, 100)

        // share the receipt as image on button click
        setupShareButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving this screen restores the receipt history title on the host activity.
        activity?.setTitle(getString((R.string.receipt_history_activity_title)))
    }

    override fun onStart() {
        super.onStart()
        if (activity != null) {
            (activity as DrawerHost).setToolbarTitle(getString(R.string.receipt_activity_title))
        }

        val view: View? = view
        if (view != null) {

            // The view has to be focusable and hold focus, or the key listener below never
            // receives the back key.
            view.isFocusableInTouchMode = true
            view.requestFocus()
            view.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    (activity as DrawerHost).closeDrawer()
                    // Coming from refuelling, back goes to a fresh StationsTabsFragment instead of
                    // the back stack; otherwise the previous entry is popped.
                    if (comesFromRefuel!!) {
                        (activity as NavigationCallback).showFragment(
                                StationsTabsFragment(),
                                "STATIONS_VIEW_TABS_FRAGMENT"
                        )
                    } else {
                        if (fragmentManager != null) {
                            fragmentManager!!.popBackStack()
                        }
                    }
                    // Returning true consumes the key, so the activity's own back handling does
                    // not also run.
                    return@setOnKeyListener true
                }
                false
            }
        }
    }

    /**
     * Takes Bitmap, converts it into ByteArray in JPEG format
     * @param bitmap
     * @return ByteArray of bitmap
     */
    private fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
        val bytes = ByteArrayOutputStream()

        // Quality 100 keeps the JPEG as close to the drawn bitmap as the format allows; these
        // bytes travel inside the save-to-gallery intent.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        return bytes.toByteArray()
    }

    /**
     * Builds string file name from the receipt end date, else the receipt
     * start date, else the current timestamp in seconds
     * @return created string file name.
     */
    private fun buildImageFileName(): String {
        // Example: with an empty end date and a start date "abc" the result is "/abc.jpg"; with
        // both missing at 5000 ms it is "/5.jpg". The leading slash is needed because shareBitmap
        // also joins the name to the folder path by plain string concatenation.
        var shareFileName = (System.currentTimeMillis() / 1000).toString()
        val endDate = receiptEndDate
        if (endDate != null && endDate != "") {
            shareFileName = endDate
        } else {
            val startDate = receiptStartDate
            if (startDate != null && startDate != "") {
                shareFileName = startDate
            }
        }
        shareFileName = "/$shareFileName.jpg"
        return shareFileName
    }

    private fun setupShareButton() {
        val imgButtonShare: ImageButton = requireView().findViewById(R.id.img_btn_share)
        // Any failure while capturing, writing or sharing ends in the same short toast.
        imgButtonShare.setOnClickListener {
            // capture the receipt layout and share it as image
            requireView().findViewById<ConstraintLayout>(R.id.detailed_receipt_fragment).buildDrawingCache()
            val bitmap =
                captureView(requireView().findViewById<ConstraintLayout>(R.id.detailed_receipt_fragment), Color.WHITE)
            if (bitmap == null || !shareBitmap(bitmap)) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.share_receipt_not_possible),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showQrCode(qr: String) {
        val activity = requireActivity()
        val manager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val point = Point()
        display.getSize(point)
        val width = point.x
        val height = point.y
        // The QR side is four fifths of the shorter screen side, e.g. 1080 by 1920 gives 1080 * 4
        // / 5 = 864. Multiplying before dividing keeps integer math from truncating 4 / 5 to zero.
        var smallerDimension = if (width < height) width else height
        smallerDimension = smallerDimension * 4 / 5

        val qrgEncoder = QRGEncoder(qr, null, "TEXT_TYPE", smallerDimension)
        try {
            val bitmap = qrgEncoder.encodeAsBitmap()
            requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }

    }

    /**
     * The bitmap takes the view's current laid-out size; Bitmap.createBitmap throws if either side
     * is zero, for example before layout.
     */
    private fun captureView(view: View, backgroundColor: Int): Bitmap {
        val returnedBitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        // Filling first gives transparent areas a solid background, since the JPEG that is written
        // later has no alpha channel.
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return returnedBitmap
    }

    /*
     * Builds a chooser for the receipt image with a targeted intent for every
     * matching send handler and the save to gallery option first
     */
    private fun createShareIntent(
        context: Context,
        bitmapUri: Uri,
        bitmap: Bitmap,
        nameOfImageFile: String
    ): Intent? {
        // Returns null when the fragment is detached, since the steps below need the activity's
        // content resolver.
        if (activity == null) return null
        val packageManager = context.packageManager
        val targetedShareIntents: MutableList<LabeledIntent> =
            ArrayList()

        // Base send intent for the receipt image
        var share = Intent(Intent.ACTION_SEND)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.setDataAndType(bitmapUri, requireActivity().contentResolver.getType(bitmapUri))
        share.putExtra(
            Intent.EXTRA_SUBJECT,
            resources.getString(R.string.share_receipt_subject)
        )
        share.putExtra(
            Intent.EXTRA_TEXT,
            resources.getString(R.string.share_receipt_body)
        )
        share.putExtra(Intent.EXTRA_STREAM, bitmapUri)
        // Intent.setType clears the data set above, so the image uri reaches targets only through
        // EXTRA_STREAM.
        share.type = "image/jpeg"

        // Lists every activity that accepts ACTION_SEND for image/jpeg; each one is turned into an
        // explicit intent with the same extras and read grant, labelled with that app's own label
        // and icon.
        val resInfo = packageManager.queryIntentActivities(share, 0)

        for (info in resInfo) {
            val targetedShare = Intent()
            val packageName =
                info.activityInfo.packageName

            targetedShare.component =
                ComponentName(packageName, info.activityInfo.name)
            targetedShare.setPackage(packageName)
            targetedShare.action = Intent.ACTION_SEND
            targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            targetedShare.setDataAndType(
                bitmapUri,
                requireActivity().contentResolver.getType(bitmapUri)
            )
            targetedShare.putExtra(
                Intent.EXTRA_SUBJECT,
                resources.getString(R.string.share_receipt_subject)
            )
            targetedShare.putExtra(
                Intent.EXTRA_TEXT,
                resources.getString(R.string.share_receipt_body)
            )
            targetedShare.putExtra(Intent.EXTRA_STREAM, bitmapUri)
            targetedShare.type = "image/jpeg"
            targetedShareIntents.add(
                LabeledIntent(
                    targetedShare, packageName, info.loadLabel(
                        packageManager
                    ), info.iconResource
                )
            )
        }
        val saveToGalleryIntent = createSaveToGalleryIntent(context, bitmap, nameOfImageFile)
        // Inserting at index 0 puts save-to-gallery ahead of all resolved apps among the chooser's
        // initial intents.
        targetedShareIntents.add(0, saveToGalleryIntent)
        // The chooser wraps the base send intent, and the labelled targets are attached as extra
        // initial entries.
        share = Intent.createChooser(
            share,
            resources.getString(R.string.share_receipt_body)
        )
        share.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            targetedShareIntents.toTypedArray()
        )
        return share
    }

    private fun createSaveToGalleryIntent(
        context: Context,
        bitmap: Bitmap,
        shareFileName: String
    ): LabeledIntent {
        // Explicit intent to SaveToGalleryActivity that carries the image as JPEG bytes plus the
        // file name, leading slash and ".jpg" included. The bitmap is compressed here a second
        // time, separately from the cache file.
        val saveToGalleryActivityIntent =
            Intent(context, SaveToGalleryActivity::class.java)
        val image = bitmapToJpegBytes(bitmap)
        saveToGalleryActivityIntent.putExtra(
            "receipt_image_file",
            image
        )
        saveToGalleryActivityIntent.putExtra(
            "receipt_file_name",
            shareFileName
        )

        @Suppress("KotlinConstantConditions")
        val saveToGalleryIntent = LabeledIntent(
            saveToGalleryActivityIntent,
            BuildConfig.APPLICATION_ID,
            resources.getString(R.string.save_to_gallery_text),
            R.drawable.ic_download
        )
        return saveToGalleryIntent
    }

    private fun shareBitmap(bitmap: Bitmap): Boolean {
        if (activity == null) return false
        val shareFileName = buildImageFileName()
        try {
            val cachePath: File = requireActivity().cacheDir
            val imagesFolder = File(cachePath, "images")
            // The mkdirs result is not checked; if the folder cannot be made, opening the stream
            // fails with a FileNotFoundException, which is caught below as an IOException.
            imagesFolder.mkdirs() // don't forget to make the directory
            val stream =
                FileOutputStream("$imagesFolder$shareFileName")
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
        } catch (e: IOException) { // Catch the exception
            e.printStackTrace()
            return false
        }
        // Rebuilds the same path that was just written, because File(parent, child) joins a child
        // name that starts with a slash as a plain child.
        val imagePath = File(requireActivity().cacheDir, "images")
        val newFile = File(imagePath, shareFileName)
        // The authority is the application id plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if the provider's paths do not cover cache/images.
        val bitmapUri = FileProvider.getUriForFile(
            requireActivity(),
            BuildConfig.APPLICATION_ID + ".fileprovider",
            newFile
        )
        if (bitmapUri == null || context == null) return false

        // createShareIntent already gives the chooser, with the labelled targets.
        startActivity(createShareIntent(requireContext(), bitmapUri, bitmap, shareFileName))
        return true
    }

    companion object ReceiptDetailsCompanion
}
