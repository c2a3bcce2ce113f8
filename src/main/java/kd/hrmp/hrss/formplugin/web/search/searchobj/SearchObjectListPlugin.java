package kd.hrmp.hrss.formplugin.web.search.searchobj;

import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;

/**
 * 自定义搜索对象列表控制类
 */
public class SearchObjectListPlugin extends HRDataBaseList implements SearchObjectConstants {
}
