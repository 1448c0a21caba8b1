// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** 按列类型转换后加入一行。 */
    public DataSetBuilder append(Object... values) {
        Object[] row = values.clone();
        for (int i = 0; i < row.length; i++) {
            Object value = row[i];
            if (value != null && rowMeta.getFields()[i].getDataType() == DataType.LongType) {
                row[i] = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            } else if (value != null && rowMeta.getFields()[i].getDataType() == DataType.BigDecimalType) {
                row[i] = new BigDecimal(value.toString());
            }
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
