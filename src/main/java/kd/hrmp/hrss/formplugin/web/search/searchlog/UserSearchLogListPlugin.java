/*
 * Handles hyperlink clicks in the user search log list by opening a read-only form in a new main
 * tab. For the user_name column it opens the user who searched, captioned with the user's name;
 * any other hyperlink column opens the log record itself, captioned with its search time formatted
 * in the current user's time zone and date-time format. Both cases read the clicked row's log
 * record first to get the user and the search time.
 */
package kd.hrmp.hrss.formplugin.web.search.searchlog;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.UserDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * hr搜索记录列表插件
 */
public class UserSearchLogListPlugin extends HRDataBaseList {
    
    private UserDateTimeUtil userDateTimeUtil = new UserDateTimeUtil();
    
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled so that only the form opened below appears.
        args.setCancel(true);
        BillList billListSource = (BillList) args.getHyperLinkClickEvent().getSource();
        // The selected row's primary key is cast to Long, so the list's key must be a long id.
        Long id = (Long) billListSource.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_usersearchlog");
        // Only the user id, user name and search time are loaded, which is all either branch
        // needs.
        DynamicObject schLogDyo = serviceHelper.queryOne("user.id,user.name,searchtime",id);
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        // Only user_name is matched by name; every other hyperlink column falls through to the log
        // record view.
        if(args.getFieldName().equals("user_name")){
            long userId = schLogDyo.getLong("user.id");
            String userName = schLogDyo.getString("user.name");
            baseShowParameter.setFormId("bos_user");
            baseShowParameter.setPkId(userId);
            baseShowParameter.setCaption(ResManager.loadKDString("人员-%s", "UserSearchLogListPlugin_0", "hrmp-hrss-formplugin", new Object[]{userName}));
        }else {
            
            Date searchTime = schLogDyo.getDate("searchtime");
            // The stored time is shown in the viewer's own time zone, so the caption can differ
            // from the raw value in the database.
            TimeZone timeZone = TimeZone.getTimeZone(userDateTimeUtil.getUserTimeZone());
            DateFormat userDateTimeFormat = userDateTimeUtil.getUserDateTimeFormat(timeZone);
            String searchTimeFormat = userDateTimeFormat.format(searchTime);
            
            baseShowParameter.setFormId("hrss_usersearchlog");
            baseShowParameter.setPkId(id);
            baseShowParameter.setCaption(
                ResManager.loadKDString("用户搜索记录-%s", "UserSearchLogListPlugin_1", "hrmp-hrss-formplugin", new Object[]{searchTimeFormat}));
        }
        
        this.getView().showForm(baseShowParameter);
    }
}
