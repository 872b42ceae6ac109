/*
 * Checked exception whose message ExportActivity and ImportActivity put on screen as is.
 */
package com.dalsanor.gotoapp;

public class GeneralException extends Exception {

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
