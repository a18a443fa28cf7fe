/*
 * An AppException type that also offers static checks for option arguments whose third and fourth
 * characters are dashes.
 */
package app.core;

public class DoubleDashOption extends AppException
{

	public DoubleDashOption(String message)
	{
		super( message );
	}


	public static boolean isDoubleDashOption(String arg)
	{
		if ( ! isOption( arg ) )
			return false;

		if ( ! hasDashesAtIndex2( arg ) )
			return false;

		return true;
	}


	/**
	 * Length is tested first, so a three-character argument returns false without reading index 3,
	 * while "----" returns true.
	 */
	public static boolean hasDashesAtIndex2(String arg)
	{
		return (    arg.length() >= 4
				    && arg.charAt(2) == '-'
				    && arg.charAt(3) == '-'
		);
	}
}
