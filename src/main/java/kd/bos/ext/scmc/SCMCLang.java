/*
 * Builds the localized prompt asking the user to configure a strategy for a material under an
 * organization, filling the three placeholders in order.
 */
package kd.bos.ext.scmc;

import kd.bos.dataentity.resource.ResManager;

/**
 * 供应链扩展的多语言提示
 */
public class SCMCLang {

    private static final String PROJECT = "bos-ext-scmc";

    /**
     * 物料未在组织下配置对应的物料策略信息
     */
    public static String plsConfigMaterial(String org, String material, String strategy) {
        return ResManager.loadKDString("请在组织“%1$s”下为物料“%2$s”配置“%3$s”。", "SCMCLang_0", PROJECT, org, material, strategy);
    }
}
