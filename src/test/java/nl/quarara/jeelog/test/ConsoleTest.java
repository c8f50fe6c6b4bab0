/*
 * Checks that Log sends lines to a console object found by reflection or to a Logger, and falls
 * back to standard output when either is reset to null. Before each test the level is INFO and
 * lines hold only the message, and System.out is swapped for an in-memory stream so that fallback
 * can be read; after each test the real stream is put back.
 */
package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nl.quarara.jeelog.Log;

public class ConsoleTest
{
    private CapturedLogger        lines  = new CapturedLogger();
    /**
     * Captured when the test instance is built, which is before settings replaces System.out.
     */
    private PrintStream           stdout = System.out;
    private ByteArrayOutputStream bytes  = new ByteArrayOutputStream();

    /**
     * A console as setConsole takes it: any object with public toConsole and toError.
     */
    public static class Console
    {
        public CapturedLogger lines = new CapturedLogger();

        public void toConsole( String message )
        {
            lines.out( message );
        }

        public void toError( String message )
        {
            lines.error( message );
        }
    }

    @Before
    public void settings()
    {
        Properties properties = new Properties();
        properties.setProperty( "InfoLevel", "INFO" );
        properties.setProperty( "LineDefinition", "%{MESSAGE}%" );
        Log.setProperties( properties );
        System.setOut( new PrintStream( bytes, true ) );
    }

    @After
    public void restore()
    {
        System.setOut( stdout );
    }

    @Test
    public void setConsoleSendsLinesToTheConsole() throws Exception
    {
        Console console = new Console();
        Log.setConsole( console );
        Log.info( "out" );
        Log.error( "error" );
        assertEquals( Collections.singletonList( "out" ), console.lines.out );
        assertEquals( Collections.singletonList( "error" ), console.lines.error );
        try
        {
            // An object without toConsole must make setConsole throw NoSuchMethodException;
            // reaching the next line fails the test.
            Log.setConsole( new Object() );
            throw new AssertionError( "setConsole took an object without toConsole" );
        }
        catch ( NoSuchMethodException expected )
        {
        }
        Log.setConsole( console );
        // A console set again and then cleared must get no more lines: its out list keeps only the
        // first line, and "default" appears on System.out instead.
        Log.setConsole( null );
        Log.info( "default" );
        assertEquals( 1, console.lines.out.size() );
        assertEquals( "default", bytes.toString().trim() );
    }

    @Test
    public void setLoggerSendsLinesToTheLogger()
    {
        // A logger set through a new instance still receives the lines from the static calls.
        new Log().setLogger( lines );
        Log.info( "out" );
        Log.error( "error" );
        assertEquals( Collections.singletonList( "out" ), lines.out );
        assertEquals( Collections.singletonList( "error" ), lines.error );
        new Log().setLogger( null );
        Log.info( "default" );
        assertEquals( 1, lines.out.size() );
        assertTrue( bytes.toString().contains( "default" ) );
    }
}
