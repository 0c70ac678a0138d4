package com.pelvalia.data;

/**
 * Class for storing pagination parameters
 * 
 */
public class PaginationParams {
	/**
	 * Null means no page key has been received yet.
	 */
	public String pageKey = null;
	public boolean hasMorePages = false;
	public String query = null;
	
	public PaginationParams() {
	}
}
