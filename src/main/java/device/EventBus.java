package device;

public final class EventBus implements SystemClock2 {
}
