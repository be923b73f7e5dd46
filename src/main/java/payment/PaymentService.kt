package payment

import androidx.lifecycle.ViewModel

/**
 * ViewModel base declaring an asynchronous pay that hands a Boolean outcome to a callback.
 */
abstract class PaymentService : ViewModel() {

    abstract fun pay(onResult: (Boolean) -> Unit)
}
