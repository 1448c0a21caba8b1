// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
