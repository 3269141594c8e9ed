package com.lanvino.common.uireusable.dataprovider;

/**
 * Read access to an indexed data set for lists and adapters.
 */
public interface ISimpleDataProvider<DataType> {
    int getItemsCount();

    DataType getItemAt(int position);

    /**
     * Releases what the provider holds.
     */
    void clean();
}
