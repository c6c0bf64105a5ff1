// Host stand-in: options of a data set join; with null-as-zero, the number fields of a left join's
// missing right row read 0 instead of null.
package kd.bos.algo;

public class JoinHint {
    private boolean nullAsZero;

    public boolean isNullAsZero() {
        return nullAsZero;
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
