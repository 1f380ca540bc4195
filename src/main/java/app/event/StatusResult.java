package app.event;

/**
 * The StatusResult.
 */
public class StatusResult {

	//The message of the status result.
	public String message = "";
	//The code of the status result.
	public int code;

    /**
     * The field starts as an empty string, so this is null only after setMessage(null).
     */
    public String getMessage() {
		return message;
	}

	/**
	 * A new result has code 0, which every handler sends to its default branch.
	 */
	public int getCode() {
        return code;
    }
    
	public void setMessage(String message) {
		this.message = message;
	}

	public void setCode(int code) {
	    this.code = code;
	}
	
    
}
