package session;

public interface ProcessBridge {
}
