// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/** 字段树与字段全名：单据头字段为 "单据头.字段"，分录字段为 "分录.字段"。 */
public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode root = new TreeNode(mainType.getName(), mainType.getDisplayName());
        for (EntityType entity : mainType.getAllEntities().values()) {
            TreeNode node = new TreeNode(entity.getName(), caption(entity));
            if (parameter.isIncludePKField()) {
                node.getChildren().add(new TreeNode(entity == mainType ? "id" : entity.getName() + ".id", "id"));
            }
            for (IDataEntityProperty field : entity.getFields().values()) {
                node.getChildren().add(new TreeNode(field.getName(), buildPropFullCaption((DynamicProperty) field)));
            }
            root.getChildren().add(node);
        }
        return root;
    }

    public static String buildPropFullCaption(MainEntityType mainType, String fieldKey) {
        String[] parts = fieldKey.split("\\.");
        IDataEntityProperty property = mainType.findProperty(parts[0]);
        String caption = property == null ? fieldKey : buildPropFullCaption((DynamicProperty) property);
        return parts.length > 1 ? caption + "." + parts[1] : caption;
    }

    public static String buildPropFullCaption(DynamicProperty property) {
        return caption(property.getParent()) + "." + property.getDisplayName();
    }

    private static String caption(DynamicObjectType entity) {
        return entity instanceof MainEntityType ? "单据头" : entity.getDisplayName();
    }
}
