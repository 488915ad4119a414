/*
 * Checked exception type with no message, cause or extra state.
 */
package SyneVel;

public class GameException extends Exception
{
	public GameException() 
	{	
	}
}
