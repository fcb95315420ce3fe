/*
 * Serializable value pairing a download id with a name; the two-argument constructor sets both,
 * while the no-argument one leaves downId at 0 and name null until the setters run.
 */
package com.lorsanor.domain;

import java.io.Serializable;

public class ApkInfo implements Serializable{

	private static final long serialVersionUID = -5139629133272221437L;
	
	private long downId;
	private String name;
	

	public ApkInfo() {
		super();
	}
	
	public ApkInfo(long downId, String name) {
		super();
		this.downId = downId;
		this.name = name;
	}


	public long getDownId() {
		return downId;
	}
	public void setDownId(long downId) {
		this.downId = downId;
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
