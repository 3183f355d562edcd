// Stands in for the native launcher: starts the program natively by calling
// Main.main(long) with a window handle. The DirectX stand-in opens the window
// itself, so the handle only has to be non-zero (0 means no window).
// Usage: java NativeHost

public class NativeHost {
    public static void main(String[] args) {
        Main.main(1L);
    }
}
