// Host stand-in: how a child form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, InContainer, MainNewTabPage, Floating
}
