/*
 * Uploads a crash-log file together with the account, a teacher flag and the file's last-modified
 * time as request parameters. The caller sets the file, account and flag before the base class
 * asks for the parameters. A file left unset makes getParams fail when it reads the timestamp.
 */
package yusi.struct.impl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import yusi.struct.base.RequestParams;
import yusi.struct.base.StructBase;
import yusi.struct.bean.JavaBean;

public class StructCrashReport extends StructBase<JavaBean> {

    private File file;

    private String account;

    private boolean isTeacher;

    public void setFile(File file) {
        this.file = file;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setIsTeacher(boolean isTeacher) {
        this.isTeacher = isTeacher;
    }

    @Override
    protected String getRequestUrl() {
        return "http://api.example/?urlparam=mobile3/about/weiqinfangcrashlog";
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = super.getParams();
        // A null account is sent as an empty string, so the phone parameter is always present.
        params.put("phone", this.account==null?"":this.account);
        params.put("teacher", this.isTeacher);

        Date date = new Date();
        // The time sent is when the log file was last modified, not when the upload happens.
        date.setTime(this.file.lastModified());

        // Gives 14 digits, from year down to second, in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        params.put("time", format.format(date));

        try {
            // A failure to attach the file is only printed, and the other parameters are still
            // returned.
            params.put("file", this.file, "application/text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }
}
