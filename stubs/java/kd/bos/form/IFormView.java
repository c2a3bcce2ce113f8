// Stand-in of the host platform (form view), for running the plugins here.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    void close();

    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    <T> T getService(Class<T> type);

    void hideLoading();

    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... fieldKeys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showErrorNotification(String msg);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void updateView();

    void updateView(String key);
}
