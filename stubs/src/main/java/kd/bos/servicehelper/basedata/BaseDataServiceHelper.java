// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 计量单位换算率，读自 bd_measureunitconv（物料、源单位、目标单位、分子、分母）。 */
public class BaseDataServiceHelper {
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        return BusinessDataServiceHelper.loadFromCache("bd_measureunitconv", "numerator,denominator", filter.toArray())
                .values().stream().findFirst().orElse(null);
    }
}
