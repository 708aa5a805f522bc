/*
 * Callback type that ActionHost stores for each of its three buttons.
 */
package app.ui.action;

public interface ActionHandler {
    void onAction(ActionHost host);
}
