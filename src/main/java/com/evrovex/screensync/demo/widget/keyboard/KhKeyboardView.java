package com.evrovex.screensync.demo.widget.keyboard;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The character keys: digits and letters, and a shift key (⇧) that switches them to capitals and
 * symbols. Each key reports its Windows key code; shifted, it reports code * 10 + 1, so a code over
 * 400 is a shifted key whose key code is code / 10.
 */
public class KhKeyboardView extends LinearLayout implements View.OnClickListener {

    public interface OnKeyBoardListener {
        void onClick(int code);
    }

    /**
     * Both tags and labels come from these characters. label() looks each key up by its character
     * code, so no two keys may share one.
     */
    private static final String[] ROWS = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
    private static final String SHIFTED_DIGITS = ")!@#$%^&*(";
    /**
     * Tag of the shift key. It only toggles the labels and is never reported to the listener.
     */
    private static final int SHIFT = 16;

    private OnKeyBoardListener listener;
    private boolean shift;

    public KhKeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        for (String row : ROWS) {
            LinearLayout line = KeyBoardView.row(this);
            // The shift key goes at the start of the Z row.
            if (row.startsWith("Z")) {
                KeyBoardView.key(line, "⇧", SHIFT, this);
            }
            for (char c : row.toCharArray()) {
                // Keys start blank. label() sets every text once all keys exist.
                KeyBoardView.key(line, "", (int) c, this);
            }
        }
        label();
    }

    public void setOnKeyBoardListener(OnKeyBoardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int vk = (Integer) v.getTag();
        if (vk == SHIFT) {
            shift = !shift;
            label();
        } else if (listener != null) {
            // Shifted Q (81) reports 811, and 811 / 10 gives 81 back.
            listener.onClick(shift ? vk * 10 + 1 : vk);
        }
    }

    private void label() {
        for (String row : ROWS) {
            for (char c : row.toCharArray()) {
                // A shifted digit shows the symbol at its own index, so 1 shows ! and 0 shows ).
                // Letters show lowercase unless shifted.
                String text = Character.isDigit(c) ? (shift ? "" + SHIFTED_DIGITS.charAt(c - '0') : "" + c)
                        : (shift ? "" + c : ("" + c).toLowerCase());
                ((TextView) findViewWithTag((int) c)).setText(text);
            }
        }
    }
}
