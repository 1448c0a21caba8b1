/*
 * Holds the page cache passed in at construction and has no other state.
 */
package kd.occ.ocbase.common.handler;

import kd.bos.form.IPageCache;

/**
 * 单位换算界面处理器
 */
public class UnitFormHandler {
    private final IPageCache pageCache;

    public UnitFormHandler(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
