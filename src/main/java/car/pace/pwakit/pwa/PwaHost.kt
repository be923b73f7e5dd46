/*
 * Implements PwaHostKey, holding the storage, event bus, translator and device info it is
 * constructed with.
 */
package car.pace.pwakit.pwa

import app.di.DeviceInfo
import app.di.Translator
import device.EventBusKey
import repository.PwaHostKey
import storage.StorageKey

class PwaHost(
    private val storage: StorageKey,
    private val eventBus: EventBusKey,
    private val translator: Translator,
    private val deviceInfo: DeviceInfo
) : PwaHostKey
