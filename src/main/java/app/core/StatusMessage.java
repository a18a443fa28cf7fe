/*
 * Immutable pairing of an integer code with a message string, readable as public fields or through
 * getters.
 */
package app.core;

public class StatusMessage {
    public final int code;
    public final String message;
    public StatusMessage(int code,String string){
        this.code=code;
        this.message=string;
    }
    public String getMessage(){
        return message;
    }
    public int getCode(){
        return code;
    }

}
