package app.core;

/**
 * Adds only a message constructor. All other behaviour comes from NoSuchItemException.
 */
public class TextException extends NoSuchItemException
{
    public TextException(String msg)
    {
        super(msg);
    }
}
