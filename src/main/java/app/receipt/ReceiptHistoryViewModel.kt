/*
 * Holds the receipt history state for the fragment: the accumulated receipt list, the selected
 * receipts, loading and empty flags, and a one-shot receiptDetail. requestReload(true) sets
 * requestReceipts, and receiptsResult switches to a new repository fetch whose page comes from how
 * many receipts are already held; false switches to an empty source.
 */
package app.receipt

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.model.NewsResult
import app.model.Receipt
import app.remote.ReceiptsRepository
import app.util.EmptyLiveData

class ReceiptHistoryViewModel(application: Application) : AndroidViewModel(application) {

    var receiptsLoading = MutableLiveData<Boolean?>()
    val receiptsEmpty = MutableLiveData<Boolean?>()
    val receiptsList = MutableLiveData<List<Receipt>?>()
    val selectedReceipts = MutableLiveData<MutableList<Receipt>?>()
    val selectionEnabled = MutableLiveData<Boolean>()
    private val receiptDataSource = ReceiptsRepository()
    private val requestReceipts = MutableLiveData<Boolean?>()
    private var isSelectionMode = false
    val receiptDetail = MutableLiveData<Receipt?>()
    val receiptsResult: LiveData<NewsResult<List<Receipt>?>?>
    val pageSize = 20
    var pageNumber = 1

    /**
     * Adds the row to the selection when selection is enabled; if the row is not flagged as
     * selected, it is also published as receiptDetail, which the fragment opens.
     */
    fun selectReceipt(position: Int) {
        if (selectionEnabled.value!!) {
            selectedReceipts.value?.add(receiptsList.value!![position])
        }
        if (!receiptsList.value!![position].isSelected) {
            receiptDetail.value = receiptsList.value!![position]
        }
    }

    val isSelectionModeOn: Boolean
        get() = isSelectionMode

    fun setSelectionMode(selectionMode: Boolean) {
        isSelectionMode = selectionMode
    }

    fun requestReload(reload: Boolean) {
        requestReceipts.value = reload
    }

    fun appendReceipts(newReceipts: List<Receipt>) {
        // The cast relies on receiptsList holding an ArrayList, as init and the fragment set it.
        // The list is changed in place and then re-set so observers fire.
        val receipts = receiptsList.value as ArrayList<Receipt>
        receipts.addAll(newReceipts)
        receiptsList.value = receipts
    }

    init {
        receiptsList.value = arrayListOf()
        selectedReceipts.value = arrayListOf()
        receiptsLoading.value = false
        receiptsEmpty.value = false
        receiptsResult = Transformations.switchMap(
            requestReceipts
        ) { reload ->
            if (reload == true) {
                getReceipts()
            } else {
                EmptyLiveData.FACTORY.create()
            }
        }
    }

    private fun getReceipts(): LiveData<NewsResult<List<Receipt>?>?> {
        isSelectionMode = false
        pageNumber = 1
        // Example: 40 held gives page 3, and 15 held gives page 1.
        pageNumber = if (receiptsList.value!!.size >= pageSize) {
            receiptsList.value!!.size / pageSize + 1
        } else {
            1
        }
        return receiptDataSource.fetchReceipts(getApplication(), pageNumber, pageSize)
    }
}
