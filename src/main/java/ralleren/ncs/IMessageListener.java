package ralleren.ncs;

/**
 * Takes the app's error messages: written to the exception log, or shown to the driver in a toast.
 */
public interface IMessageListener {
    void exception(String msg);
    void exceptionToast(String msg);
}
