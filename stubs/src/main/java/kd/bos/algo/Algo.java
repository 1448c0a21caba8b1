// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.algo;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
