import java.util.Properties;

import nl.quarara.jeelog.Log;

/**
 * Logs at each level, logs an exception, then sets its own level and line layout in code.
 */
public class Example
{
    public static void main( String[] args )
    {
        Log.error( "an error" );
        Log.warn( "a warning" );
        Log.info( "some information" );
        Log.debug( "not shown, the default level is INFO" );
        Log.error( new IllegalArgumentException( "a bad argument" ) );

        Properties properties = new Properties();
        properties.setProperty( "InfoLevel", "DEBUG" );
        properties.setProperty( "LineDefinition", "%{TIME}% %{MESSAGETYPE}% %{CLASS_COMPACT}% %{THREAD}% %{MESSAGE}%" );
        // From here on these settings apply: debug lines are written, and each line carries time,
        // type, compact class and thread.
        Log.setProperties( properties );
        if ( Log.debug() ) Log.debug( "now debug lines are shown too" );
    }
}
