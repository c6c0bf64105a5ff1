// Host stand-in: the grid of an entry: selected rows, the page shown (all rows on one page), row
// click and selection listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private boolean stopUpdateCell;
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows: the selection listeners, then the row click listeners are told. */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        List<Integer> list = new ArrayList<>();
        for (int r : rows) {
            list.add(r);
        }
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, list));
        }
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(new RowClickEvent(this, rows[0]));
            }
        }
    }

    public EntryData getEntryData() {
        return new EntryData(0, view.getModel().getEntryRowCount(key));
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public boolean isStopUpdateCell() {
        return stopUpdateCell;
    }

    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
    }
}
