/*
 * Checks how Log gets its settings when first loaded: from jeeLog.properties on the class path,
 * from defaults without one, replaced by setProperties, and reloaded after the file changes. load
 * gives each test a fresh Log in its own class loader, and call invokes that copy's public static
 * methods by reflection, because it is a different class from the Log compiled against here.
 */
package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.quarara.jeelog.Log;

/**
 * Each test loads Log afresh, in a class loader whose class path holds the given folder, so that
 * Log reads its settings at class load as it does in a new application.
 */
public class SettingsTest
{
    @Rule
    public TemporaryFolder        folder = new TemporaryFolder();
    private PrintStream           stdout = System.out;
    private ByteArrayOutputStream bytes  = new ByteArrayOutputStream();
    private Class<?>              log;

    @Before
    public void capture()
    {
        System.setProperty( "user.install.root", folder.getRoot().getPath() );
        System.setOut( new PrintStream( bytes, true ) );
    }

    @After
    public void restore()
    {
        System.setOut( stdout );
    }

    private void load( File classPath ) throws Exception
    {
        URL[] urls = { Log.class.getProtectionDomain().getCodeSource().getLocation(), classPath.toURI().toURL() };
        // With the system loader's parent as parent, Log is defined by this loader from the given
        // URLs rather than found on the test class path; true runs its static initialiser at once.
        log = Class.forName( Log.class.getName(), true, new URLClassLoader( urls, ClassLoader.getSystemClassLoader().getParent() ) );
    }

    private Object call( String method, Object... arguments ) throws Exception
    {
        Class<?>[] types = new Class<?>[arguments.length];
        // Types come from each argument's runtime class, so arguments must be non-null and match
        // the declared parameter types exactly.
        for ( int x = 0; x < arguments.length; x++ ) types[x] = arguments[x].getClass();
        return log.getMethod( method, types ).invoke( null, arguments );
    }

    @Test
    public void settingsComeFromTheFile() throws Exception
    {
        load( WebApplication.classes( folder.getRoot(), "InfoLevel=WARN\nLineDefinition=%{MESSAGETYPE}%|%{MESSAGE}%\n" ) );
        call( "info", "dropped" );
        call( "warn", "kept" );
        assertEquals( "WARN   |kept", bytes.toString().trim() );
        assertEquals( true, call( "currentSettingsLoadedFromFile" ) );
        assertEquals( false, call( "dynamicReloadingActive" ) );
    }

    @Test
    public void defaultsWithoutAFile() throws Exception
    {
        load( folder.getRoot() );
        assertTrue( bytes.toString().contains( "No \"jeeLog.properties\" found" ) );
        assertEquals( false, call( "currentSettingsLoadedFromFile" ) );
        assertEquals( true, call( "info" ) );
        assertEquals( false, call( "debug" ) );
    }

    @Test
    public void setPropertiesReplacesTheFileAndItsWatcher() throws Exception
    {
        // A file with Wait is expected to start the watcher; the first test's file has none and
        // reports false.
        load( WebApplication.classes( folder.getRoot(), "InfoLevel=WARN\nWait=20\n" ) );
        assertEquals( true, call( "dynamicReloadingActive" ) );
        Properties properties = new Properties();
        properties.setProperty( "InfoLevel", "DEBUG" );
        properties.setProperty( "Wait", "20" );
        call( "setProperties", properties );
        assertEquals( true, call( "debug" ) );
        assertEquals( false, call( "currentSettingsLoadedFromFile" ) );
        assertEquals( false, call( "dynamicReloadingActive" ) );
    }

    @Test
    public void aChangedFileIsReloadedOnTheNextWrite() throws Exception
    {
        File classes = WebApplication.classes( folder.getRoot(), "InfoLevel=INFO\nWait=20\n" );
        load( classes );
        assertEquals( true, call( "dynamicReloadingActive" ) );
        Thread.sleep( 100 );
        WebApplication.classes( folder.getRoot(), "InfoLevel=ERROR\nWait=20\n" );
        // Pushing the timestamp two seconds ahead makes the rewrite show as a change even where
        // file times are coarse.
        new File( classes, "jeeLog.properties" ).setLastModified( System.currentTimeMillis() + 2000 );
        // Loops while debug returns false; at INFO and at ERROR it stays false, so this waits the
        // full 250 rounds of 20 ms, about five seconds, before writing.
        for ( int x = 0; x < 250 && !(Boolean) call( "debug" ); x++ ) Thread.sleep( 20 );
        // A write comes first, since per the test's name the changed file is applied on the next
        // write.
        call( "info", "next write" );
        assertEquals( false, call( "warn" ) );
        assertEquals( true, call( "error" ) );
    }
}
