package com.lanvino.common.uireusable.dataprovider;

import android.widget.Filterable;

/**
 * A simple data provider whose data set can be narrowed by its filter.
 */
public interface IFilterableSimpleDataProvider<DataType> extends ISimpleDataProvider<DataType>, Filterable {
}
