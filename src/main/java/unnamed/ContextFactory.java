/*
 * Declares one factory method that builds a ContextResource from an Android Context.
 */
package unnamed;

import android.content.Context;

public interface ContextFactory {

    ContextResource create(Context context);
}
