/*
 * Shows a paged, selectable receipt history backed by a ReceiptHistoryViewModel scoped to the host
 * activity. It lets the user open one receipt or share the selected ones as images. A load clears
 * the list, sets pageNumber to 1 and calls requestReload(true), then receiptsResult emits. The
 * result observer appends the data to receiptsList, whose observer switches between the list and
 * the empty state. Scrolling to the end asks for another page only while the list size is a
 * multiple of pageSize. A receipt in receiptDetail becomes a ReceiptFragment transaction, and the
 * share button runs ReceiptImageTask, which answers through onImagesReady.
 */
package app.receipt

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.host.LoadingOverlay
import app.host.DrawerHost
import app.util.AlertDialogs
import app.util.ApplicationViewModelFactory
import app.util.EndlessScrollListener
import app.util.Preferences
import app.model.NewsResult
import app.model.Receipt
import app.model.ResourceStatus
import com.polsat.stacjeneso.R
import databinding.FragmentReceiptHistoryBinding

class ReceiptHistoryFragment : Fragment(), ReceiptsCallback {

    private lateinit var binding: FragmentReceiptHistoryBinding
    /**
     * Scoped to the activity, so the same instance outlives this fragment's view and is returned
     * to anything asking the same activity's provider; created on first use, which needs the
     * fragment attached because of activity!!.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            activity!!,
            viewModelFactory
        ).get(ReceiptHistoryViewModel::class.java)
    }
    /**
     * Also needs the fragment attached; only used to build viewModel above.
     */
    private val viewModelFactory by lazy { ApplicationViewModelFactory(activity!!.application) }
    /**
     * Read in onCreateView; chooses between stacking the receipt detail over R.id.content with a
     * back-stack entry (true) and replacing the detail container (false).
     */
    private var isMobileDevice = false
    /**
     * Assigned only in showSessionExpiredDialog; the dialog's button lambda reads it, which works
     * because that lambda runs after the assignment.
     */
    private lateinit var alertDialogSessionExpired: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host activity must implement DrawerHost, and LoadingOverlay for sharing, or these
        // casts throw.
        activity?.title =
            getString(R.string.receipt_history_activity_title)
        (activity as DrawerHost).setToolbarTitle(
            getString(R.string.receipt_history_activity_title)
        )

        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_receipt_history,
            container,
            false
        )

        isMobileDevice = Preferences.getBoolean(context, "is_mobile_device_key")

        (activity as DrawerHost).setDrawerEnabled(true, true)

        // isLoading is bound to receiptsLoading and isEmpty to receiptsEmpty.
        binding.setIsLoading(viewModel.receiptsLoading.value ?: false)
        binding.setIsEmpty(viewModel.receiptsEmpty.value ?: false)

        // The swipe spinner is stopped at once and progress is signalled through receiptsLoading
        // instead. The list is emptied before requestReload because getReceipts derives the page
        // from the current list size, so size 0 gives page 1.
        binding.layoutRefresh.setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.layout_refresh).isRefreshing = false
            EndlessScrollListener.maxTotalItems = 0
            viewModel.receiptsList.value = arrayListOf()
            viewModel.pageNumber = 1
            viewModel.requestReload(true)
            viewModel.receiptsLoading.setValue(true)
            resetSelection()
        }

        binding.recyclerViewReceipts.apply {
            layoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
            setHasFixedSize(true)
            adapter = ReceiptAdapter(viewModel)
            addOnScrollListener(object : EndlessScrollListener() {
                override fun onLoadMore() {
                    // Example: 40 receipts gives 40 % 20 == 0, so a reload runs and getReceipts
                    // computes page 40 / 20 + 1 = 3. 35 receipts means the last page came back
                    // partial, so nothing is requested. A null list never equals 0.
                    if (viewModel.receiptsList.value?.size?.rem(viewModel.pageSize) == 0)
                        viewModel.requestReload(true)
                }
            })
        }
        return binding.root
    }

    /**
     * The load is requested before observers exist; requestReceipts keeps the value, and the
     * switchMap behind receiptsResult picks it up once observeViewModel gives it an active
     * observer. Observers use viewLifecycleOwner, so they must be registered after onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.setViewModel(viewModel)
        EndlessScrollListener.maxTotalItems = 0
        viewModel.requestReload(true)
        viewModel.receiptsLoading.setValue(true)
        setupClickListeners()
        observeViewModel()
    }

    /**
     * Repeats the pull-to-refresh reset, so every resume reloads from page 1 with no selection.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<SwipeRefreshLayout>(R.id.layout_refresh).isRefreshing = false
        EndlessScrollListener.maxTotalItems = 0
        viewModel.receiptsList.value = arrayListOf()
        viewModel.pageNumber = 1
        viewModel.requestReload(true)
        viewModel.receiptsLoading.setValue(true)
        resetSelection()
    }

    private fun observeViewModel() {
        viewModel.receiptsLoading.observe(viewLifecycleOwner,
            Observer<Boolean?> { loading: Boolean? ->
                binding.setIsLoading(loading ?: true)
            })

        viewModel.receiptsResult.observe(viewLifecycleOwner,
            Observer<NewsResult<List<Receipt>?>?> { result: NewsResult<List<Receipt>?>? ->
                viewModel.receiptsLoading.setValue(false)
                // getReceipts sets selection mode to false for each fetch, and
                // setSelectionMode(true) below sets it back after handling. A result LiveData
                // re-delivers to a new view's observer is therefore skipped rather than appended
                // twice.
                if (!viewModel.isSelectionModeOn && result != null) {
                    if (result.status == ResourceStatus.ERROR) {
                        if (result.message.contains("UNAUTHORIZED")) {
                            showSessionExpiredDialog()
                        } else {
                            // Appending nothing re-posts receiptsList so the empty-state observer
                            // runs again.
                            viewModel.appendReceipts(arrayListOf())
                        }
                    } else {
                        // Example: with 40 receipts held, page 3 returns empty, so pageNumber goes
                        // back to 2, the last page that had data.
                        if (result.data?.isEmpty() == true && viewModel.pageNumber > 1) viewModel.pageNumber =
                            viewModel.pageNumber - 1
                        // A successful result with null data throws here.
                        viewModel.appendReceipts(result.data!!)
                        // Freshly appended receipts are unselected, so the toggle label goes back
                        // to its select-all text.
                        requireView().findViewById<TextView>(R.id.tv_select_all_receipts).text =
                            getString(R.string.select_all_receipts_label)
                    }
                    viewModel.setSelectionMode(true)
                }
            })

        // receiptsEmpty drives the empty state: true only when there are no receipts.
        viewModel.receiptsList.observe(viewLifecycleOwner, Observer<List<Receipt>?> { receipts ->
            if (!receipts.isNullOrEmpty()) {
                viewModel.receiptsEmpty.value = false
                requireView().findViewById<RecyclerView>(R.id.recycler_view_receipts).apply {
                    visibility = View.VISIBLE
                    if (receipts.size <= viewModel.pageSize)
                        adapter?.notifyDataSetChanged() else adapter?.notifyDataSetChanged()
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view_receipts).apply {
                    visibility = View.GONE
                }
                viewModel.receiptsEmpty.value = true
            }
        })

        // receiptDetail is cleared before navigating, so the same receipt is not opened again when
        // the observer re-attaches and receives the last value.
        viewModel.receiptDetail.observe(viewLifecycleOwner, Observer(
            fun(receipt: Receipt?) {
                if (receipt != null) {
                    viewModel.receiptDetail.value = null

                    val fragmentReceipt = ReceiptFragment()
                    val bundle = Bundle()
                    bundle.putString("transactionGuid", receipt.transactionGuid)
                    bundle.putString("transactionFlag", receipt.transactionFlag)
                    bundle.putString("receiptStartDate", receipt.receiptStartDate)
                    bundle.putString("receiptEndDate", receipt.receiptEndDate)
                    bundle.putString("receipt", receipt.receipt)
                    bundle.putBoolean("comesFromRefuel", false)
                    fragmentReceipt.arguments = bundle

                    // On mobile the detail is added over the content with slide animations and a
                    // back-stack entry, so back returns to this list. Otherwise it replaces
                    // whatever sits in R.id.detail_fragment_container, with no back-stack entry.
                    val transaction = activity?.supportFragmentManager!!.let { manager ->
                        if (isMobileDevice)
                            manager.beginTransaction().setCustomAnimations(
                                R.anim.pull_in_right, R.anim.push_out_left,
                                R.anim.pull_in_left, R.anim.push_out_right)
                                .add(R.id.content, fragmentReceipt, "RECEIPT_FRAGMENT")
                                .addToBackStack("RECEIPT_FRAGMENT")
                        else
                            manager.beginTransaction().replace(
                                R.id.detail_fragment_container, fragmentReceipt)
                    }
                    transaction.commit()
                }
            }
        )
        )

        // Each true value shows the select-all bar and reinstalls its click listener; null is
        // ignored.
        viewModel.selectionEnabled.observe(viewLifecycleOwner,
            Observer { selectionEnabled ->
                selectionEnabled?.let {
                    if (selectionEnabled) {
                        requireView().findViewById<RelativeLayout>(R.id.view_selector_all_receipts).visibility =
                            View.VISIBLE
                        setupSelectAll()
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.view_selector_all_receipts).visibility =
                            View.GONE
                    }
                }
            })
    }

    /**
     * Called from onActivityCreated and again from every setupSelectAll; setting a listener
     * replaces the previous one, so taps never stack. The overlay shown here is hidden in
     * onImagesReady once ReceiptImageTask reports back.
     */
    private fun setupClickListeners() {
        requireView().findViewById<ImageButton>(R.id.image_button_all_receipts_share)
            .setOnClickListener { v ->
                if (activity != null) (activity as LoadingOverlay).showLoading()
                ReceiptImageTask(
                    this@ReceiptHistoryFragment,
                    activity
                )
                    .execute(viewModel.selectedReceipts.value!!)
            }
    }

    /**
     * ReceiptsCallback result from ReceiptImageTask: a non-empty list opens a share chooser,
     * anything else shows a toast.
     */
    override fun onImagesReady(receiptsUri: List<Uri?>?) {
        if (receiptsUri != null && receiptsUri.isNotEmpty()) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The cast needs the list to be an ArrayList, or it throws ClassCastException.
            intent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, receiptsUri as ArrayList<Uri?>
            )
            val text: String = resources.getString(R.string.share_receipts_body)
            val subject: String = resources.getString(R.string.share_receipts_subject)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.type = "image/jpeg"
            startActivity(Intent.createChooser(
                intent,
                resources.getString(R.string.share_via_text)
            ))
        } else {
            Toast.makeText(
                context,
                resources.getString(R.string.share_receipt_not_possible),
                Toast.LENGTH_SHORT
            ).show()
        }

        // Runs whether or not anything was shared, closing the showLoading from the share click.
        if (activity != null) (activity as LoadingOverlay).hideLoading()
    }

    /**
     * Empties selectedReceipts in place, turns selection off, redraws the rows and hides the
     * select-all bar.
     */
    private fun resetSelection() {
        viewModel.selectedReceipts.value!!.clear()
        viewModel.selectionEnabled.value = false
        requireView().findViewById<RecyclerView>(R.id.recycler_view_receipts).adapter!!.notifyDataSetChanged()
        requireView().findViewById<RelativeLayout>(R.id.view_selector_all_receipts).visibility = View.GONE
    }

    /**
     * The label text decides the action. On the select-all label, each receipt not yet in
     * selectedReceipts is flagged and added, so 20 receipts with 3 selected gives 17 added and 20
     * in total, and the label flips. Otherwise every selected receipt is unflagged, the selection
     * is cleared and selection mode is turned off.
     */
    private fun setupSelectAll() {
        requireView().findViewById<TextView>(R.id.tv_select_all_receipts).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.tv_select_all_receipts).text == getString(
                    R.string
                        .select_all_receipts_label
                )
            ) {
                for (receipt in viewModel.receiptsList.value!!) {
                    if (!viewModel.selectedReceipts.value!!.contains(receipt)) {
                        receipt.isSelected = true
                        viewModel.selectedReceipts.value!!.add(receipt)
                    }
                }
                requireView().findViewById<TextView>(R.id.tv_select_all_receipts).text =
                    getString(R.string.deselect_all_receipts_label)
                requireView().findViewById<RecyclerView>(R.id.recycler_view_receipts).adapter!!.notifyDataSetChanged()
            } else {
                for (receipt in viewModel.selectedReceipts.value!!) {
                    receipt.isSelected = false
                }
                viewModel.selectedReceipts.value!!.clear()
                requireView().findViewById<TextView>(R.id.tv_select_all_receipts).text = getString(
                    R.string
                        .select_all_receipts_label
                )
                requireView().findViewById<RecyclerView>(R.id.recycler_view_receipts).adapter!!.notifyDataSetChanged()
                requireView().findViewById<RelativeLayout>(R.id.view_selector_all_receipts).visibility =
                    View.GONE
                viewModel.selectionEnabled.value = false
            }
        }
        setupClickListeners()
    }

    /**
     * The dialog's button dismisses it, sends a local "logout_current_user" broadcast and finishes
     * the activity.
     */
    private fun showSessionExpiredDialog() {
        alertDialogSessionExpired = AlertDialogs.createTwoButtonDialog(
            context,
            resources.getString(R.string.session_expired_title),
            resources.getString(R.string.session_expired_message),
            resources.getString(R.string.new_login_text),
            {
                alertDialogSessionExpired.dismiss()
                val intent = Intent("logout_current_user")
                LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
                activity!!.finish()
            }, null,
            null
        )
        if (!alertDialogSessionExpired.isShowing) {
            alertDialogSessionExpired.show()
        }
    }

    companion object
}
