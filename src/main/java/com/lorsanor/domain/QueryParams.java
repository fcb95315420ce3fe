/*
 * Mutable holder of search conditions whose public int fields all start at 0.
 */
package com.lorsanor.domain;

/**
 * 查询条件保存对象
 */
public class QueryParams {

	public int ageFrom;
	public int ageTo;
	public int heightFrom;
	public int heightTo;
	public int location;
	public int income;
	public int marriage;
	
	public QueryParams() {
		super();
	}
	
}
