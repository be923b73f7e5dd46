package car.pace.pwakit.pwa

import app.di.DeviceInfo
import app.di.Translator
import device.SystemClock2
import repository.RepositoryKey
import storage.StorageKey

class PwaHost(
    private val storage: StorageKey,
    private val clock: SystemClock2,
    private val translator: Translator,
    private val deviceInfo: DeviceInfo
) : RepositoryKey
