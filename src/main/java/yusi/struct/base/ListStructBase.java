/*
 * Loads a whole list in one response instead of page by page.
 */
package yusi.struct.base;

import yusi.struct.bean.JavaBean;

/*
 * 一下子请求完毕
 */
public abstract class ListStructBase<T extends JavaBean> extends PageStructNoTotal<T> {

	@Override
	protected void onResponseSuccess(boolean hasCache, T object) {
		// Drop earlier items so the list holds only this response.
		clear();
		super.onResponseSuccess(hasCache, object);
		// One response holds everything, so the list ends here.
		mIsEnd = true;
	}

	@Override
	public void request() {
		super.reset();
		mIsEnd = false;
		mCurrentPage = 0;
		super.request();
	}

}
