/*
 * Wraps an error object that has a title and a message; both getters return null when no error
 * object was parsed.
 */
package com.evsalix.model;

public class DSServerError
{
	DSServerErrorMap error;
	
	public class DSServerErrorMap
	{
		private String title;
		private String message;
		
		public String getTitle() {return title;}
		public String getMessage() { return message; }
	}

	public String getTitle()
	{
		return this.error!=null?this.error.getTitle():null; 
	}
	
	public String getMessage()
	{
		return this.error!=null?this.error.getMessage():null;
	}
	
	
	
}
