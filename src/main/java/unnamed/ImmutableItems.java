/*
 * copyOf snapshots the list through toArray, so later changes to the source do not show.
 * AbstractList makes add, set and remove throw UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

/**
 * An unmodifiable copy of a list.
 */
public final class ImmutableItems extends AbstractList<Object> {

    private final Object[] items;

    private ImmutableItems(Object[] items) {
        this.items = items;
    }

    public static ImmutableItems copyOf(List<?> items) {
        return new ImmutableItems(items.toArray());
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
