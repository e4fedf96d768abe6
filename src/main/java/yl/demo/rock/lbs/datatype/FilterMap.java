/*
 * Uses only the map's keys as a filter. addKey stores each key with an empty value, and retainKeys
 * strips from every record's site map each site whose key is absent.
 */
package yl.demo.rock.lbs.datatype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import yl.demo.rock.lbs.datatype.match.Site;
import yl.demo.rock.lbs.datatype.match.SiteRecord;

/**
 * 过滤数据列表
 */
public final class FilterMap extends HashMap<String, String> {

    /// 添加一个 key
    public final void addKey(String s) {
        put(s, "");
    }

    // retain only keys targeted...
    public final void retainKeys(ArrayList<SiteRecord> records) {
        for (SiteRecord record : records) {
            Iterator<Entry<String, Site>> iterator = record.sites.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Site> entry = iterator.next();

                // Removing through the iterator avoids a ConcurrentModificationException while the
                // site map is being walked.
                if (!this.containsKey(entry.getKey()))
                    iterator.remove();
            }
        }
    }
}
