// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** 按键连接两个数据集：左连接保留左边每一行，右连接保留右边每一行。 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepRight;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepRight) {
        this.left = left;
        this.right = right;
        this.keepRight = keepRight;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        for (String name : leftFields) {
            fields.add(left.getRowMeta().getFields()[left.getRowMeta().getFieldIndex(name)]);
        }
        for (String name : rightFields) {
            fields.add(right.getRowMeta().getFields()[right.getRowMeta().getFieldIndex(name)]);
        }
        List<Object[]> rows = new ArrayList<>();
        DataSet kept = keepRight ? right : left;
        DataSet other = keepRight ? left : right;
        for (Object[] keptRow : kept.rows()) {
            List<Object[]> matches = new ArrayList<>();
            for (Object[] otherRow : other.rows()) {
                if (matches(keepRight ? otherRow : keptRow, keepRight ? keptRow : otherRow)) {
                    matches.add(otherRow);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Object[] otherRow : matches) {
                Object[] l = keepRight ? otherRow : keptRow;
                Object[] r = keepRight ? keptRow : otherRow;
                Object[] row = new Object[leftFields.length + rightFields.length];
                for (int i = 0; i < leftFields.length; i++) {
                    row[i] = l == null ? null : l[left.getRowMeta().getFieldIndex(leftFields[i])];
                }
                for (int i = 0; i < rightFields.length; i++) {
                    row[leftFields.length + i] = r == null ? null : r[right.getRowMeta().getFieldIndex(rightFields[i])];
                }
                rows.add(row);
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] key : keys) {
            if (!QFilter.same(l[left.getRowMeta().getFieldIndex(key[0])], r[right.getRowMeta().getFieldIndex(key[1])])
                    || l[left.getRowMeta().getFieldIndex(key[0])] == null) {
                return false;
            }
        }
        return true;
    }
}
