// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.algo;

import java.util.List;

public class DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    /** 内存数据集无资源可释放，关闭后不再有行。 */
    public void close() {
        cursor = rows.size();
    }

    List<Object[]> rows() {
        return rows;
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }
}
