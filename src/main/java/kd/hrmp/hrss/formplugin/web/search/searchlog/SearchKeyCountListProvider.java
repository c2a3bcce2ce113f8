/*
 * Fills a list with how often each search key was logged, grouped by search scene, search page and
 * key, by running hand-built SQL on the hmp database route instead of the standard list query.
 * getData reads paging, order and filters from a QueryBuilder and passes them to countSearchKey,
 * while getBillDataCount and getRealCount run a matching count query for the pager. Both paths
 * build their WHERE clause through genWhereSql, which maps list filters to table columns with
 * SearchQFilterTransFunction and may create temporary tables in tmpTableMap. Each query closes and
 * clears those tables in a finally block afterwards.
 */
package kd.hrmp.hrss.formplugin.web.search.searchlog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hrss.business.domain.search.service.searchlog.QFilterSaveLogHelper;

/**
 * 搜索关键字计数列表数据提供者
 */
public class SearchKeyCountListProvider extends ListDataProvider {

    private static final Log LOGGER = LogFactory.getLog(SearchKeyCountListProvider.class);
    /** 条件值数量达到阈值时使用的临时表，每次查询后关闭 */
    private final Map<String, PKTempTable> tmpTableMap = new HashMap<>(16);
    /**
     * Passed to QFilterUtilHR as the number of filter values at which a temporary table is used.
     */
    private final int tmpTableThresh = 1000;
    
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        
        QueryBuilder queryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        String orderBys = queryBuilder.getOrderBys();
        QFilter[] qFilters = queryBuilder.getFilters();
        
        return countSearchKey(start, limit, orderBys, qFilters, returnEntityType);
    }

    /**
     * The pager's total comes from the grouped count query rather than from a count of raw log
     * rows.
     */
    public int getBillDataCount() {
        return getRealCount();
    }

    public int getRealCount() {
        long startTime = System.currentTimeMillis();

        // Only the filters are read from this builder, so the start and limit given here do not
        // affect the count.
        QueryBuilder queryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 100, false);

        QFilter[] qFilters = queryBuilder.getFilters();
        int dataCount = 0;

        try {

            String countSql = genCountQueryDataSql(qFilters);

            // Returns datacount from the first row, or 0 if the result is empty; if the query
            // throws, the error is logged and the count stays 0.
            dataCount = HRDBUtil.query(DBRoute.of("hmp"), countSql, new Object[0], rs -> {
                while (rs.next()) {
                    return rs.getInt("datacount");
                }

                return 0;
            });

        } catch (Exception exception) {
            LOGGER.error(exception);
        } finally {
            // Temporary tables created by genWhereSql stay open until this point, so they must be
            // closed only after the query has run, including when it fails.
            closeTmpTableMap();
        }

        LOGGER.info("getRealCount time:{}ms", System.currentTimeMillis() - startTime);

        return dataCount;
    }

    private void closeTmpTableMap() {
        for (Map.Entry<String, PKTempTable> entry : tmpTableMap.entrySet()) {
            LOGGER.info("SearchKeyCountListProvider close tmptable:{}", entry.getKey());
            entry.getValue().close();
        }
        // Clearing the map stops the next query from closing the same tables again.
        tmpTableMap.clear();
    }

    private DynamicObjectCollection countSearchKey(int start, int limit, String orderBys,
        QFilter[] qFilters, DynamicObjectType returnEntityType) {
        
        // Starts empty, so a failed query still returns a collection, with no rows, to the list.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(returnEntityType, null);
        try {
            String queryDataSql = genQueryDataSql(start, limit, orderBys, qFilters);
            HRDBUtil.query(DBRoute.of("hmp"), queryDataSql,  new Object[0], rs -> {
                dynamicObjectCollection.beginInit();
                int row = 1;
                while(rs.next()){
                    DynamicObject dyn = new DynamicObject(returnEntityType);
                    // The id is the row's position within this page, starting at 1, so ids repeat
                    // across pages and are not log record keys.
                    dyn.set("id", row++);
                    dyn.set("searchscene_id", rs.getLong("searchsceneid"));
                    dyn.set("searchpage_id", rs.getLong("searchpageid"));
                    dyn.set("searchkey", rs.getString("searchkey"));
                    dyn.set("scount", rs.getInt("scount"));
                    dynamicObjectCollection.add(dyn);
                }
                dynamicObjectCollection.endInit();
                return 0;
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
        } finally {
            // Closing happens before loadRefence runs, because the temporary tables are only
            // needed while the SQL executes.
            closeTmpTableMap();
        }
        // 加载引用的基础资料
        BusinessDataReader.loadRefence(
            dynamicObjectCollection.toArray(new DynamicObject[dynamicObjectCollection.size()]), returnEntityType);
        
        return dynamicObjectCollection;
    }

    /**
     * 生成计数sql，用于前端分页
     */
    private String genCountQueryDataSql(QFilter[] qFilters) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select count(1) as datacount from (select 1 from t_hrss_usersearchlog ");
        // Blank, empty and null keys are left out here and in genQueryDataSql alike, so the total
        // matches the rows the pages can show.
        sqlBuilder.append(" where fsearchkey != ' ' and fsearchkey != '' and fsearchkey is not null ");
        sqlBuilder.append(genWhereSql(qFilters));
        // Each scene, page and key combination counts as one row, which matches one grouped row in
        // genQueryDataSql.
        sqlBuilder.append(" group by fsearchsceneid, fsearchpageid, fsearchkey) as counttb");
        
        return sqlBuilder.toString();
    }

    private StringBuilder genWhereSql(QFilter[] qFilters) {
        StringBuilder whereSqlBuilder = new StringBuilder();
        if (qFilters != null && qFilters.length > 0) {
            // The filters are worked on through copyQFilters rather than the caller's array,
            // because the transform below changes filters in place.
            QFilter[] qFiltersCopy = QFilterSaveLogHelper.copyQFilters(qFilters);

            QFilter[] flikeQFilters = QFilterSaveLogHelper.rebuidFlikeQFilterEx(qFiltersCopy, "1");
            // Rebuilt filters and copies are joined into one array, and null entries are dropped
            // before conversion.
            QFilter[] newOriginFilters =
                Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy))
                    .filter(Objects::nonNull).toArray(QFilter[]::new);
            
            // 转换QFilter的属性为表字段
            SearchQFilterTransFunction transFunction = new SearchQFilterTransFunction();
            // Each filter's property is rewritten from an entity property name to its table column
            // alias.
            int n = newOriginFilters.length;
            for(int i = 0; i < n; i++) {
                if (null != newOriginFilters[i]) {
                    newOriginFilters[i] = newOriginFilters[i].trans(transFunction);
                }
            }
            
            for (QFilter newOriginFilter : newOriginFilters) {
                if (null != newOriginFilter) {
                    // QFilterUtilHR在值数量达到阈值时使用临时表
                    String sqlStr =  QFilterUtilHR.toQFilterString(newOriginFilter, 
                        true, true, tmpTableMap, DBRoute.of("hmp"), tmpTableThresh);
                    // Every clause starts with " and " because the caller's SQL already has a
                    // WHERE condition; when the filters are null or empty the result is an empty
                    // string.
                    whereSqlBuilder.append(" and ").append(sqlStr);
                }
            }
        }
        return whereSqlBuilder;
    }

    /**
     * 生成查询数据SQL，用于前端分页查询
     */
    private String genQueryDataSql(int start, int limit, String orderBys,
        QFilter[] qFilters) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ");
        // The page size comes first and the start offset second, so start 20 and limit 10 give
        // "TOP 10,20".
        sqlBuilder.append(" TOP ").append(limit).append(',').append(start).append(' ');
        sqlBuilder.append(" fsearchsceneid AS searchsceneid,fsearchpageid AS searchpageid,fsearchkey AS searchkey,count(fsearchkey) AS scount ");
        sqlBuilder.append(" FROM t_hrss_usersearchlog ");
        sqlBuilder.append(" where fsearchkey != ' ' and fsearchkey != '' and fsearchkey is not null ");
        sqlBuilder.append(genWhereSql(qFilters));
        sqlBuilder.append(" group by fsearchsceneid, fsearchpageid, fsearchkey ");
        // The order is always by descending count; the orderBys argument is not used in the SQL.
        sqlBuilder.append(" order by scount desc");
        return sqlBuilder.toString();
    }

}
