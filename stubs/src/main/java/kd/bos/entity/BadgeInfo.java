// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity;

public class BadgeInfo {
    private int count;
    private boolean showZero;
    private String[] offset;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public String[] getOffset() {
        return offset;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }
}
