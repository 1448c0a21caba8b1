// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 表单视图：按元数据建出模型与控件，按平台的顺序驱动插件，并记下界面上显示的内容
 * （提示、打开的表单、可见与可用、客户端动作与指令、操作结果）。
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final IFormView parentView;
    private final BillModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> actions = new ArrayList<>();
    private final List<Object[]> commands = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private OperationResult shownResult;

    private FormView(FormShowParameter parameter, IFormView parentView) {
        this.parameter = parameter;
        this.parentView = parentView;
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        if (parameter.getFormName() == null) {
            parameter.setFormName(type.getDisplayName());
        }
        this.model = new BillModel(type);
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type) {
                controls.put(entity.getName(), new EntryGrid(entity.getName(), this));
            }
            for (IDataEntityProperty field : entity.getFields().values()) {
                controls.put(field.getName(), field instanceof BasedataProp ? new BasedataEdit(field.getName(), this, field)
                        : new FieldEdit(field.getName(), this, field));
            }
        }
        JSONObject specs = type.getMeta().getJSONObject("controls");
        for (String key : specs == null ? new ArrayList<String>() : specs.keySet()) {
            Object spec = specs.get(key);
            String kind = spec instanceof String ? (String) spec : ((JSONObject) spec).getString("type");
            switch (kind) {
                case "toolbar":
                    controls.put(key, new Toolbar(key, this));
                    break;
                case "label":
                    controls.put(key, new Label(key, this));
                    break;
                case "image":
                    controls.put(key, new Image(key, this));
                    break;
                case "tab":
                    controls.put(key, new Tab(key, this));
                    break;
                case "cardentry":
                    controls.put(key, new CardEntry(key, this));
                    break;
                case "billlist":
                    MainEntityType rowType = new MainEntityType(key);
                    EntityMetadataCache.fill(rowType, (JSONObject) spec, "long");
                    controls.put(key, new BillList(key, this, rowType));
                    break;
                default:
                    controls.put(key, new Control(key, this));
            }
        }
    }

    /**
     * 平台打开表单：建视图与模型（有 pkId 时读出单据），插件取自参数或元数据的 "plugins"，
     * 依次调用 setView、initialize、registerListener、afterCreateNewData（新建时）、afterBindData。
     */
    public static FormView open(FormShowParameter parameter, IFormView parentView, AbstractFormPlugin... plugins) {
        FormView view = new FormView(parameter, parentView);
        if (plugins.length == 0) {
            for (Object name : Objects.requireNonNullElse(view.model.getDataEntityType().getMeta().getJSONArray("plugins"), List.of())) {
                try {
                    view.plugins.add((AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else {
            view.plugins.addAll(List.of(plugins));
        }
        if (parameter.getPkId() != null) {
            view.model.load(parameter.getPkId());
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.setView(view);
            view.model.addDataModelChangeListener(plugin);
        }
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        if (parameter.getPkId() == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view.model)));
        }
        view.plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        view.model.setDataChanged(false);
        return view;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, param) -> actions.add(new Object[] {name, param});
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** 未设置过的控件可见、可用；分录行的键为 "字段#行号"。 */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** 刷新界面：列表控件重新取数。 */
    @Override
    public void updateView() {
        // Only BillList controls are refreshed in this stub; the platform's updateView also sends
        // the model's current values to the client.
        controls.values().stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).refresh());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // This stub only records the parameter in shownForms and opens nothing, while the
        // platform's showForm opens the form for the user.
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications are only appended here as a kind and message pair that can be read back
        // through getNotifications; the platform shows them to the user.
        notifications.add(new String[] {"tip", message});
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[] {"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[] {"success", message});
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shownResult = result;
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        commands.add(new Object[] {command, args});
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    /**
     * 执行操作：beforeDoOperation 未取消时执行，保存把单据存入存储（必录字段为空时失败），
     * 再以操作结果调用 afterDoOperation。
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject data = model.getDataEntity();
        boolean filled = controls.values().stream().noneMatch(c -> c instanceof FieldEdit && ((FieldEdit) c).isMustInput()
                && data.containsProperty(c.getKey()) && kd.bos.dataentity.utils.StringUtils.isBlank(data.get(c.getKey())));
        if (!filled) {
            result.setSuccess(false);
        } else {
            if ("save".equals(operateKey)) {
                SaveServiceHelper.save(new DynamicObject[] {data});
            }
            result.getSuccessPkIds().add(data.getPkValue());
        }
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** 关闭：beforeClosed 未取消时释放页面（pageRelease）。 */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (!event.isCancel()) {
            plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        }
    }

    public List<String[]> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Object[]> getActions() {
        return actions;
    }

    public List<Object[]> getCommands() {
        return commands;
    }

    public List<IFormView> getSentActions() {
        return sentActions;
    }

    public OperationResult getShownResult() {
        return shownResult;
    }
}
