// Host stand-in: a text field; its display text can be set apart from the value.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
