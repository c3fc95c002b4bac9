/*
 * Contract for a paged list source: request the first page, read items and check paging state.
 */
package yusi.struct.base;

import java.util.List;

public interface IPageStruct <T> {

	// 获取成员列表
	List<?> getList(T object);

	int currentPage();

	int getCurrentTotalCount();

	// 获取项
	Object getItem(int position);

	// 清空列表
	void clear();

	// 是否需要继续请求(请求结束后，如果已经到了数据尾端就不再请求)
	boolean hasNextPage();

	boolean isEnd();

	// 首次请求分页
	void requestFirst();

}
