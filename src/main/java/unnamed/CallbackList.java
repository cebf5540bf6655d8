package unnamed;

import java.util.ArrayList;

/**
 * The back callbacks of a dispatcher, oldest first.
 */
public final class CallbackList extends ArrayList<BackPressedCallback> {
}
