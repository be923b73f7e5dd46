package car.pace.pwakit.pay

import android.os.Handler
import config.ResourcesModel
import payment.PaymentGateway
import payment.PaymentService

/**
 * Asks the gateway and hands its answer on through the handler's thread.
 */
class PaymentProcessor(
    private val resources: ResourcesModel,
    private val handler: Handler,
    private val gateway: PaymentGateway
) : PaymentService() {

    override fun pay(onResult: (Boolean) -> Unit) {
        handler.post { onResult(gateway.pay()) }
    }
}
