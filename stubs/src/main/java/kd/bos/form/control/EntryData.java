// Host stand-in: the rows of an entry grid on the current page (start inclusive, end exclusive).
package kd.bos.form.control;

public class EntryData {
    private final int startIndex;
    private final int endIndex;

    public EntryData(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
