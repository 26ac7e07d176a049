package unnamed;

/**
 * Gives the items of a queue.
 */
public interface QueueSource {

    ItemList getItems();
}
