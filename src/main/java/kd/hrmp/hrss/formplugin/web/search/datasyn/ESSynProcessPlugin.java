/*
 * Progress dialog for one sync run. afterBindData starts the progressbarap bar, whose onProgress
 * callbacks poll the status of the sync record given as recordId. Status 3 or 5 sets the bar to
 * 100, swaps the buttons, returns "success" or "fail" to the parent and closes the dialog. Any
 * other status sets the progress from synced rows over rows to sync. That total is kept in the
 * page cache per search object, so the database is asked for it only when the cache has no usable
 * value. Any failure is rethrown as one localized KDBizException.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjSyncConfService;

public class ESSynProcessPlugin extends HRDataBaseEdit implements ProgresssListener{

    private static final Log LOGGER = LogFactory.getLog(ESSynProcessPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered before binding, so onProgress is already hooked up when
        // afterBindData starts the bar.
        ProgressBar progressbar = this.getControl("progressbarap");
        //增加监听
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        startBar();
    }

    private void startBar() {
        ProgressBar bar = getView().getControl("progressbarap");
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Object searchObjId = getView().getFormShowParameter().getCustomParam("searchobj");
        //同步记录id
        Object recordId = getView().getFormShowParameter().getCustomParam("recordId");
        try {
            //每次刷新时获取同步记录的状态
            String synStatus = ESSynSchemeConfigHelp.getInstance().querySyncStatus(recordId);
            //若同步完成（3--已同步/5---已终止）
            if(HRStringUtils.equals(synStatus,"3")
                    || HRStringUtils.equals(synStatus,"5")){
                // Finished states end polling: status 3 reports success, status 5 (terminated)
                // reports failure.
                progressEvent.setProgress(100);
                getView().setVisible(false,"btnok");
                getView().setVisible(true,"buttoncancel");
                if(HRStringUtils.equals(synStatus,"3")){
                    getView().returnDataToParent("success");
                }else{
                    LOGGER.info("sync fail：recordId：{}",recordId);
                    getView().returnDataToParent("fail");
                }
                getView().close();
            }else{//未完成
                // searchobj and recordId must be Long; any other type makes the cast throw, which
                // the catch turns into the business error.
                int percent = getSyncPercent((Long)searchObjId, (Long)recordId);
                // While the status is unfinished a full bar is held back: 120 synced rows against
                // 100 needed give 120, shown as 90, while 95 stays 95.
                if (percent >= 100) {
                    percent = 90;
                }
                progressEvent.setProgress(percent);
            }
        } catch (Exception exception) {
            // Any exception, from the status query, the count queries or the casts, is logged and
            // replaced by the same localized error.
            LOGGER.error("saveHandsSynRecord error", exception);
            throw new KDBizException(ResManager.loadKDString("修改同步状态失败。","ESSynProcessPlugin_0","hrmp-hrss-formplugin"));
        }
    }

    private int getSyncPercent(Long searchObjId, Long recordId) {
        int curSyncDataCount = SearchObjSyncConfService.querySyncDataCount(recordId);
        LOGGER.info("query curSyncDataCount from DB: searchObjId:{},datacount:{}", recordId, curSyncDataCount);
        // 如果同步的数据量为0 则 百分比为0
        if (curSyncDataCount <= 0) {
            // Nothing synced yet is reported as 0 without reading the total.
            return 0;
        }

        // 需要同步的总数
        final int totalDataCount = getSearchNeedSyncDataCount(searchObjId);

        // 需要同步的数据量为0时，百分比直接为100%
        if (totalDataCount <= 0)
            return 100;

        // Example: 250 synced of 1000 gives 0.25, returned as 25; the int cast truncates, so 999
        // of 1000 gives 99.
        double percent = ((double) curSyncDataCount) / totalDataCount;

        return (int) (percent * 100);
    }

    private int getSearchNeedSyncDataCount(Long searchObjId) {
        // 需要同步的数据总量，优先从页面缓存读取
        String searchObjSyncCacheKey = "sobj_sync_needsyncdatacount_pagecache_key" + searchObjId;
        String cacheCount = this.getPageCache().get(searchObjSyncCacheKey);
        // -1 marks "no usable cached value"; unparsable cached text also leaves it at -1, so the
        // database is queried again.
        int dataCount = -1;
        if (HRStringUtils.isNotEmpty(cacheCount)) {
            try {
                dataCount = Integer.parseInt(cacheCount);
            } catch (Exception e) {
                // 缓存值无效时重新查询
            }
        }

        if (dataCount < 0) {
            LOGGER.info("query needsyncdatacount from DB: searchObjId:{}", searchObjId);
            dataCount = SearchObjSyncConfService.queryNeedSyncDataCount(searchObjId);
            // The database value is cached whatever its sign: a negative one parses below zero and
            // forces a fresh query next time, while 0 stays cached and makes getSyncPercent return
            // 100, shown as 90.
            this.getPageCache().put(searchObjSyncCacheKey, String.valueOf(dataCount));
            LOGGER.info("query needsyncdatacount from DB end: searchObjId:{}, dataCount:{}", searchObjId, dataCount);

        } else {
            LOGGER.info("query needsyncdatacount from cache: searchObjId:{}, dataCount:{}", searchObjId, dataCount);
        }

        return dataCount;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //避免关闭时提示数据改动
        getModel().setDataChanged(false);
    }
}
