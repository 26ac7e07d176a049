package unnamed;

import java.util.ArrayList;

/**
 * A list of queue items.
 */
public final class ItemList extends ArrayList<Object> {
}
