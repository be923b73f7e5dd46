package device;

public interface SystemClock2 {
}
