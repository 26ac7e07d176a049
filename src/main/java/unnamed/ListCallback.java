/*
 * A single-method callback that receives a raw List and can reject it by throwing
 * ValidationException.
 */
package unnamed;

import java.util.List;

public interface ListCallback {

    void accept(List items) throws ValidationException;
}
