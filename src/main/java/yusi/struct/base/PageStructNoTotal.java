package yusi.struct.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fetched page by page with no total: each answer appends its items and advances the page,
 * and a page that comes back empty ends the list.
 */
public abstract class PageStructNoTotal<T> extends StructBase<T> implements IPageStruct<T> {

	protected int mCurrentPage;
	protected boolean mIsEnd;
	private final List<Object> mList = new ArrayList<>();

	@Override
	protected RequestParams getParams() {
		RequestParams params = super.getParams();
		params.put("page", String.valueOf(mCurrentPage + 1));
		return params;
	}

	@Override
	protected void onResponseSuccess(boolean hasCache, T object) {
		List<?> list = getList(object);
		if (list == null || list.isEmpty()) {
			mIsEnd = true;
		} else {
			mList.addAll(list);
			mCurrentPage++;
		}
	}

	/**
	 * Asks for the next page; nothing once the list has ended.
	 */
	@Override
	public void request() {
		if (!mIsEnd) {
			super.request();
		}
	}

	public void reset() {
		clear();
		mCurrentPage = 0;
		mIsEnd = false;
	}

	@Override
	public void requestFirst() {
		reset();
		request();
	}

	@Override
	public int currentPage() {
		return mCurrentPage;
	}

	@Override
	public int getCurrentTotalCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public void clear() {
		mList.clear();
	}

	@Override
	public boolean hasNextPage() {
		return !mIsEnd;
	}

	@Override
	public boolean isEnd() {
		return mIsEnd;
	}
}
