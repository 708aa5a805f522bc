/*
 * Routes a view click to one handler of an ActionHost: the kind fixed at construction picks the
 * first, second or third action field, and that handler, when set, receives the host itself.
 */
package unnamed;

import android.view.View;
import app.ui.action.ActionHandler;
import app.ui.action.ActionHost;

/**
 * Forwards a click to one of the three action handlers of an {@link ActionHost},
 * chosen by {@code kind}.
 */
public final class ClickDispatcher implements View.OnClickListener {

    /**
     * Cast to ActionHost on each click, so for kinds 0 to 2 it must be an ActionHost.
     */
    public final Object target;

    /**
     * Only 0, 1 and 2 select a handler; for example, kind 1 reads secondAction.
     */
    public final int kind;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ActionHost host = (ActionHost) target;
                ActionHandler handler = host.firstAction;
                // An unset handler makes the click do nothing rather than fail.
                if (handler != null) {
                    handler.onAction(host);
                }
                break;
            }
            case 1: {
                ActionHost host = (ActionHost) target;
                ActionHandler handler = host.secondAction;
                if (handler != null) {
                    handler.onAction(host);
                }
                break;
            }
            case 2: {
                ActionHost host = (ActionHost) target;
                ActionHandler handler = host.thirdAction;
                if (handler != null) {
                    handler.onAction(host);
                }
                break;
            }
            default:
                // Throwing null raises NullPointerException, so an unknown kind fails on the
                // click, not when the dispatcher is constructed.
                throw null;
        }
    }

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
