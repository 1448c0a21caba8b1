/*
 * Base form plugin that remembers the model's entity name after the first lookup.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * PC端表单插件基础类
 */
public class OcbaseFormPlugin extends AbstractFormPlugin {
    private String modelName;

    /**
     * 模型的实体标识，首次取用后缓存
     */
    public String getModelName() {
        if (modelName == null) {
            // The name is cached once, so a later change of the model's entity type is not
            // reflected.
            modelName = getModel().getDataEntityType().getName();
        }
        return modelName;
    }
}
