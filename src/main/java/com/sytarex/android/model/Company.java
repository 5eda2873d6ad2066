/*
 * Serializable company profile, with a lazily created sample instance whose only filled field is a
 * localized sample name.
 */
package com.sytarex.android.model;

import android.content.Context;

import com.sytarex.android.R;

import java.io.Serializable;

public class Company implements Serializable {
    private static Company sInstance;
    private String address;// 公司地址
    private String city;// 所在城市
    private String contact_man;// 联系人
    private String contact_number;// 联系电话
    private String description;// 公司描述
    private String logo;// Logo云存储地址
    private String name;// 公司名称
    private String province;// 省份
    private Scale scale;
    private String site;// 公司网址

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The sample is created once per process on the first call. Later calls return that same
     * object and ignore the given context, so the name stays in the language of the first call.
     */
    public static Company getDefaultCompany(Context context) {
        if (sInstance == null) {
            sInstance = new Company();
            sInstance.name = context.getString(R.string.sample_company);
        }
        return sInstance;
    }

    /**
     * As an inner class, Scale holds a reference to its enclosing Company, which is also
     * Serializable.
     */
    public class Scale implements Serializable{
        // 公司规模id
        int id;
        // 公司规模名字
        String name;
    }
}
