// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int[] selectRows = new int[0];

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    /** -1 取消全部选择。 */
    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] {row};
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
