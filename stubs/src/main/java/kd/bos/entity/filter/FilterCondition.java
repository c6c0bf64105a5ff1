// Host stand-in: a filter as saved in a bill's configuration (JSON), its condition rows in order:
//   {"filterRow": [{"leftBracket": "(", "fieldName": "biztype.number", "compareType": "in",
//                   "value": ["110", "120"], "rightBracket": "", "logic": "or"}, ...]}
// compareType: = != > >= < <= in, not in, like, not like, is null, is not null. logic joins the row
// to the next one: "and" (default) or "or"; and binds tighter than or.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
