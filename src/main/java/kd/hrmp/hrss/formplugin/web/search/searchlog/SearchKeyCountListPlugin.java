/*
 * Replaces the list's data provider with SearchKeyCountListProvider after the base class handles
 * the event, so the list shows grouped search key counts.
 */
package kd.hrmp.hrss.formplugin.web.search.searchlog;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class SearchKeyCountListPlugin extends HRDataBaseList {
	
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new SearchKeyCountListProvider());
    }
	
}
