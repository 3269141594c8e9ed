/*
 * Lets a component hand out the filterable provider that backs its data.
 */
package com.lanvino.common.uireusable.dataprovider;

public interface IDataProvider<DataType> {
    IFilterableSimpleDataProvider<DataType> getDataProvider();
}
