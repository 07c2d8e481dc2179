/*
 * Shows or hides, through VISIBLE or GONE, the child with the given id under a parent view. A null
 * parent, an id not above zero or a missing child does nothing.
 */
package a;

import android.view.View;

public class O {

    public static void visible(View view, int id) {
        if (view != null && id > 0) {
            View v = view.findViewById(id);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void gone(View view, int id) {
        if (view != null && id > 0) {
            View v = view.findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }
}
