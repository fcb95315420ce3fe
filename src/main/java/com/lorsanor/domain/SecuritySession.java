/*
 * Holds the values of one session: an index, a session id, three key strings, a Key3 value and the
 * creation time. Every accessor reads or replaces a field directly with no checks, so unset
 * strings and the time stay null.
 */
package com.lorsanor.domain;

import java.util.Date;

/**
 * 一个安全会话
 */
public class SecuritySession {

	private int p0Idx;		//p0索引
	private String sid;		//用户SESSION ID
	private String p1;		//用户P1密钥
	private String p2;		//用户P2密钥
	private String s2;		//用户S2密钥
	private String key3;	//用户Key3
	/**
	 * The Date is stored and returned as the same object, so changing it from outside changes the
	 * session.
	 */
	private Date createTime;//会话创建时间
	public int getP0Idx() {
		return p0Idx;
	}
	public void setP0Idx(int p0Idx) {
		this.p0Idx = p0Idx;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getP1() {
		return p1;
	}
	public void setP1(String p1) {
		this.p1 = p1;
	}
	public String getP2() {
		return p2;
	}
	public void setP2(String p2) {
		this.p2 = p2;
	}
	public String getS2() {
		return s2;
	}
	public void setS2(String s2) {
		this.s2 = s2;
	}
	public String getKey3() {
		return key3;
	}
	public void setKey3(String key3) {
		this.key3 = key3;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
}
