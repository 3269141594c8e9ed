package com.lanvino.common.connectivity;

/**
 * Something that runs work on its own thread.
 */
public interface IGenericContext
{
	void Post(Runnable r);
}
