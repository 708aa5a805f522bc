/*
 * Callback given the target view when a tutorial step is dismissed.
 */
package ui.tutorial.guide.view.listener;

import android.view.View;

public interface DismissListener {
    void onDismiss(View view);
}
