/*
 * Checks that InfoLevel decides which lines are written and what the level queries return, and how
 * logged exceptions appear. settings sets a level, the PrintErrorStackTrace flag and a
 * type-then-message layout, captures lines, and points System.err at a cleared buffer that restore
 * swaps back after each test.
 */
package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import nl.quarara.jeelog.Log;

public class LevelsTest
{
    private CapturedLogger        lines  = new CapturedLogger();
    private PrintStream           stderr = System.err;
    private ByteArrayOutputStream traces = new ByteArrayOutputStream();

    private void settings( String level, String printErrorStackTrace )
    {
        Properties properties = new Properties();
        properties.setProperty( "InfoLevel", level );
        properties.setProperty( "PrintErrorStackTrace", printErrorStackTrace );
        properties.setProperty( "LineDefinition", "%{MESSAGETYPE}%|%{MESSAGE}%" );
        Log.setProperties( properties );
        new Log().setLogger( lines );
        traces.reset();
        System.setErr( new PrintStream( traces, true ) );
    }

    @After
    public void restore()
    {
        System.setErr( stderr );
    }

    @Test
    public void writesFollowTheLevel()
    {
        settings( "WARN", "TRUE" );
        Log.debug( "d" );
        Log.info( "i" );
        Log.warn( "w" );
        Log.error( "e" );
        // At WARN, debug and info lines are dropped; warn lines go to out and error lines to
        // error.
        assertEquals( Collections.singletonList( "WARN   |w" ), lines.out );
        assertEquals( Collections.singletonList( "ERROR  |e" ), lines.error );
    }

    @Test
    public void queriesFollowTheLevel()
    {
        settings( "WARN", "TRUE" );
        assertTrue( Log.error() && Log.warn() );
        assertFalse( Log.info() || Log.debug() );
        // OFF silences error too, both for the query and for string and exception lines.
        settings( "OFF", "TRUE" );
        assertFalse( Log.error() );
        Log.error( "e" );
        Log.error( new IllegalStateException( "x" ) );
        assertTrue( lines.error.isEmpty() );
    }

    @Test
    public void exceptionsCarryTheirStackTrace()
    {
        settings( "ERROR", "TRUE" );
        Log.error( new IllegalArgumentException( "bad" ) );
        Log.error( new InvocationTargetException( new IllegalStateException( "real" ) ) );
        // A line shows the exception's simple class name and its own message, so the wrapper,
        // built without a message, shows null.
        assertEquals( Arrays.asList( "ERROR  |IllegalArgumentException: bad", "ERROR  |InvocationTargetException: null" ), lines.error );
        String printed = traces.toString();
        assertTrue( printed.startsWith( "java.lang.IllegalArgumentException: bad" ) );
        // For an InvocationTargetException the test expects the wrapped cause's trace on
        // System.err in place of the wrapper's.
        assertTrue( printed.contains( "java.lang.IllegalStateException: real" ) );
        assertFalse( printed.contains( "InvocationTargetException" ) );

        settings( "ERROR", "FALSE" );
        Log.error( new IllegalArgumentException( "bad" ) );
        // With the flag off the line is still written, but no trace is printed.
        assertEquals( 3, lines.error.size() );
        assertEquals( "", traces.toString() );
    }
}
