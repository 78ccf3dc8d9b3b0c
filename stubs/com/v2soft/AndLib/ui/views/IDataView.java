// Stand-in for AndLib's IDataView: a view that shows one data item.
package com.v2soft.AndLib.ui.views;

public interface IDataView<T> {

	void setData(T data);

	T getData();
}
