package yusi.struct.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A request's outcome and the listeners told of it.
 */
public abstract class StructStatusBase {

    public enum StructResult {
        Success,
        // the server answered, and its answer says failure
        ResultFail,
        // no usable answer
        RequestFail
    }

    public interface OnResultListener {
        void onResult(StructStatusBase struct, StructResult result, String failReason);
    }

    private static String mRequestFailReason;

    private final List<OnResultListener> mListeners = new ArrayList<>();

    /**
     * The reason handed to listeners on RequestFail.
     */
    public static void setRequestFailReason(String reason) {
        mRequestFailReason = reason;
    }

    public void addOnResultListener(OnResultListener listener) {
        mListeners.add(listener);
    }

    protected void notifyResult(StructResult result, String failReason) {
        if (result == StructResult.RequestFail) {
            failReason = mRequestFailReason;
        }
        for (OnResultListener listener : new ArrayList<>(mListeners)) {
            listener.onResult(this, result, failReason);
        }
    }
}
