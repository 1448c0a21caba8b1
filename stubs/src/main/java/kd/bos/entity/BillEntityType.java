// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillType() {
        return getMeta().getString("billtype");
    }

    public String getBillStatus() {
        return getMeta().getString("billstatus");
    }
}
