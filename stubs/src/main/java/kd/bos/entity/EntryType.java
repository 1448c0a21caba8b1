// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
