/*
 * Holds an ordered list of Filter objects. Filters can be put at the front or the back.
 */
package nnk.msgsrv.server.filter;

import java.util.LinkedList;
import java.util.List;

public class FilterChain {
	public FilterChain(){	}
	private List <Filter>  chain = new LinkedList<Filter>();
	
	public void addFirst(Filter filter){
		chain.add(0, filter);
	}
	
	public void addLast(Filter filter){
		chain.add(filter);
	}
	
	/**
	 * This is the live list, so changes made through it alter the chain.
	 */
	public List <Filter> getFilters(){
		return this.chain;
	}
	
}
