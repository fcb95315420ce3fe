/*
 * Holds a file together with the form field name and content type it is to be sent under; none of
 * the three is checked for null.
 */
package com.lorsanor.utils;

import java.io.File;

public class FormFile {

	private File file;
	private String fieldName;
	private String contentType;

	public FormFile(File file, String fieldName, String contentType) {
		this.file = file;
		this.fieldName = fieldName;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getContentType() {
		return contentType;
	}
}
