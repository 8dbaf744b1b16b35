package com.seltavel.snowchannel.filter;

import com.seltavel.snowchannel.SnowChannelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * 필터를 LIFO 구조를 갖게 해주는 Chain 구현체.
 * 
 */
public class SimpleFilterChain extends ArrayList<Filter> implements FilterChain {
	private static final long serialVersionUID = -5518980914363070512L;
	
	private ListIterator<Filter> iterator = null;

	@Override
	public byte[] read() throws IOException, SnowChannelException {
		// Filters run from last added to first. Each filter calls back into the chain to reach the
		// next. Once a filter returns or throws, the next call restarts at the end.
		if (iterator == null || iterator.hasPrevious() == false) {
			iterator = super.listIterator(super.size());	
		}
		
		Filter filter = iterator.previous();
		try {
			return filter.read(this);
		} finally {
			iterator = null;
		}
	}

	@Override
	public int write(byte[] data)
			throws IOException, SnowChannelException {
		if (iterator == null || iterator.hasPrevious() == false) 
			iterator = super.listIterator(super.size());
		
		Filter filter = iterator.previous();
		try {
			return filter.write(data, this);
		} finally {
			iterator = null;
		}
	}
}
