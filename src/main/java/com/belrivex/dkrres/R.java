package com.belrivex.dkrres;

/**
 * 应用资源 ID 常量类。
 */
public final class R {

    // 工具类，不允许实例化
    private R() {}

    /**
     * 字符串资源 ID。
     */
    public static final class string {
        private string() {}

        /** 应用名称 */
        public static final int dk_app_name = 2131886712;

    }

}
