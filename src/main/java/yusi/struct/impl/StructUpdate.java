/*
 * Asks the server for the latest Android version and reads the reply into StructBean. Its data
 * part holds the version, download path, forced version, description, channel and name, all as
 * strings.
 */
package yusi.struct.impl;

import yusi.struct.base.StructBase;
import yusi.struct.bean.BaseBean;

public class StructUpdate extends StructBase<StructUpdate.StructBean> {

    @Override
    protected String getRequestUrl() {
        return "http://api.example/?urlparam=upgrade/android/getversion";
    }

    public class StructBean extends BaseBean {

        public DataBean data;

        public class DataBean {
            public String version;
            public String ver_path;
            public String ver_force_version;
            public String ver_desc;
            public String ver_channel;
            public String ver_name;
        }
    }
}
