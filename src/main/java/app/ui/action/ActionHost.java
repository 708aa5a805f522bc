/*
 * Builds the whole view tree in code in the constructor and stacks three parts in one vertical
 * LinearLayout set as content. The parts are a header row for icon and title, a body row for the
 * optional spinner and message, and an end-aligned row of borderless buttons. Each button gets a
 * ClickDispatcher carrying its index 0, 1 or 2 and this dialog. The three ActionHandler fields are
 * stored here as public fields and are not called anywhere in this file.
 */
package app.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import unnamed.ClickDispatcher;

/**
 * A small dialog with a title, a message and up to three buttons. Type 0 shows a progress
 * spinner beside the message, type 1 the message alone. Every argument after the message may be
 * null; a button is added only when its text is given.
 */
public class ActionHost extends Dialog {

    public ActionHandler firstAction;
    public ActionHandler secondAction;
    public ActionHandler thirdAction;

    public ActionHost(Context context, int type, String title, String message,
                      String firstText, String secondText, String thirdText,
                      ActionHandler firstAction, ActionHandler secondAction, ActionHandler thirdAction,
                      Integer firstColor, Integer secondColor, Integer thirdColor, Integer icon,
                      Integer titleColor, Integer messageColor,
                      DialogInterface.OnDismissListener onDismissListener) {
        super(context);
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
        // Must come before setContentView, since Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Padding is 20dp on three sides and half that at the bottom; at density 2 that is 40 px
        // and 20 px.
        int pad = dp(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        // Icon and title
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(32), dp(32));
            params.rightMargin = dp(12);
            header.addView(iconView, params);
        }
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            if (titleColor != null) {
                titleView.setTextColor(titleColor);
            }
            header.addView(titleView);
        }
        // The header row is added even when icon and title are both null, as an empty row.
        root.addView(header);

        // Spinner and message
        LinearLayout body = new LinearLayout(context);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(0, dp(12), 0, dp(12));
        // Only type 0 adds the spinner; any other value, not just 1, shows the message alone.
        if (type == 0) {
            ProgressBar progressBar = new ProgressBar(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
            params.rightMargin = dp(16);
            body.addView(progressBar, params);
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(16);
            if (messageColor != null) {
                messageView.setTextColor(messageColor);
            }
            body.addView(messageView);
        }
        root.addView(body);

        // Buttons, first to third from left to right
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // The call order fixes the left-to-right order of the buttons, and END gravity packs them
        // against the end edge.
        addButton(buttons, firstText, firstColor, 0);
        addButton(buttons, secondText, secondColor, 1);
        addButton(buttons, thirdText, thirdColor, 2);
        // Without any button text the row is left out, so no empty strip sits under the message.
        if (buttons.getChildCount() > 0) {
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        setContentView(root);
        if (onDismissListener != null) {
            setOnDismissListener(onDismissListener);
        }
    }

    private void addButton(LinearLayout bar, String text, Integer color, int kind) {
        if (text == null) {
            return;
        }
        // The three-argument constructor applies the platform's borderless button style as the
        // default style attribute.
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(new ClickDispatcher(kind, this));
        bar.addView(button);
    }

    private int dp(int value) {
        // Converts dp to pixels by the screen density, rounding to nearest: 20dp at density 2.625
        // is 52.5, rounded to 53.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
