// Host stand-in: an app's extension to the portal menus: which menu ids to hide for a user.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
