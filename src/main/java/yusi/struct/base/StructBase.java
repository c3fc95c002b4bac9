/*
 * Sends a POST built from the subclass's URL and parameters on a new thread, then hands the answer
 * to the main looper. There it is parsed twice with Gson: as BaseBean for the status and as the
 * subclass's type argument for the data. Listeners hear RequestFail when there is no answer or it
 * does not parse, ResultFail with the server's msg when status is not 1, and otherwise Success
 * after the data is stored and onResponseSuccess has run.
 */
package yusi.struct.base;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.HttpURLConnection;
import java.net.URL;

import yusi.struct.bean.BaseBean;

/**
 * A request to the server whose JSON answer is read into T, the subclass's type argument.
 */
public abstract class StructBase<T> extends StructStatusBase {

    /**
     * Set only on success, so a failed answer leaves the data of the last successful one in place.
     */
    private T mReturnData;

    protected abstract String getRequestUrl();

    protected RequestParams getParams() {
        return new RequestParams();
    }

    public T getReturnData() {
        return mReturnData;
    }

    /**
     * Called on the main thread with the answer that says success, before the listeners.
     */
    protected void onResponseSuccess(boolean hasCache, T object) {
    }

    /**
     * Sends getParams() to getRequestUrl() off the main thread; the answer is handled back on it.
     */
    public void request() {
        // Read on the caller's thread before the new thread starts, so a getParams that adds a
        // page number sees the page as it stands at this call.
        final String url = getRequestUrl();
        final RequestParams params = getParams();
        // Bound to the main looper whatever thread calls request, so onAnswer, onResponseSuccess
        // and the listeners all run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                String answer = null;
                try {
                    // A connection, timeout or HTTP error status throws here and leaves answer
                    // null, which onAnswer reports as RequestFail.
                    answer = post(url, params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String result = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAnswer(result);
                    }
                });
            }
        }.start();
    }

    private void onAnswer(String answer) {
        if (answer == null) {
            notifyResult(StructResult.RequestFail, null);
            return;
        }
        BaseBean status;
        T data;
        try {
            JsonElement json = JsonParser.parseString(answer);
            Gson gson = new Gson();
            status = gson.fromJson(json, BaseBean.class);
            // The same JSON tree is read as T too, so T's fields are matched against the top level
            // of the answer, beside status and msg.
            data = gson.fromJson(json, getDataType());
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(StructResult.RequestFail, null);
            return;
        }
        if (status == null) {
            // an empty body or the text "null"
            notifyResult(StructResult.RequestFail, null);
            return;
        }
        if (status.status != BaseBean.STATUS_SUCCESS) {
            notifyResult(StructResult.ResultFail, status.msg);
            return;
        }
        // Stored before onResponseSuccess and the listeners run, so both can read it through
        // getReturnData.
        mReturnData = data;
        onResponseSuccess(false, data);
        notifyResult(StructResult.Success, null);
    }

    /**
     * Walks up from the runtime class to the first superclass declared with a concrete first type
     * argument. For an anonymous PageStructNoTotal<ItemsBean> that is ItemsBean, found at the
     * first step. Arguments that are still type variables, such as the T of StructBase<T>, are
     * passed over. With none found it falls back to Object, and Gson then reads the data as plain
     * maps and lists.
     */
    private Type getDataType() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
                if (!(arg instanceof TypeVariable)) {
                    return arg;
                }
            }
        }
        return Object.class;
    }

    private static String post(String url, RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Twenty-second limits on connecting and on each read; running out throws, which ends
            // as RequestFail.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The method and setDoOutput are set before writeTo opens the output stream.
            params.writeTo(conn);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RequestParams.copy(in, out);
            in.close();
            // The whole answer is buffered and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            conn.disconnect();
        }
    }
}
