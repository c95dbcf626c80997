package unnamed;

/**
 * Writes what the game loads to the console.
 */
public class Logger
{
	public static void print( String s )
	{
		System.out.println( s );
	}
}
