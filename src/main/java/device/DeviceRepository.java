package device;

/**
 * Marker interface with no methods; DeviceSession implements it.
 */
public interface DeviceRepository {
}
