/*
 * Supplies the portal with the menu IDs to hide for each app, so that a user allowed a newer
 * report menu does not also see the matching older menu. getHideMenuIdsByBizAppIds checks the
 * incoming app IDs in a fixed priority order and builds the hide set for the first one present. It
 * does this through getHideRptMenuSet, which pairs the new-to-old table from getRptMenuMap with
 * the user's no-permission menus from PermissionServiceHelper. For the credit-control app, the
 * result also depends on whether CreditAppParamHelper reports the new credit control as enabled.
 * At most one app appears in any result.
 */
package kd.bos.ext.scmc.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.scmc.creditcontrol.helper.CreditAppParamHelper;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <pre>
 * 菜单扩展插件，用于控制报表类菜单的显示.
 * 用户具备云内新报表菜单权限时，隐藏对应的旧报表菜单
 * </pre>
 *
 */
public class PmSmMenuExtPlugin implements IPortalAppMenuExtService {

	/**
	 * These app IDs are the keys looked up in the incoming permission map and used in the returned
	 * map, and getRptMenuMap selects its table by them.
	 */
	public static final String SM_APPID = "/JJVQ13HQZAJ"; // 供应云
	public static final String PM_APPID = "/JJVO8XV9MVB"; // 采购云
	public static final String VMI_APPID = "0TPN994VDDM/"; // VMI
	public static final String CCM_APPID = "0N6JIY2ETSPF"; // 信用控制
	public static final String PMP_APPID = "0TQ1U=8EFQKR"; // 采购(无代码)
	public static final String PMS_APPID = "0TQ1AD/TH/J9"; // 采购供应商(无代码)

	/**
	 * 返回要隐藏的菜单ID信息
	 * 
	 * @param userId            用户ID
	 * @param appIdAndMenuIdMap 用户具有权限的所有云ID/菜单ID的映射信息
	 * @return Map<String, Set<String>> key:云ID， value:要隐藏的该云下的菜单ID信息
	 */
	@Override
	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId,
			Map<String, Set<String>> appIdAndMenuIdMap) {

		// This map is never filled. It is returned empty when the input is null or empty, when no
		// listed app is present, or when the first present app yields nothing to hide.
		Map<String, Set<String>> result = new HashMap<>(8);

		// 按顺序只处理第一个匹配到的云
		if (userId != null && appIdAndMenuIdMap != null && !appIdAndMenuIdMap.isEmpty()) {

			// Only the first listed app found is examined, in the order PMS, PMP, SM, PM, VMI,
			// CCM. For example, a map holding both SM_APPID and PM_APPID has only SM evaluated,
			// and if SM yields an empty set the method returns an empty map without trying PM.
			if (appIdAndMenuIdMap.containsKey(PMS_APPID)) {
				Set<String> hideRptMenuSet = getHideRptMenuSet(userId, PMS_APPID);
				if (!hideRptMenuSet.isEmpty()) {
					Map<String, Set<String>> hideMenu = new HashMap<>(1);
					hideMenu.put(PMS_APPID, hideRptMenuSet); // 隐藏旧的报表菜单
					return hideMenu;
				}
			} else if (appIdAndMenuIdMap.containsKey(PMP_APPID)) {
				Set<String> hideRptMenuSet = getHideRptMenuSet(userId, PMP_APPID);
				if (!hideRptMenuSet.isEmpty()) {
					Map<String, Set<String>> hideMenu = new HashMap<>(1);
					hideMenu.put(PMP_APPID, hideRptMenuSet); // 隐藏旧的报表菜单
					return hideMenu;
				}
			} else if (appIdAndMenuIdMap.containsKey(SM_APPID)) {
				Set<String> hideRptMenuSet = getHideRptMenuSet(userId, SM_APPID);
				if (!hideRptMenuSet.isEmpty()) {
					Map<String, Set<String>> hideMenu = new HashMap<>(1);
					hideMenu.put(SM_APPID, hideRptMenuSet); // 隐藏旧的报表菜单
					return hideMenu;
				}
			} else if (appIdAndMenuIdMap.containsKey(PM_APPID)) {
				Set<String> hideRptMenuSet = getHideRptMenuSet(userId, PM_APPID);
				if (!hideRptMenuSet.isEmpty()) {
					Map<String, Set<String>> hideMenu = new HashMap<>(1);
					hideMenu.put(PM_APPID, hideRptMenuSet); // 隐藏旧的报表菜单
					return hideMenu;
				}
			} else if (appIdAndMenuIdMap.containsKey(VMI_APPID)) {
				Set<String> hideRptMenuSet = getHideRptMenuSet(userId, VMI_APPID);
				if (!hideRptMenuSet.isEmpty()) {
					Map<String, Set<String>> hideMenu = new HashMap<>(1);
					hideMenu.put(VMI_APPID, hideRptMenuSet); // 隐藏旧的报表菜单
					return hideMenu;
				}
			} else if (appIdAndMenuIdMap.containsKey(CCM_APPID)) {
				Set<String> hideRptMenuSet = getHideRptMenuSet(userId, CCM_APPID);
				if (!hideRptMenuSet.isEmpty()) {
					// 未启用新信控时，隐藏新信控的报表菜单
					if (!CreditAppParamHelper.useNewCreditCtl()) {
						// The extra menu is added only on this path, so it stays hidden while the
						// new credit control is off whether or not the user holds it. It is added
						// after the emptiness check, so it is not hidden when no old menu is.
						hideRptMenuSet.add("2279235451908818944");
					}
					Map<String, Set<String>> hideMenu = new HashMap<>(1);
					hideMenu.put(CCM_APPID, hideRptMenuSet); // 隐藏旧的报表菜单
					return hideMenu;
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * 根据用户在该云下无权限的菜单，计算要隐藏的旧菜单：用户具备新菜单权限时，隐藏对应的旧菜单
	 * 
	 * @param userId 用户ID
	 * @param appId  云ID
	 * @return 要隐藏的旧菜单ID
	 */
	private Set<String> getHideRptMenuSet(Long userId, String appId) {
		Set<String> hideMenuList = new HashSet<>(8);
		// 菜单ID映射关系Map, key:云内的菜单ID（新），value:对应的旧菜单ID
		Map<String, String> rptMenuMap = getRptMenuMap(appId);
		// An app without a mapping table returns an empty set here, without calling the permission
		// service.
		if (rptMenuMap.isEmpty()) {
			return hideMenuList;
		}

		Set<String> appIdSet = new HashSet<>(8);
		// A single-element set limits the batch permission lookup to this one app.
		appIdSet.add(appId);
		// 查询用户在该云下无权限的菜单
		Map<String, Set<String>> noPermMenuMap = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIdSet);
		// 未查到无权限菜单时不隐藏任何菜单
		if (noPermMenuMap != null && !noPermMenuMap.isEmpty()) {
			// This can be null when the result holds only other apps. In that case the check below
			// treats every new menu as permitted and hides every mapped old menu.
			Set<String> noPermMenuSet = noPermMenuMap.get(appId);
			for (Map.Entry<String, String> rptMenuEntry : rptMenuMap.entrySet()) {
				String newMenuId = rptMenuEntry.getKey();
				String oldMenuId = rptMenuEntry.getValue();
				// A new menu the user lacks keeps its old menu visible, and every other pair hides
				// its old menu. For example, if two of the six SM_APPID new menus are unpermitted,
				// the other four old menus are returned.
				if (noPermMenuSet != null && noPermMenuSet.contains(newMenuId)) {
					continue;
				} else {
					hideMenuList.add(oldMenuId);
				}
			}

		}

		return hideMenuList;
	}

	/**
	 * 获取云内的菜单（新）与旧菜单的关联关系
	 *
	 * @param appId 云ID
	 * @return key:云内的菜单ID（新），value:对应的旧菜单ID
	 */
	private Map<String, String> getRptMenuMap(String appId) {

		// 菜单ID映射关系Map, key:采购/采购供应商/供应/VMI(云内的菜单ID,一般为新菜单), value:对应的旧菜单ID
		Map<String, String> menuMap = new HashMap<>(8);

		// Each app has a fixed table. An app ID outside the six constants gets an empty map, which
		// makes getHideRptMenuSet return nothing.
		if (PMS_APPID.equals(appId)) {
			// 采购供应商(无代码)：1611495432024768512 => 1023820082242958336
			menuMap.put("1611495432024768512", "1023820082242958336");
		} else if (PMP_APPID.equals(appId)) {
			// 采购(无代码)：1611700253839346688 => 1023818410116559872
			menuMap.put("1611700253839346688", "1023818410116559872");
		} else if (SM_APPID.equals(appId)) {
			// 供应的报表菜单
			// 【按菜单】= 1636487502972048384 => 0KX8/POWMJR9
			// 【按商品】= 1568846072422367232 => 10LKXQ86OAWX
			// 【新的销售定价】= 1508600965442329600 => 1006999560205113344
			// 【价格集】= 1565953166313259008 => /ZLCCDN=TGKQ
			// 【销售价格表】= 1564368495817277440 => 10DUGXQ68GGB
			// 【我的价格】=1576091852094862336 => 11H=LN2WI+RN
			menuMap.put("1636487502972048384", "0KX8/POWMJR9");
			menuMap.put("1568846072422367232", "10LKXQ86OAWX");
			menuMap.put("1508600965442329600", "1006999560205113344");
			menuMap.put("1565953166313259008", "/ZLCCDN=TGKQ");
			menuMap.put("1564368495817277440", "10DUGXQ68GGB");
			menuMap.put("1576091852094862336", "11H=LN2WI+RN");
		} else if (PM_APPID.equals(appId)) {
			// 采购的报表菜单
			// 【询价分析】= 1615207939226742784 => 01ZDGDLHO/US
			// 【供应商绩效】= 1616806005281144832 => 10EW6TAYYJW7
			// 【按供应商】=1611692172665439232 => 11JYTJ/33LE3
			// 【零星采购】=1621054566940306432 => 1007088905398311936
			// 【采购预警】=1621787518426952704 => 11DKJPU729KW
			// 【按商品】=1622328201676095488 => 12MMQ3DJW72S
			// 【头寸分析】=1617421793046316032 => 1001935550745154560
			// 【采购价格表】=1611690668772574208 => 1174455420157201408
			menuMap.put("1615207939226742784", "01ZDGDLHO/US");
			menuMap.put("1616806005281144832", "10EW6TAYYJW7");
			menuMap.put("1611692172665439232", "11JYTJ/33LE3");
			menuMap.put("1621054566940306432", "1007088905398311936");
			menuMap.put("1621787518426952704", "11DKJPU729KW");
			menuMap.put("1622328201676095488", "12MMQ3DJW72S");
			menuMap.put("1617421793046316032", "1001935550745154560");
			menuMap.put("1611690668772574208", "1174455420157201408");
		} else if (VMI_APPID.equals(appId)) {
			// 【前台VMI入库】= 1615997432573759488 => 10DSCSEIM+GF
			// 【前台VMI出库】= 1616690474351869952 => 12MMXHBUVW9B
			// 【收发存汇总】= 1615243932118047744 => 10DSEXH501P5
			// 【物料收发存明细表】=1615827459326879744 => 11K3FG9W/KBE
			menuMap.put("1615997432573759488", "10DSCSEIM+GF");
			menuMap.put("1616690474351869952", "12MMXHBUVW9B");
			menuMap.put("1615243932118047744", "10DSEXH501P5");
			menuMap.put("1615827459326879744", "11K3FG9W/KBE");
		} else if (CCM_APPID.equals(appId)) {
			// 信控报表菜单，启用新信控时另加 2279235451908818944 => 1655077287638593536
			// 【客户信控总览】= 1609416757703885824 => 0N=30WF3AYS0
			// 【客户资信】= 1611648188408674304 => 11ZA9+507G2G
			// 【客户信控引用表】=1655077287638593536 => 0N=37NMWY7+L
			// 【信控日志表】=1655078006626186240 => 11C13BRM981H
			menuMap.put("1609416757703885824", "0N=30WF3AYS0");
			menuMap.put("1611648188408674304", "11ZA9+507G2G");
			menuMap.put("1655077287638593536", "0N=37NMWY7+L");
			// When the new credit control is on, the extra menu becomes a new-side key whose hide
			// target is the new-side ID of another pair in this table, so a user allowed it has
			// that menu hidden.
			if (CreditAppParamHelper.useNewCreditCtl()) {
				menuMap.put("2279235451908818944", "1655077287638593536");
			}
			menuMap.put("1655078006626186240", "11C13BRM981H");
		}

		return menuMap;
	}
}
