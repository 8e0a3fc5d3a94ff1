package ralleren.ncs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app-wide state that the OBD-II link reads: the message listeners by name, read from the
 * link's thread, and the unit of distance, "Km" unless set to "Mile".
 */
public class AVL_Service {
    public static final Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<>();
    public static String SDUnitOfDistance = "Km";

    public static String get_HHMMSSsss() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
