/*
 * Builds its keyboard in code: a modifier row, a KhKeyboardView in the middle and a function row,
 * all in a panel anchored to the bottom. Keys made by key() carry their code as the view tag.
 * onClick routes a tap by the key's parent row: the modifier row goes to the top listener and the
 * function row to the bottom listener. KhKeyboardView reports through its own listener, set by
 * setSafeListener. start and startMouse only show or hide the panel.
 */
package com.evrovex.screensync.demo.widget.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;

/**
 * Overlay over the remote screen. As a touch pad (startMouse) it shows no keys and its owner reads
 * its touches; as a keyboard (start) it shows a modifier row, the character keys and a row of
 * function keys at the bottom, whose touches stay in the keys. Keys report Windows key codes as text.
 */
public class KeyBoardView extends FrameLayout implements View.OnClickListener {

    public interface OnKeyBoardListener {
        void onClick(String key);
    }

    /**
     * Each pair is a key label followed by the code reported when it is tapped.
     */
    private static final String[][] MODIFIERS = {{"Shift", "16"}, {"Ctrl", "17"}, {"Alt", "18"}, {"Win", "91"}};
    private static final String[][] FUNCTIONS = {{"Esc", "27"}, {"Tab", "9"}, {"Del", "46"}, {"⌫", "8"},
            {"Space", "32"}, {"Enter", "13"}, {"←", "37"}, {"↑", "38"}, {"↓", "40"}, {"→", "39"}};

    private final LinearLayout panel;
    private final LinearLayout modifierRow;
    private final KhKeyboardView khKeyboard;
    private OnKeyBoardListener topListener;
    private OnKeyBoardListener bottomListener;
    /**
     * The modifier key currently highlighted; there is at most one, and tapping another modifier
     * moves the highlight.
     */
    private View held;

    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.DKGRAY);
        // A clickable panel takes taps that land between keys, so they do not fall through to the
        // view's owner.
        panel.setClickable(true);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        modifierRow = row(panel);
        for (String[] m : MODIFIERS) {
            key(modifierRow, m[0], m[1], this);
        }
        // The close key's tag is "", which onClick uses to tell it apart from the modifiers.
        key(modifierRow, context.getString(R.string.keyboard_close), "", this);
        khKeyboard = new KhKeyboardView(context);
        // Added between the two rows; its keys do not go through onClick.
        panel.addView(khKeyboard);
        LinearLayout functionRow = row(panel);
        for (String[] f : FUNCTIONS) {
            key(functionRow, f[0], f[1], this);
        }
    }

    /** Shows the keyboard. */
    public void start() {
        panel.setVisibility(VISIBLE);
    }

    /** Touch-pad mode: no keys. */
    public void startMouse() {
        panel.setVisibility(GONE);
    }

    /** Modifier row: a modifier's code when tapped (it stays held), "" when the keyboard is closed. */
    public void setTopListener(OnKeyBoardListener listener) {
        topListener = listener;
    }

    public void setBottomListener(OnKeyBoardListener listener) {
        bottomListener = listener;
    }

    public void setSafeListener(KhKeyboardView.OnKeyBoardListener listener) {
        khKeyboard.setOnKeyBoardListener(listener);
    }

    @Override
    public void onClick(View v) {
        String code = (String) v.getTag();
        // key() adds each key straight into its row, so the parent tells the rows apart; a key
        // outside the modifier row goes to the bottom listener, and nothing happens if none is
        // set.
        if (v.getParent() != modifierRow) {
            if (bottomListener != null) bottomListener.onClick(code);
            return;
        }
        // The old highlight is cleared first; tapping the held modifier again clears it and then
        // highlights it again, so it stays held.
        if (held != null) held.setBackgroundResource(R.color.click_image_normal);
        held = code.isEmpty() ? null : v;
        if (held != null) {
            held.setBackgroundResource(R.color.click_image_checked);
        } else {
            // Closing hides the whole view, not just the panel; start and startMouse change only
            // the panel, so the owner must make the view visible again.
            setVisibility(GONE);
        }
        // Called after the highlight changes, with "" when the keyboard was closed.
        if (topListener != null) topListener.onClick(code);
    }

    static LinearLayout row(ViewGroup parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        // Each row is added to its parent as it is made, so the call order sets the top-to-bottom
        // order.
        parent.addView(row);
        return row;
    }

    static TextView key(LinearLayout row, String label, Object tag, View.OnClickListener listener) {
        TextView key = new TextView(row.getContext());
        key.setText(label);
        key.setTag(tag);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(Color.WHITE);
        key.setBackgroundResource(R.color.click_image_normal);
        // Padding in raw pixels, not dp.
        key.setPadding(0, 16, 0, 16);
        key.setOnClickListener(listener);
        // Zero width with weight 1 shares the row equally: each of the 10 function keys gets a
        // tenth, and each of the 5 modifier-row keys a fifth.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(2, 2, 2, 2);
        row.addView(key, lp);
        return key;
    }
}
