/*
 * Checks the include and exclude lists for class names and for thread-local names, reading lines
 * through CapturedLogger. settings rebuilds the configuration for each case: INFO level,
 * message-only lines and one filter key.
 */
package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import nl.quarara.jeelog.Log;

public class FilterTest
{
    private CapturedLogger lines = new CapturedLogger();

    private void settings( String key, String value )
    {
        Properties properties = new Properties();
        properties.setProperty( "InfoLevel", "INFO" );
        properties.setProperty( "LineDefinition", "%{MESSAGE}%" );
        properties.setProperty( key, value );
        new Log().setLogger( null );
        Log.setProperties( properties );
        // The same CapturedLogger is installed after every setProperties, so lines from all cases
        // of one test collect in it.
        new Log().setLogger( lines );
        // Clears any thread-local name left on this thread, so each case starts without one.
        Log.setThreadLocale( null );
    }

    @Test
    public void includePathListKeepsMatchingClasses()
    {
        // Entries are separated by semicolons; the last is a prefix of this class's name, so the
        // first line is kept.
        settings( "IncludePathList", "org.other;;nl.quarara.jeelog.test" );
        Log.info( "kept" );
        assertTrue( Log.info() );
        settings( "IncludePathList", "org.other" );
        Log.info( "dropped" );
        Log.error( "dropped" );
        assertFalse( Log.info() || Log.error() );
        assertEquals( Collections.singletonList( "kept" ), lines.out );
        assertTrue( lines.error.isEmpty() );
    }

    @Test
    public void excludePathListDropsMatchingClasses()
    {
        // A prefix of FilterTest's full name, so both lines here are dropped.
        settings( "ExcludePathList", "nl.quarara.jeelog.test.Filter" );
        Log.info( "dropped" );
        Log.error( "dropped" );
        assertFalse( Log.info() || Log.error() );
        settings( "ExcludePathList", "nl.quarara.jeelog.test.Other" );
        Log.info( "kept" );
        assertEquals( Collections.singletonList( "kept" ), lines.out );
        assertTrue( lines.error.isEmpty() );
    }

    @Test
    public void includeThreadLocalListKeepsMatchingThreads() throws Exception
    {
        settings( "IncludeThreadLocalList", "shop" );
        Log.info( "dropped" );
        // Error lines are expected to pass the thread filter even without a matching name.
        Log.error( "error" );
        assertFalse( Log.info() );
        Log.setThreadLocale( "shop-1" );
        Log.info( "kept" );
        // The child never calls setThreadLocale, yet its line is expected, so a started thread is
        // expected to inherit the name.
        Thread child = new Thread( () -> Log.info( "child" ) );
        child.start();
        child.join();
        assertEquals( Arrays.asList( "kept", "child" ), lines.out );
        assertEquals( Collections.singletonList( "error" ), lines.error );
    }

    @Test
    public void excludeThreadLocalListDropsMatchingThreads()
    {
        settings( "ExcludeThreadLocalList", "shop" );
        Log.info( "kept" );
        Log.setThreadLocale( "shop-1" );
        Log.info( "dropped" );
        Log.error( "error" );
        assertFalse( Log.info() );
        assertEquals( Collections.singletonList( "kept" ), lines.out );
        assertEquals( Collections.singletonList( "error" ), lines.error );
    }
}
